// Stand-in for Refined Storage 2's ImporterSource; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node.importer;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;

import java.util.Iterator;

/** Where an importer takes resources from. */
public interface ImporterSource extends InsertableStorage, ExtractableStorage {
    Iterator<ResourceKey> getResources();

    long getAmount(ResourceKey resource);
}
