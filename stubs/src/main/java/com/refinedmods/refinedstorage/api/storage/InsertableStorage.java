// Stand-in for Refined Storage 2's InsertableStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public interface InsertableStorage {
    /** Returns how much was (or, for SIMULATE, would be) inserted. */
    long insert(ResourceKey resource, long amount, Action action, Actor actor);
}
