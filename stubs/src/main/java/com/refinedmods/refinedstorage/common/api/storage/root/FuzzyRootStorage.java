// Stand-in for Refined Storage 2's FuzzyRootStorage; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage.root;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

/** A root storage that can list every stored variant of a resource. */
public interface FuzzyRootStorage extends RootStorage {
    Collection<ResourceKey> getFuzzy(ResourceKey resource);

    /** Widens a resource to its stored variants when the root storage can, else keeps it as is. */
    static BiFunction<RootStorage, ResourceKey, Collection<ResourceKey>> expander() {
        return (rootStorage, resource) -> rootStorage instanceof FuzzyRootStorage fuzzy
            ? fuzzy.getFuzzy(resource)
            : List.of(resource);
    }
}
