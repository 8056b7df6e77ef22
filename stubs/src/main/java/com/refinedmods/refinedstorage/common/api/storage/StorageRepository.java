// Stand-in for Refined Storage 2's StorageRepository; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage;

import java.util.Optional;
import java.util.UUID;

/** Keeps storages by id. */
public interface StorageRepository {
    Optional<SerializableStorage> get(UUID id);

    /** Tells the repository that a kept storage changed and must be saved. */
    void markAsChanged();
}
