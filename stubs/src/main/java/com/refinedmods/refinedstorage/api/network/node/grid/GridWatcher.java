// Stand-in for Refined Storage 2's GridWatcher; a small working replacement.
package com.refinedmods.refinedstorage.api.network.node.grid;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;

import javax.annotation.Nullable;

/** Someone (an open grid menu) following a grid's storage. */
public interface GridWatcher {
    void onActiveChanged(boolean newActive);

    void onChanged(ResourceKey resource, long change, @Nullable TrackedResource trackedResource);
}
