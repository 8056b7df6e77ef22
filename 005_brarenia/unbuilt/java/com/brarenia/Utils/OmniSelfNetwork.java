/*
 * A Network with no containers of its own that answers component lookups from the global proxxy
 * registered under its UUID. Code asking this network for storage, energy, autocrafting or
 * security components gets the proxxy object itself. Only the graph component is held locally, and
 * the proxxy lookup is repeated on every call.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.impl.node.GraphNetworkComponentImpl;
import com.refinedmods.refinedstorage.api.network.node.GraphNetworkComponent;
import com.refinedmods.refinedstorage.api.network.node.container.NetworkNodeContainer;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;

import java.util.Set;
import java.util.UUID;

public class OmniSelfNetwork implements Network {
    private final GraphNetworkComponent graph = new GraphNetworkComponentImpl(this);
    public UUID id;

    public OmniSelfNetwork(UUID storageReference) {
        this.id = storageReference;
    }

    @Override
    public <I extends NetworkComponent> I getComponent(Class<I> type) {
        if (type == GraphNetworkComponent.class) {
            return type.cast(graph);
        }
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null) return null;
        if (type.isAssignableFrom(StorageNetworkComponent.class) ||
                type.isAssignableFrom(EnergyNetworkComponent.class) ||
                type.isAssignableFrom(AutocraftingNetworkComponent.class) ||
                type.isAssignableFrom(SecurityNetworkComponent.class) ||
                type.isAssignableFrom(PlatformSecurityNetworkComponent.class)) {
            return type.cast(proxxy);
        }

        return null;
    }

    /**
     * Container changes, removal, split and merge are all no-ops, so this network does not track
     * membership.
     */
    @Override
    public void addContainer(NetworkNodeContainer container) {

    }

    @Override
    public void removeContainer(NetworkNodeContainer container) {

    }

    @Override
    public void remove() {

    }

    @Override
    public void split(Set<Network> others) {

    }

    @Override
    public void merge(Network other) {

    }
}
