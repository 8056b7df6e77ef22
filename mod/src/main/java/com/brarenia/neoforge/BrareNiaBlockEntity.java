/*
 * Concrete block entity that adds nothing to its parent. createNormal matches the (position,
 * state) signature of a block entity factory.
 */
package com.brarenia.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BrareNiaBlockEntity extends AbstractBrareNiaEntity {
    public BrareNiaBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static BrareNiaBlockEntity createNormal(BlockPos pos, BlockState state) {
        return new BrareNiaBlockEntity(pos, state);
    }
}
