// Stand-in for Refined Storage 2's ExternalStorageListener; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.external;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

public interface ExternalStorageListener {
    /** Told which resource an actor is about to change through the external storage. */
    void beforeDetectChanges(ResourceKey resource, Actor actor);
}
