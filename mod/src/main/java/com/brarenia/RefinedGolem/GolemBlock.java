package com.brarenia.RefinedGolem;

import com.refinedmods.refinedstorage.common.content.BlockConstants;

import net.minecraft.world.level.block.Block;

/**
 * The plain Omni golem block (id omni_golem_block). Nothing in the code gives it behaviour beyond
 * being a block, so it is a block with the mod's standard properties.
 */
public class GolemBlock extends Block {
    public GolemBlock() {
        super(BlockConstants.PROPERTIES);
    }
}
