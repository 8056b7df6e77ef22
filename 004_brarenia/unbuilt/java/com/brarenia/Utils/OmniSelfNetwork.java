/*
 * A minimal Network tied to a storage UUID: adding or removing containers, removal, split and
 * merge all do nothing. Only getComponent does work, looking the id up in
 * BrareNiaBlockItem.GLOBAL_STORAGES on every call.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.network.node.container.NetworkNodeContainer;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;

import java.util.Set;
import java.util.UUID;

public class OmniSelfNetwork implements Network {

    public UUID id;
    public OmniSelfNetwork(UUID storageReference) {
        id = storageReference;
    }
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
    public <I extends NetworkComponent> I getComponent(Class<I> type) {
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if (proxxy == null) return null;
        // True when the requested type is StorageNetworkComponent or one of its supertypes, such
        // as NetworkComponent; the registered proxy itself is then returned as the component. Any
        // other type, or an unregistered id, gives null.
        if (type.isAssignableFrom(StorageNetworkComponent.class)) {
            return type.cast(proxxy);
        }
        return null;
    }
}
