// Stand-in for Refined Storage 2's DiskInventory; a small working replacement (holds disk stacks and resolves their storages in the repository).
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.FilteredContainer;

import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class DiskInventory extends FilteredContainer {
    private final DiskListener listener;
    @Nullable
    private StorageRepository storageRepository;

    public DiskInventory(final DiskListener listener, final int diskCount) {
        super(diskCount, StorageContainerItem.stackValidator());
        this.listener = listener;
    }

    public void setStorageRepository(@Nullable final StorageRepository storageRepository) {
        this.storageRepository = storageRepository;
        for (int i = 0; i < getContainerSize(); ++i) {
            listener.onDiskChanged(this, i);
        }
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        super.setItem(slot, stack);
        listener.onDiskChanged(this, slot);
    }

    @Override
    public ItemStack removeItem(final int slot, final int amount) {
        final ItemStack removed = super.removeItem(slot, amount);
        listener.onDiskChanged(this, slot);
        return removed;
    }

    /** The storage of the disk in the slot, when the disk has one in the repository. */
    public Optional<SerializableStorage> resolve(final int slot) {
        final ItemStack stack = getItem(slot);
        if (storageRepository == null || stack.isEmpty() || !(stack.getItem() instanceof StorageContainerItem)) {
            return Optional.empty();
        }
        final UUID id = stack.get(DataComponents.INSTANCE.getStorageReference());
        return id == null ? Optional.empty() : storageRepository.get(id);
    }

    @FunctionalInterface
    public interface DiskListener {
        void onDiskChanged(DiskInventory inventory, int slot);
    }
}
