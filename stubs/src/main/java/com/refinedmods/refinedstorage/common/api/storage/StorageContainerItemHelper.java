// Stand-in for Refined Storage 2's StorageContainerItemHelper; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage;

/** Shared behaviour of storage container items. */
public interface StorageContainerItemHelper {
}
