// Stand-in for Refined Storage 2's RootStorageListener; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.root;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.listenable.ResourceListListener;

public interface RootStorageListener extends ResourceListListener {
    /** Called before an executed insert; returns how much of the amount the listener takes itself. */
    long beforeInsert(ResourceKey resource, long amount);

    /** Called after an executed insert; returns how much of the inserted amount the listener reserves. */
    long afterInsert(ResourceKey resource, long amount);
}
