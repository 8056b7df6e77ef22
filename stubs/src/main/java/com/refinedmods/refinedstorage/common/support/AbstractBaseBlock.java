// Stand-in for Refined Storage 2's AbstractBaseBlock; a small working replacement (a block whose default state comes from getDefaultState).
package com.refinedmods.refinedstorage.common.support;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBaseBlock extends Block {
    protected AbstractBaseBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(getDefaultState());
    }

    protected BlockState getDefaultState() {
        return defaultBlockState();
    }
}
