// Stand-in for Refined Storage 2's ExtractableStorage; a small working replacement.
package com.refinedmods.refinedstorage.api.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public interface ExtractableStorage {
    /** Returns how much was (or, for SIMULATE, would be) extracted. */
    long extract(ResourceKey resource, long amount, Action action, Actor actor);
}
