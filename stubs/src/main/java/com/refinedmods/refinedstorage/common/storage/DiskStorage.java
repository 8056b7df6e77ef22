// Part of the Refined Storage 2 stand-in: the storage a storage disk holds (resources and amounts within a capacity).
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DiskStorage implements SerializableStorage {
    private final long capacity;
    private final Map<ResourceKey, Long> amounts = new LinkedHashMap<>();
    private final Runnable changeListener;
    private long stored;

    DiskStorage(final long capacity, final Runnable changeListener) {
        this.capacity = capacity;
        this.changeListener = changeListener;
    }

    @Override
    public long insert(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        final long inserted = Math.max(0, Math.min(amount, capacity - stored));
        if (inserted > 0 && action == Action.EXECUTE) {
            amounts.merge(resource, inserted, Long::sum);
            stored += inserted;
            changeListener.run();
        }
        return inserted;
    }

    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        final long extracted = Math.max(0, Math.min(amount, amounts.getOrDefault(resource, 0L)));
        if (extracted > 0 && action == Action.EXECUTE) {
            final long remaining = amounts.get(resource) - extracted;
            if (remaining == 0) {
                amounts.remove(resource);
            } else {
                amounts.put(resource, remaining);
            }
            stored -= extracted;
            changeListener.run();
        }
        return extracted;
    }

    @Override
    public Collection<ResourceAmount> getAll() {
        final List<ResourceAmount> all = new ArrayList<>(amounts.size());
        amounts.forEach((resource, amount) -> all.add(new ResourceAmount(resource, amount)));
        return all;
    }

    @Override
    public long getStored() {
        return stored;
    }

    /** Puts back saved contents without notifying. */
    void load(final ResourceAmount amount) {
        amounts.merge(amount.resource(), amount.amount(), Long::sum);
        stored += amount.amount();
    }
}
