// Stand-in for Refined Storage 2's StorageRepositoryImpl; a small working replacement (keeps storages by UUID, saved with the level).
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public class StorageRepositoryImpl extends SavedData implements StorageRepository {
    private static final String TAG_STORAGES = "storages";
    private static final String TAG_ID = "id";
    private static final String TAG_CAPACITY = "capacity";
    private static final String TAG_RESOURCES = "resources";

    private final Map<UUID, SerializableStorage> entries = new HashMap<>();

    public StorageRepositoryImpl() {
    }

    public StorageRepositoryImpl(final CompoundTag tag, final HolderLookup.Provider provider) {
        final ListTag storages = tag.getList(TAG_STORAGES, Tag.TAG_COMPOUND);
        for (int i = 0; i < storages.size(); ++i) {
            final CompoundTag storageTag = storages.getCompound(i);
            final DiskStorage storage = new DiskStorage(storageTag.getLong(TAG_CAPACITY), this::markAsChanged);
            final ListTag resources = storageTag.getList(TAG_RESOURCES, Tag.TAG_COMPOUND);
            for (int j = 0; j < resources.size(); ++j) {
                ResourceCodecs.AMOUNT_CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE),
                    resources.getCompound(j)).result().ifPresent(storage::load);
            }
            entries.put(storageTag.getUUID(TAG_ID), storage);
        }
    }

    @Override
    public Optional<SerializableStorage> get(final UUID id) {
        return Optional.ofNullable(entries.get(id));
    }

    public void set(final UUID id, final SerializableStorage storage) {
        entries.put(id, storage);
        markAsChanged();
    }

    /** Creates a new storage of the given capacity under the id. */
    SerializableStorage create(final UUID id, final long capacity) {
        final DiskStorage storage = new DiskStorage(capacity, this::markAsChanged);
        set(id, storage);
        return storage;
    }

    @Override
    public void markAsChanged() {
        setDirty();
    }
}
