// Stand-in for Refined Storage 2's RootStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.root;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;

import java.util.Optional;
import java.util.function.Predicate;

/** The storage of a network: a view over its sources. */
public interface RootStorage extends Storage {
    void addListener(RootStorageListener listener);

    void removeListener(RootStorageListener listener);

    long get(ResourceKey resource);

    boolean contains(ResourceKey resource);

    void sortSources();

    void addSource(Storage source);

    void removeSource(Storage source);

    boolean hasSource(Predicate<Storage> matcher);

    Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resource, Class<? extends Actor> actorType);
}
