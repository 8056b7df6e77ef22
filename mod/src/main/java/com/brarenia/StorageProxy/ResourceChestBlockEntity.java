/*
 * Holds a nine-slot container that can take items and fluids, saves it together with a redstone
 * mode, opens a menu over it and reports its contents as drops. The constructor builds the
 * container with createExportedResourcesContainer and an item view over it, and getDrops reads
 * that view. When the menu opens, getMenuData takes a snapshot that getMenuCodec encodes, and
 * createFilterContainer turns such data back into a container of the same shape. The server-side
 * menu gets this entity and its container, and mode changes made through setRedstoneMode mark the
 * entity changed so that saveAdditional stores them.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.BlockEntities;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.BlockEntityWithDrops;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ResourceChestBlockEntity extends BlockEntity implements ExtendedMenuProvider<ResourceContainerData>, BlockEntityWithDrops {
    /**
     * This is the instance that createMenu hands to the server-side menu, so changes made in the
     * menu act on these contents directly.
     */
    public ResourceContainerImpl resourceContainer;
    /**
     * Tag keys shared by saveAdditional and loadAdditional. Renaming either one means earlier
     * saved data is no longer found on load.
     */
    private static final String TAG_CONTENTS = "tc";
    private static final String TAG_REDSTONE_MODE = "rm";
    /**
     * Slot count used for every container built here, so drops and synced data also cover nine
     * slots.
     */
    private static final int SIZE = 9;

    private final Container exportedResourcesAsContainer;

    public ResourceChestBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntities.INSTANCE.getResourceChest(), pos, blockState);
        this.resourceContainer = createExportedResourcesContainer();
        // The item view is created once, over this same container, and is reused for drops.
        this.exportedResourcesAsContainer = resourceContainer.toItemContainer();
    }

    public static ResourceContainerImpl createExportedResourcesContainer() {
        // Per-slot caps: 64 for items and 16000 for fluids (16 buckets at 1000 each). Any other
        // resource kind is capped at 0.
        ToLongFunction<ResourceKey> maxAmountProvider = resource -> {
            if (resource instanceof ItemResource) {
                return 64L;
            } else if (resource instanceof FluidResource) {
                return 16000L;
            }
            return 0;
        };
        return new ResourceContainerImpl(
                SIZE,
                maxAmountProvider,
                RefinedStorageApi.INSTANCE.getItemResourceFactory(),
                RefinedStorageApi.INSTANCE.getAlternativeResourceFactories()
        );
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.put(TAG_CONTENTS, this.resourceContainer.toTag(provider));
        // The mode is stored by its enum constant name, which loadAdditional reads back with
        // valueOf.
        tag.putString(TAG_REDSTONE_MODE, this.redstoneMode.name());
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // A missing tag leaves the current contents as they are, which is empty for a fresh
        // entity.
        if (tag.contains(TAG_CONTENTS)) {
            resourceContainer.fromTag(tag.getCompound(TAG_CONTENTS), provider);
        }
        if (tag.contains(TAG_REDSTONE_MODE)) {
            // valueOf throws IllegalArgumentException if the stored name matches no RedstoneMode
            // constant.
            redstoneMode = RedstoneMode.valueOf(tag.getString(TAG_REDSTONE_MODE));
        }
        super.loadAdditional(tag, provider);
    }

    public static ResourceChestBlockEntity create(BlockPos pos, BlockState state) {
        return new ResourceChestBlockEntity(pos, state);
    }

    /**
     * Rebuilds a container with the same size and caps from synced menu data. Only present entries
     * are copied, so empty slots stay empty.
     */
    public static ResourceContainer createFilterContainer(ResourceContainerData containerData) {
        ResourceContainer filterContainer = createExportedResourcesContainer();
        for (int i = 0; i < containerData.resources().size(); ++i) {
            // The lambda below needs an effectively final copy of the loop counter.
            int index = i;
            containerData.resources().get(index).ifPresent(resource ->
                    filterContainer.set(index, resource)
            );
        }
        return filterContainer;
    }

    /**
     * Snapshot of the current contents, sent to the client with STREAM_CODEC when the menu opens.
     */
    @Override
    public ResourceContainerData getMenuData() {
        return ResourceContainerData.of(resourceContainer);
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, ResourceContainerData> getMenuCodec() {
        return ResourceContainerData.STREAM_CODEC;
    }

    /**
     * New entities, and saved tags without a mode entry, keep IGNORE.
     */
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    public RedstoneMode getRedstoneMode() {
        return redstoneMode;
    }

    public void setRedstoneMode(RedstoneMode mode) {
        this.redstoneMode = mode;
        // Marking the entity changed makes sure the new mode is saved. The server menu property
        // writes through this method.
        setChanged();
    }

    public Container getExportedResourcesAsContainer() {
        return exportedResourcesAsContainer;
    }

    public Component getDisplayName() {
        // A fixed literal rather than a translation key, so the title shows the same text in every
        // language.
        return Component.literal("Resource Repository");
    }


    public @Nullable AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // Uses the server-side menu constructor, which binds the menu to this entity for the
        // redstone property and for stillValid.
        return new ResourceChestContainerMenu(syncId, player, this, this.resourceContainer);
    }

    /**
     * One entry per slot of the item view, in slot order, so the list always has SIZE entries.
     */
    @Override
    public final NonNullList<ItemStack> getDrops() {
        NonNullList<ItemStack> drops = NonNullList.create();
        for (int i = 0; i < exportedResourcesAsContainer.getContainerSize(); ++i) {
            drops.add(exportedResourcesAsContainer.getItem(i));
        }
        return drops;
    }
}
