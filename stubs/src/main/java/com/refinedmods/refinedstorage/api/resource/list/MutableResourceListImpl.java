// Stand-in for Refined Storage 2's MutableResourceListImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.list;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class MutableResourceListImpl implements MutableResourceList {
    private final Map<ResourceKey, Long> entries = new LinkedHashMap<>();

    private MutableResourceListImpl() {
    }

    public static MutableResourceListImpl create() {
        return new MutableResourceListImpl();
    }

    @Override
    public OperationResult add(final ResourceKey resource, final long amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be larger than 0");
        }
        final long now = entries.merge(resource, amount, Long::sum);
        return new OperationResult(resource, now, amount, true);
    }

    @Override
    public Optional<OperationResult> remove(final ResourceKey resource, final long amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be larger than 0");
        }
        final Long current = entries.get(resource);
        if (current == null) {
            return Optional.empty();
        }
        final long removed = Math.min(current, amount);
        final long now = current - removed;
        if (now == 0) {
            entries.remove(resource);
        } else {
            entries.put(resource, now);
        }
        return Optional.of(new OperationResult(resource, now, -removed, now > 0));
    }

    public void clear() {
        entries.clear();
    }

    @Override
    public long get(final ResourceKey resource) {
        return entries.getOrDefault(resource, 0L);
    }

    @Override
    public boolean contains(final ResourceKey resource) {
        return entries.containsKey(resource);
    }

    @Override
    public Collection<ResourceAmount> copyState() {
        final Collection<ResourceAmount> result = new ArrayList<>(entries.size());
        entries.forEach((resource, amount) -> result.add(new ResourceAmount(resource, amount)));
        return result;
    }

    @Override
    public MutableResourceList copy() {
        final MutableResourceListImpl copy = new MutableResourceListImpl();
        copy.entries.putAll(entries);
        return copy;
    }
}
