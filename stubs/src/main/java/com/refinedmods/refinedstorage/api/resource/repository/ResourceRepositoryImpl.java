// Stand-in for Refined Storage 2's ResourceRepositoryImpl; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.repository;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceListImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Keeps amounts in a backing list and a view of entries mapped from the keys. New keys join the end of
 * the view right away; keys whose amount drops to zero stay in the view (sticky) until the next sort,
 * which rebuilds the view from the backing list, largest amount first, through the filter.
 */
public class ResourceRepositoryImpl<T> implements ResourceRepository<T> {
    private final MutableResourceListImpl backingList = MutableResourceListImpl.create();
    private final Set<ResourceKey> sticky = new LinkedHashSet<>();
    private final Map<ResourceKey, T> view = new LinkedHashMap<>();
    private final Function<ResourceKey, T> mapper;
    private ResourceRepositoryFilter<T> filter = (repository, resource) -> true;

    public ResourceRepositoryImpl(final Function<ResourceKey, T> mapper) {
        this.mapper = mapper;
    }

    /** Applies a change of one resource. */
    public void update(final ResourceKey resource, final long change) {
        if (change > 0) {
            backingList.add(resource, change);
            sticky.remove(resource);
            if (!view.containsKey(resource)) {
                addIfShown(resource);
            }
        } else if (change < 0) {
            backingList.remove(resource, -change);
            if (!backingList.contains(resource) && view.containsKey(resource)) {
                sticky.add(resource);
            }
        }
    }

    /** Forgets every resource. */
    public void clear() {
        backingList.clear();
        sticky.clear();
        view.clear();
    }

    private void addIfShown(final ResourceKey resource) {
        final T entry = mapper.apply(resource);
        if (entry != null && filter.test(this, entry)) {
            view.put(resource, entry);
        }
    }

    @Override
    public List<T> getViewList() {
        return new ArrayList<>(view.values());
    }

    @Override
    public long getAmount(final ResourceKey resource) {
        return backingList.get(resource);
    }

    @Override
    public boolean isSticky(final ResourceKey resource) {
        return sticky.contains(resource);
    }

    @Override
    public MutableResourceList copyBackingList() {
        return backingList.copy();
    }

    @Override
    public void sort() {
        sticky.clear();
        view.clear();
        final List<ResourceAmount> amounts = new ArrayList<>(backingList.copyState());
        amounts.sort(Comparator.comparingLong(ResourceAmount::amount).reversed());
        for (final ResourceAmount amount : amounts) {
            addIfShown(amount.resource());
        }
    }

    @Override
    public ResourceRepositoryFilter<T> setFilterAndSort(final ResourceRepositoryFilter<T> filter) {
        final ResourceRepositoryFilter<T> previous = this.filter;
        this.filter = filter;
        sort();
        return previous;
    }
}
