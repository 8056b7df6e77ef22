// Stand-in for Refined Storage 2's GridWatcherManager; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.grid;

import com.refinedmods.refinedstorage.api.network.node.grid.GridWatcher;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;

import javax.annotation.Nullable;

/** Keeps a grid's watchers and connects them to its root storage. */
public interface GridWatcherManager {
    void addWatcher(GridWatcher watcher, Class<? extends Actor> actorType, @Nullable RootStorage rootStorage);

    void removeWatcher(GridWatcher watcher, @Nullable RootStorage rootStorage);

    void attachAll(RootStorage rootStorage);

    void activeChanged(boolean active);
}
