package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Server ticker of the placed Omni Grid. Each tick the block entity's network node does its work
 * and the grid runs its update (transfer caches, activeness, energy, tasks).
 */
public class BrareNiaBlockEntityTicker<N extends AbstractStorageContainerNetworkNode, T extends AbstractBrareNiaBlockEntity<N>> {
    private final Supplier<BlockEntityType<T>> allowedTypeSupplier;

    public BrareNiaBlockEntityTicker(Supplier<BlockEntityType<T>> allowedTypeSupplier) {
        this.allowedTypeSupplier = allowedTypeSupplier;
    }

    /**
     * No ticker on the client, and none for a block entity type other than the grid's.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <U extends BlockEntity> BlockEntityTicker<U> get(Level level, BlockEntityType<U> type) {
        if (level.isClientSide || type != allowedTypeSupplier.get()) {
            return null;
        }
        return (tickLevel, pos, state, blockEntity) -> {
            T grid = (T) blockEntity;
            grid.doWork();
            grid.update(state);
        };
    }
}
