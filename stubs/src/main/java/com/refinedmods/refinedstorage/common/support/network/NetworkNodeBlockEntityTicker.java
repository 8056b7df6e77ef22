// Stand-in for Refined Storage 2's NetworkNodeBlockEntityTicker; a small working replacement (runs the node's work each server tick).
package com.refinedmods.refinedstorage.common.support.network;

import com.refinedmods.refinedstorage.common.support.AbstractBlockEntityTicker;

import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class NetworkNodeBlockEntityTicker<T extends AbstractBaseNetworkNodeContainerBlockEntity<?>>
    extends AbstractBlockEntityTicker<T> {
    @Nullable
    private final BooleanProperty activenessProperty;

    public NetworkNodeBlockEntityTicker(final Supplier<BlockEntityType<T>> allowedTypeSupplier,
                                        @Nullable final BooleanProperty activenessProperty) {
        super(allowedTypeSupplier);
        this.activenessProperty = activenessProperty;
    }

    @Override
    public void tick(final Level level, final BlockPos pos, final BlockState state, final T blockEntity) {
        if (level.isClientSide()) {
            return;
        }
        blockEntity.doWork();
        final BlockState current = level.getBlockState(pos);
        if (activenessProperty != null && current.hasProperty(activenessProperty)) {
            final boolean active = blockEntity.isNetworkNodeActive();
            if (current.getValue(activenessProperty) != active) {
                level.setBlockAndUpdate(pos, current.setValue(activenessProperty, active));
            }
        }
    }
}
