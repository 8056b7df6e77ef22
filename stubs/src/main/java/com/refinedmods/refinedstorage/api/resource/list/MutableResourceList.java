// Stand-in for Refined Storage 2's MutableResourceList; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.list;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.Collection;
import java.util.Optional;

public interface MutableResourceList {
    OperationResult add(ResourceKey resource, long amount);

    Optional<OperationResult> remove(ResourceKey resource, long amount);

    long get(ResourceKey resource);

    boolean contains(ResourceKey resource);

    Collection<ResourceAmount> copyState();

    MutableResourceList copy();

    /** What one add/remove did: the resource, the signed change, the amount now held and whether it is still present. */
    record OperationResult(ResourceKey resource, long amount, long change, boolean available) {
    }
}
