// Stand-in for Refined Storage 2's StorageNetworkComponent; a small working replacement.
package com.refinedmods.refinedstorage.api.network.storage;

import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;

import java.util.List;

/** The storage of a network. */
public interface StorageNetworkComponent extends NetworkComponent, RootStorage {
    List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType);

    boolean contains(Storage storage);
}
