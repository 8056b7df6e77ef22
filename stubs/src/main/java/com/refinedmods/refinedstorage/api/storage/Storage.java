// Stand-in for Refined Storage 2's Storage; a small working replacement.
package com.refinedmods.refinedstorage.api.storage;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import java.util.Collection;

public interface Storage extends InsertableStorage, ExtractableStorage {
    Collection<ResourceAmount> getAll();

    long getStored();
}
