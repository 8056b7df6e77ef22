// Stand-in for Refined Storage 2's CompositeStorageImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.composite;

import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Puts several storages behind one: inserts fill the sources in order, extracts drain them in order,
 * and the given list mirrors the sum of what the sources hold.
 */
public class CompositeStorageImpl implements Storage {
    private final List<Storage> sources = new ArrayList<>();
    private final MutableResourceList list;
    private final Map<ResourceKey, Map<Class<? extends Actor>, TrackedResource>> tracked = new HashMap<>();

    public CompositeStorageImpl(final MutableResourceList list) {
        this.list = list;
    }

    /** Sources keep the order in which they were added. */
    public void sortSources() {
    }

    public void addSource(final Storage source) {
        sources.add(source);
        if (source instanceof ExternalStorage external) {
            // What changes outside (a hopper filling the chest) changes what this storage lists.
            external.addChangeListener((resource, delta) -> {
                if (sources.contains(source)) {
                    if (delta > 0) {
                        list.add(resource, delta);
                    } else {
                        list.remove(resource, -delta);
                    }
                }
            });
        }
        for (final ResourceAmount amount : source.getAll()) {
            if (amount.amount() > 0) {
                list.add(amount.resource(), amount.amount());
            }
        }
    }

    public void removeSource(final Storage source) {
        if (!sources.remove(source)) {
            return;
        }
        for (final ResourceAmount amount : source.getAll()) {
            if (amount.amount() > 0) {
                list.remove(amount.resource(), amount.amount());
            }
        }
    }

    public List<Storage> getSources() {
        return Collections.unmodifiableList(sources);
    }

    /**
     * Sources are tried in the order they were added because sortSources has an empty body here;
     * the library's composite sorts its sources by priority, so higher-priority storages are
     * filled and drained first.
     */
    @Override
    public long insert(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        long inserted = 0;
        for (final Storage source : List.copyOf(sources)) {
            if (inserted >= amount) {
                break;
            }
            inserted += source.insert(resource, amount - inserted, action, actor);
        }
        if (action == Action.EXECUTE && inserted > 0) {
            list.add(resource, inserted);
            track(resource, actor);
        }
        return inserted;
    }

    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        long extracted = 0;
        for (final Storage source : List.copyOf(sources)) {
            if (extracted >= amount) {
                break;
            }
            extracted += source.extract(resource, amount - extracted, action, actor);
        }
        if (action == Action.EXECUTE && extracted > 0) {
            list.remove(resource, extracted);
            track(resource, actor);
        }
        return extracted;
    }

    private void track(final ResourceKey resource, final Actor actor) {
        tracked.computeIfAbsent(resource, k -> new HashMap<>())
            .put(actor.getClass(), new TrackedResource(actor.getName(), System.currentTimeMillis()));
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(final ResourceKey resource,
                                                                    final Class<? extends Actor> actorType) {
        final Map<Class<? extends Actor>, TrackedResource> byActor = tracked.get(resource);
        return byActor == null ? Optional.empty() : Optional.ofNullable(byActor.get(actorType));
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        return list.copyState();
    }

    @Override
    public long getStored() {
        long stored = 0;
        for (final ResourceAmount amount : list.copyState()) {
            stored += amount.amount();
        }
        return stored;
    }
}
