// Stand-in for Refined Storage 2's AbstractNetworkNode; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node;

import com.refinedmods.refinedstorage.api.network.Network;

import javax.annotation.Nullable;

/** A node of a network: which network it is in and whether it is active. */
public abstract class AbstractNetworkNode {
    @Nullable
    private Network network;
    private boolean active;

    @Nullable
    public Network getNetwork() {
        return network;
    }

    public void setNetwork(@Nullable final Network network) {
        this.network = network;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public abstract long getEnergyUsage();
}
