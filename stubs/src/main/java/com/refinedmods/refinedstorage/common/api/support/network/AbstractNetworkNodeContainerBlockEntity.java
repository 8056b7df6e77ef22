// Stand-in for Refined Storage 2's AbstractNetworkNodeContainerBlockEntity; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.network;

import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.impl.node.AbstractNetworkNode;
import com.refinedmods.refinedstorage.api.network.node.container.NetworkNodeContainer;

import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity holding one network node. Each doWork (called by its ticker) first reports the
 * container as initialized once, then re-checks whether the node should be active.
 */
public abstract class AbstractNetworkNodeContainerBlockEntity<T extends AbstractNetworkNode> extends BlockEntity
    implements NetworkNodeContainer {
    protected final T mainNetworkNode;
    private final NetworkNodeContainerProvider containerProvider = new NetworkNodeContainerProvider() {
    };
    private boolean initialized;
    @Nullable
    private UUID placedBy;

    protected AbstractNetworkNodeContainerBlockEntity(final BlockEntityType<?> type, final BlockPos pos,
                                                      final BlockState state, final T networkNode) {
        super(type, pos, state);
        this.mainNetworkNode = networkNode;
    }

    /** Remembers which player placed the block. */
    public void setPlacedBy(final UUID placedBy) {
        this.placedBy = placedBy;
        setChanged();
    }

    public NetworkNodeContainerProvider getContainerProvider() {
        return containerProvider;
    }

    public void doWork() {
        if (!initialized && level != null && !level.isClientSide()) {
            initialized = true;
            containerInitialized();
        }
        updateActiveness();
    }

    public void updateActiveness() {
        final boolean newActive = calculateActive();
        if (newActive != mainNetworkNode.isActive()) {
            mainNetworkNode.setActive(newActive);
            activenessChanged(newActive);
        }
    }

    /** Active while in a loaded level, in a network, and the network has the energy the node uses. */
    protected boolean calculateActive() {
        if (level == null || !level.isLoaded(worldPosition)) {
            return false;
        }
        final Network network = mainNetworkNode.getNetwork();
        if (network == null) {
            return false;
        }
        final EnergyNetworkComponent energy = network.getComponent(EnergyNetworkComponent.class);
        return energy == null || energy.getStored() >= mainNetworkNode.getEnergyUsage();
    }

    /** Hook: the node's activeness changed. */
    public void activenessChanged(final boolean newActive) {
    }

    /** Hook: the block entity is set up in its level. */
    protected void containerInitialized() {
    }

    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(final BlockState oldBlockState,
                                                                   final BlockState newBlockState) {
        return false;
    }

    @Override
    public void setBlockState(final BlockState newBlockState) {
        final BlockState oldBlockState = getBlockState();
        super.setBlockState(newBlockState);
        if (doesBlockStateChangeWarrantNetworkNodeUpdate(oldBlockState, newBlockState)) {
            updateActiveness();
        }
    }
}
