/*
 * Opens a resource filter screen over a given ResourceContainer. On the server, createMenu builds
 * a ResourceFilterContainerMenu around the container. getMenuData snapshots the container, and
 * getMenuCodec supplies the stream codec that serializes that snapshot for the client side. The
 * title is the supplied name, and isAmount is handed to the menu unchanged.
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

public class NamedResourceFilter implements ExtendedMenuProvider<ResourceContainerData> {
    private final ResourceContainer grid;
    private final Component name;
    private boolean isAmount = false;

    public NamedResourceFilter(final Component name, final ResourceContainer rc, boolean isAmount) {
        this.isAmount = isAmount;
        grid = rc;
        this.name = name;
    }

    @Override
    public ResourceContainerData getMenuData() {
        return ResourceContainerData.of(grid);
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, ResourceContainerData> getMenuCodec() {
        return ResourceContainerData.STREAM_CODEC;
    }

    @Override
    public Component getDisplayName() {
        return name;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // The menu is given the container instance itself together with the isAmount flag, so the
        // slots it shows are those of the container passed to the constructor.
        return new ResourceFilterContainerMenu(syncId, player, grid, isAmount);
    }
}
