/*
 * A RootStorage that answers amount queries from a fixed map of counts taken at construction and
 * refuses every change. Only get and contains read that map; insert and extract return 0, getAll
 * is empty and getStored is 0. Listeners are ignored, and sources are kept in a local set that
 * only hasSource reads.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public final class SnapshotRootStorage implements RootStorage {

    private final RootStorage delegateRoot;
    private final Map<ResourceKey, Long> counts;
    private final Set<Storage> sources  = new HashSet<>();

    public SnapshotRootStorage(RootStorage delegateRoot, Map<ResourceKey, Long> counts) {
        this.delegateRoot = delegateRoot;
        // The map is copied, so later changes to the caller's map do not reach the snapshot.
        this.counts = new HashMap<>(counts);
    }

    @Override
    public void addListener(RootStorageListener listener) {

    }

    @Override
    public void removeListener(RootStorageListener listener) {

    }

    @Override
    public long get(ResourceKey key) {
        return counts.getOrDefault(key, 0L);
    }

    @Override
    public boolean contains(ResourceKey key) {
        // Missing keys read as 0, so contains is false for them and for any count of zero or
        // below.
        return get(key) > 0;
    }

    @Override
    public void sortSources() {

    }

    @Override
    public void addSource(Storage source) {
        sources.add(source);
    }

    @Override
    public void removeSource(Storage source) {
        sources.remove(source);
    }

    @Override
    public boolean hasSource(Predicate<Storage> pred) {
        return sources.stream().anyMatch(pred);
    }

    @Override
    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resourceKey, Class<? extends Actor> aClass) {
        return Optional.empty();
    }

    @Override
    public long extract(ResourceKey key, long amount, Action action, Actor actor) {
        return 0;
    }

    @Override
    public long insert(ResourceKey key, long amount, Action action, Actor actor) {
        return 0;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        return List.of();
    }

    @Override
    public long getStored() {
        return 0;
    }
}
