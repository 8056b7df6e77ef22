// Stand-in for Refined Storage 2's GridWatcherManagerImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.grid;

import com.refinedmods.refinedstorage.api.network.node.grid.GridWatcher;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

/** Forwards every change of the root storage to each watcher, with who last changed it. */
public class GridWatcherManagerImpl implements GridWatcherManager {
    private final Map<GridWatcher, Registration> watchers = new LinkedHashMap<>();

    @Override
    public void addWatcher(final GridWatcher watcher, final Class<? extends Actor> actorType,
                           @Nullable final RootStorage rootStorage) {
        final Registration registration = new Registration(watcher, actorType);
        watchers.put(watcher, registration);
        if (rootStorage != null) {
            registration.attach(rootStorage);
        }
    }

    @Override
    public void removeWatcher(final GridWatcher watcher, @Nullable final RootStorage rootStorage) {
        final Registration registration = watchers.remove(watcher);
        if (registration != null && rootStorage != null) {
            registration.detach(rootStorage);
        }
    }

    @Override
    public void attachAll(final RootStorage rootStorage) {
        for (final Registration registration : List.copyOf(watchers.values())) {
            registration.attach(rootStorage);
        }
    }

    @Override
    public void activeChanged(final boolean active) {
        for (final GridWatcher watcher : List.copyOf(watchers.keySet())) {
            watcher.onActiveChanged(active);
        }
    }

    private static final class Registration {
        private final GridWatcher watcher;
        private final Class<? extends Actor> actorType;
        @Nullable
        private RootStorageListener listener;

        private Registration(final GridWatcher watcher, final Class<? extends Actor> actorType) {
            this.watcher = watcher;
            this.actorType = actorType;
        }

        private void attach(final RootStorage rootStorage) {
            if (listener != null) {
                rootStorage.removeListener(listener);
            }
            listener = new RootStorageListener() {
                @Override
                public long beforeInsert(final ResourceKey resource, final long amount) {
                    return 0;
                }

                @Override
                public long afterInsert(final ResourceKey resource, final long amount) {
                    return 0;
                }

                @Override
                public void changed(final MutableResourceList.OperationResult operationResult) {
                    watcher.onChanged(
                        operationResult.resource(),
                        operationResult.change(),
                        rootStorage.findTrackedResourceByActorType(operationResult.resource(), actorType)
                            .orElse(null)
                    );
                }
            };
            rootStorage.addListener(listener);
        }

        private void detach(final RootStorage rootStorage) {
            if (listener != null) {
                rootStorage.removeListener(listener);
                listener = null;
            }
        }
    }
}
