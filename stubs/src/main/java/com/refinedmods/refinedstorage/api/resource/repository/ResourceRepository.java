// Stand-in for Refined Storage 2's ResourceRepository; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.repository;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;

import java.util.List;

/** The resources a grid shows: a backing list plus a filtered view of entries. */
public interface ResourceRepository<T> {
    List<T> getViewList();

    long getAmount(ResourceKey resource);

    /** Whether an entry stays in the view although its amount dropped to zero. */
    boolean isSticky(ResourceKey resource);

    MutableResourceList copyBackingList();

    /** Rebuilds the view from the backing list. */
    void sort();

    /** Sets the view filter, rebuilds the view and returns the previous filter. */
    ResourceRepositoryFilter<T> setFilterAndSort(ResourceRepositoryFilter<T> filter);
}
