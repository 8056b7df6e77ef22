/*
 * Builds one root storage out of a list of storages: each external storage first runs change
 * detection, then every storage is added as a source in list order, and the sources are sorted
 * once at the end.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;

import java.util.List;

public class BrareNiaStorage {
    public OmniRootStorage rootStorage = new OmniRootStorage();

    public BrareNiaStorage(List<Storage> diskStorage) {
        // Populate grid storage with disk storage
        for (Storage s : diskStorage) {
            // External storages refresh their view of the outside inventory before being added.
            if (s instanceof ExternalStorage) {
                ((ExternalStorage) s).detectChanges();
            }
            rootStorage.addSource(s);
        }

        rootStorage.sortSources();
    }

    public OmniRootStorage getRootStorage() {
        return rootStorage;
    }

}
