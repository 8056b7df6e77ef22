/*
 * Returns the Refined Storage repository kept as saved data on the overworld, so a level from any
 * dimension resolves to the same repository.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.storage.StorageRepositoryImpl;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class VirtualRepository extends StorageRepositoryImpl{
    public void repo(){

    }

    public static StorageRepository getStorageRepository(Level level) {
        // Requires a server-side level, and fails fast if the overworld is not loaded.
        ServerLevel serverLevel = Objects.requireNonNull(level.getServer()
                .getLevel(Level.OVERWORLD));
        // Loads the data stored under this key, or creates an empty repository on first use.
        return serverLevel.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        StorageRepositoryImpl::new,
                        StorageRepositoryImpl::new,
                        null
                ),
                "refinedstorage_storages"
        );
    }

}
