// Stand-in for Refined Storage 2's BaseBlockItem; a small working replacement (a plain block item).
package com.refinedmods.refinedstorage.common.support;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BaseBlockItem extends BlockItem {
    public BaseBlockItem(final Block block) {
        super(block, new Item.Properties());
    }
}
