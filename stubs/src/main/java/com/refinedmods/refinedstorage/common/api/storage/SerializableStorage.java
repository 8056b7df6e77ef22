// Stand-in for Refined Storage 2's SerializableStorage; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage;

import com.refinedmods.refinedstorage.api.storage.Storage;

/** A storage that a storage repository keeps and saves. */
public interface SerializableStorage extends Storage {
}
