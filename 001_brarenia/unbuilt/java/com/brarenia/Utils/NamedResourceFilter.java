/*
 * Menu provider that opens a resource filter menu on a given resource container under a title
 * chosen by the caller. On the server, createMenu builds ResourceFilterContainerMenu directly on
 * the container. getMenuData and getMenuCodec describe that same container's contents, which are
 * encoded for the client so its copy of the menu matches.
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

    public NamedResourceFilter(Component name, ResourceContainer rc) {
        this.grid = rc;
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

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // The menu is built from the player and the same container whose data getMenuData encodes.
        return new ResourceFilterContainerMenu(syncId,player,grid);
    }
}
