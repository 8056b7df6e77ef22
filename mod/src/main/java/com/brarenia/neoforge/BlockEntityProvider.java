/*
 * Factory that builds one block entity for a given position and block state.
 */
package com.brarenia.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockEntityProvider<T extends BlockEntity> {
    T create(BlockPos blockPos, BlockState blockState);
}
