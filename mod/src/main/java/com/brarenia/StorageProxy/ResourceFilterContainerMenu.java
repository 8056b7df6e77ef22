/*
 * A menu for choosing resources to be voided from Omni Grid storage, built on
 * AbstractResourceFilterContainerMenu with the menu type from Menus. One constructor takes
 * ResourceContainerData and a caller-supplied header; the other takes a live ResourceContainer and
 * always uses FILTER_HELP as the header. Neither constructor takes a block entity.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.Menus;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyTypes;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterContainerMenu extends AbstractResourceFilterContainerMenu<BlockEntity> {
    private static final MutableComponent FILTER_HELP = Component.literal("Void this resource from Omni Grids storage");
    public BlockPos pos;
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceFilterContainerMenu.class);

    public ResourceFilterContainerMenu(
            final int syncId,
            final Inventory playerInventory,
            final ResourceContainerData containerData,
            final boolean allowAmountConfiguration,
            final Component header) {
        // playerInventory is reduced to its player because the parent constructor takes a Player.
        super(Menus.INSTANCE.getOmniFilterData(), syncId, playerInventory.player, containerData, header, allowAmountConfiguration);
    }

    public ResourceFilterContainerMenu(int syncId,
                                       Player playerInventory,
                                       final ResourceContainer filterContainer,
                                       boolean allowAmountConfiguration) {
        // FILTER_HELP fills the header slot that the other constructor takes as a parameter.
        super(Menus.INSTANCE.getOmniFilterData(), syncId, playerInventory, filterContainer, FILTER_HELP, allowAmountConfiguration);
    }

    @Override
    public boolean stillValid(Player player) {
        // Every player is reported as valid, so the usual validity check never closes this menu.
        return true;
    }

    @Override
    protected void registerClientProperties() {
        // A single redstone-mode property is registered with a default of IGNORE, which satisfies
        // the parent menu's property setup.
        registerProperty(new ClientProperty<>(PropertyTypes.REDSTONE_MODE, RedstoneMode.IGNORE));
    }

    @Override
    protected void registerServerProperties(final BlockEntity blockEntity) {

    }

    @Override
    public ResourceContainer getResourceContainer() {
        // Exposes the container the parent stored from either constructor.
        return resourceContainer;
    }

}
