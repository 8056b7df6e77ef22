/*
 * Container menu for a resource chest block entity with a synced redstone mode. The constructor
 * taking ResourceContainerData builds the menu from that data alone and leaves be null, while the
 * one taking the block entity stores it and registers server properties from it. Redstone mode is
 * declared as a client property defaulting to IGNORE and as a server property bound to the block
 * entity's getter and setter.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.Menus;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyTypes;
import com.refinedmods.refinedstorage.common.support.containermenu.ServerProperty;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChestContainerMenu extends AbstractResourceChestContainerMenu<ResourceChestBlockEntity> {
    private static final MutableComponent FILTER_HELP = Component.literal("Accepts items or fluid.");

    public ResourceChestBlockEntity be;
    public BlockPos pos;
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceChestContainerMenu.class);
    public ResourceChestContainerMenu(int syncId, Inventory playerInventory, ResourceContainerData data) {
        super(Menus.INSTANCE.getResourceChestContainerMenu(), syncId, playerInventory.player, data, ResourceChestContainerMenu.FILTER_HELP);
    }

    public ResourceChestContainerMenu(int syncId, Player player, ResourceChestBlockEntity exporter, ResourceContainer resourceContainer) {
        super(Menus.INSTANCE.getResourceChestContainerMenu(), syncId, player, resourceContainer, exporter, ResourceChestContainerMenu.FILTER_HELP);
        this.be = exporter;
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu built without a block entity always stays valid; otherwise the entity must still
        // be in place and the player within reach of it.
        return be == null || Container.stillValidBlockEntity(be, player);
    }

    @Override
    protected void registerClientProperties() {
        registerProperty(new ClientProperty<>(PropertyTypes.REDSTONE_MODE, RedstoneMode.IGNORE));
    }

    @Override
    protected void registerServerProperties(ResourceChestBlockEntity blockEntity) {
        // Reads the mode through getRedstoneMode and writes it through setRedstoneMode, keeping
        // the block entity as the source of the value.
        registerProperty(new ServerProperty<>(PropertyTypes.REDSTONE_MODE, blockEntity::getRedstoneMode, blockEntity::setRedstoneMode));
    }
}
