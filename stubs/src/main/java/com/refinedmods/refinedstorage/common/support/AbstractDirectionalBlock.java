// Stand-in for Refined Storage 2's AbstractDirectionalBlock; a small working replacement (a block with a direction property).
package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.common.support.direction.DirectionType;

import javax.annotation.Nullable;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public abstract class AbstractDirectionalBlock<T extends Enum<T> & StringRepresentable> extends AbstractBaseBlock {
    protected AbstractDirectionalBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected abstract DirectionType<T> getDirectionType();

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(getDirectionType().getProperty());
    }

    @Nullable
    public T getDirection(final BlockState state) {
        if (!state.hasProperty(getDirectionType().getProperty())) {
            return null;
        }
        return state.getValue(getDirectionType().getProperty());
    }

    public static boolean didDirectionChange(final BlockState oldState, final BlockState newState) {
        if (oldState.getBlock() instanceof AbstractDirectionalBlock<?> block) {
            return block.getDirection(oldState) != block.getDirection(newState);
        }
        return false;
    }
}
