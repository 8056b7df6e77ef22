/*
 * Builds a block entity type from a provider and the blocks that are allowed to host it.
 */
package com.brarenia.neoforge;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

@FunctionalInterface
public interface BlockEntityTypeFactory {
    <T extends BlockEntity> BlockEntityType<T> create(BlockEntityProvider<T> provider, Block... blocks);
}
