/*
 * Presents an Omni Grid's storage as a Refined Storage Network keyed by a storage UUID, while the
 * topology methods (adding or removing containers, splitting, merging, removal) leave it
 * unchanged. Components are resolved on every getComponent call rather than held. Callers
 * therefore see whichever OmniStorageProxy is registered under that UUID in
 * BrareNiaBlockItem.GLOBAL_STORAGES at that moment, and get null once it is gone.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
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

    /**
     * Key into BrareNiaBlockItem.GLOBAL_STORAGES; it is public and mutable, so reassigning it
     * redirects every later component lookup.
     */
    public UUID id;

    public OmniSelfNetwork(UUID storageReference) {
        this.id = storageReference;
    }

    private final GraphNetworkComponent graph = new GraphNetworkComponentImpl(this);

    @Override
    public void addContainer(NetworkNodeContainer networkNodeContainer) {

    }

    @Override
    public void removeContainer(NetworkNodeContainer networkNodeContainer) {

    }

    @Override
    public void remove() {

    }

    @Override
    public void split(Set<Network> set) {

    }

    @Override
    public void merge(Network network) {

    }

    @Override
    public <I extends NetworkComponent> I getComponent(final Class<I> type) {
        // The graph is answered before the proxy lookup, so it stays available even when no proxy
        // is registered for id.
        if (type == GraphNetworkComponent.class) {
            return type.cast(graph);
        }

        // Only expose the component if our global proxxy is alive
        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null) {
            return null;
        }

        // Always return the current, live proxxy
        if (type.isAssignableFrom(StorageNetworkComponent.class)
                || type.isAssignableFrom(EnergyNetworkComponent.class)
                || type.isAssignableFrom(AutocraftingNetworkComponent.class)
                || type.isAssignableFrom(SecurityNetworkComponent.class)
                || type.isAssignableFrom(PlatformSecurityNetworkComponent.class)) {
            // isAssignableFrom matches a request naming one of these interfaces or any supertype
            // of them; type.cast throws ClassCastException if the proxy is not an instance of the
            // requested type.
            return type.cast(proxxy);
        }

        return null;
    }
}
