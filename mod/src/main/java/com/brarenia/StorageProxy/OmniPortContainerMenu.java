/*
 * Filter menu for an Omni dispenser block entity, built on Refined Storage's simple filter menu.
 * Its filter slots list the resources that automation may pull from the linked grid storage. The
 * client constructor reads the filter contents from network data and has no block entity. The
 * server constructor wraps the block entity's resource container and keeps a reference to it. Both
 * sides register a matching redstone-mode property: the server's reads and writes through the
 * block entity, and the client's starts at IGNORE.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.Menus;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.containermenu.AbstractSimpleFilterContainerMenu;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyTypes;
import com.refinedmods.refinedstorage.common.support.containermenu.ServerProperty;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniPortContainerMenu extends AbstractSimpleFilterContainerMenu<AbstractOmniDispenser> {
    private static final MutableComponent FILTER_HELP = Component.literal("Configured items/fluid can be extracted by automation\n" +
            "from the linked Omni Grid's storage.");

    public AbstractOmniDispenser be;
    public BlockPos pos;
    public boolean isHub = true;

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniPortContainerMenu.class);

    public OmniPortContainerMenu(
            final int syncId,
            final Inventory playerInventory,
            final ResourceContainerData data
    ) {
        super(Menus.INSTANCE.getOmniProxyRemote(), syncId, playerInventory.player, data, null, FILTER_HELP);
    }

    public OmniPortContainerMenu(
            final int syncId,
            final Player player,
            final AbstractOmniDispenser exporter,
            ResourceContainer resourceContainer,
            SimpleContainer container
    ) {
        super(Menus.INSTANCE.getOmniProxyRemote(), syncId, player, resourceContainer, null, exporter, FILTER_HELP);
        // be is assigned only here, so on the client it stays null.
        this.be = exporter;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (player instanceof ServerPlayer serverPlayer) {

        }
    }

    @Override
    public boolean stillValid(Player player) {
        // A null be marks the client-side menu, which this check always keeps valid. On the
        // server, the block entity must still be in place and the player close enough to it.
        return be == null || Container.stillValidBlockEntity(be, player);
    }

    @Override
    protected void registerClientProperties() {
        // IGNORE is only the starting value shown until the synced value from the server replaces
        // it.
        registerProperty(new ClientProperty<>(PropertyTypes.REDSTONE_MODE, RedstoneMode.IGNORE));
    }

    @Override
    protected void registerServerProperties(AbstractOmniDispenser blockEntity) {
        // The getter and setter bind the property to the block entity, so a mode chosen in the
        // menu is written back to it.
        registerProperty(new ServerProperty<>(
                PropertyTypes.REDSTONE_MODE,
                blockEntity::getRedstoneMode,
                blockEntity::setRedstoneMode
        ));
    }

    @Override
    public Slot addSlot(Slot slot) {
        Slot s = super.addSlot(slot);
        return s;
    }
}
