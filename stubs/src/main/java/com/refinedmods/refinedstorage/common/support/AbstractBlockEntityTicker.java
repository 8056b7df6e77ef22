// Stand-in for Refined Storage 2's AbstractBlockEntityTicker; a small working replacement (a ticker bound to one block entity type).
package com.refinedmods.refinedstorage.common.support;

import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class AbstractBlockEntityTicker<T extends BlockEntity> implements BlockEntityTicker<T> {
    private final Supplier<BlockEntityType<T>> allowedTypeSupplier;

    protected AbstractBlockEntityTicker(final Supplier<BlockEntityType<T>> allowedTypeSupplier) {
        this.allowedTypeSupplier = allowedTypeSupplier;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <O extends BlockEntity> BlockEntityTicker<O> get(final Level level, final BlockEntityType<O> type) {
        return allowedTypeSupplier.get() == type ? (BlockEntityTicker<O>) this : null;
    }
}
