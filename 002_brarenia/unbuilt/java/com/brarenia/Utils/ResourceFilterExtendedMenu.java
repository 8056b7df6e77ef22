/*
 * Supplies the filter menu opened by OmniVoider. On the server, createMenu builds a
 * ResourceFilterContainerMenu over the given container, while getMenuData and getMenuCodec
 * describe the snapshot of that container that is sent to the client when the menu opens.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

class ResourceFilterExtendedMenu implements ExtendedMenuProvider<ResourceContainerData> 
{
    /**
     * Passed unchanged to the server-side menu built in createMenu, and also used as the source of
     * the client snapshot.
     */
    private final ResourceContainer grid;

    ResourceFilterExtendedMenu(ResourceContainer grid) {
        this.grid = grid;
    }

    @Override
    public ResourceContainerData getMenuData() {
        // Captures the container's slots at the moment the menu opens; this is encoded with the
        // STREAM_CODEC returned below.
        return ResourceContainerData.of(grid);
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, ResourceContainerData> getMenuCodec() {
        return ResourceContainerData.STREAM_CODEC;
    }

    @Override
    public Component getDisplayName() {
    	return Component.literal("Void Resources");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        return new ResourceFilterContainerMenu(syncId, player, grid);
    }
}
