// Stand-in for Refined Storage 2's ExternalStorageProvider; a small working replacement.
package com.refinedmods.refinedstorage.api.storage.external;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;

import java.util.Iterator;

/** Access to something outside the network (a block's inventory, tank ...). */
public interface ExternalStorageProvider extends InsertableStorage, ExtractableStorage {
    Iterator<ResourceAmount> iterator();
}
