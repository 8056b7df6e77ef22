// Part of the Refined Storage 2 stand-in: an item storage disk; on its first server tick it gets a storage in the repository and a storage reference.
package com.refinedmods.refinedstorage.common.storage;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemStorageDiskItem extends Item implements StorageContainerItem {
    private final ItemStorageVariant variant;

    public ItemStorageDiskItem(final ItemStorageVariant variant) {
        super(new Item.Properties().stacksTo(1));
        this.variant = variant;
    }

    @Override
    public void inventoryTick(final ItemStack stack, final Level level, final Entity entity, final int slot,
                              final boolean selected) {
        if (level.isClientSide() || stack.has(DataComponents.INSTANCE.getStorageReference())) {
            return;
        }
        final StorageRepository repository = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        if (repository instanceof StorageRepositoryImpl impl) {
            final UUID id = UUID.randomUUID();
            impl.create(id, variant.getCapacity());
            stack.set(DataComponents.INSTANCE.getStorageReference(), id);
        }
    }
}
