/*
 * Container menu for the port's filter screen, where a player picks which items or fluids
 * automation may pull from the linked grid's storage. The server builds it from the block entity
 * and its resource container. The client builds it from synced ResourceContainerData and has no
 * block entity. Redstone mode is the one extra property: the server side reads and writes it
 * through the block entity's getter and setter, and that value feeds the client copy shown on the
 * screen.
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniPortContainerMenu extends AbstractSimpleFilterContainerMenu<AbstractOmniDispenser> {

    private static final MutableComponent FILTER_HELP = Component.literal(

            """
            Configured items/fluid can be extracted by automation
            from the linked Omni Grid's storage.""" );

    /**
     * Stays null in the client-side menu, and stillValid treats null as always valid.
     */
    public @org.jetbrains.annotations.Nullable AbstractOmniDispenser be;
    public BlockPos pos;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniPortContainerMenu.class);
    @SuppressWarnings("unchecked")
    public OmniPortContainerMenu(final int syncId, final Inventory playerInventory, final ResourceContainerData data) {
        // Client path: the menu is built from data sent by the server, so no block entity
        // reference exists here.
        super(Menus.INSTANCE.getOmniProxyRemote(), syncId, playerInventory.player, data, null, FILTER_HELP);

        
    }

    public OmniPortContainerMenu(final int syncId, final Player player, final AbstractOmniDispenser exporter,
                                   final ResourceContainer resourceContainer) {
        super(Menus.INSTANCE.getOmniProxyRemote(), syncId, player, resourceContainer,
                null, exporter, FILTER_HELP);
            be = exporter;
        
    }

    public void broadcastChanges() {
        super.broadcastChanges();
        
        if (player instanceof ServerPlayer player) {
        }
    }

    public boolean stillValid(final Player player) {
        // On the server the menu closes once the block entity is removed or the player moves out
        // of reach, as decided by Container.stillValidBlockEntity.
        return be == null || Container.stillValidBlockEntity(be, player);
    }

    protected void registerClientProperties() {
        // IGNORE is only the starting value shown until the server sends the block entity's real
        // mode.
        registerProperty(new ClientProperty<>(PropertyTypes.REDSTONE_MODE, RedstoneMode.IGNORE));
    }


    @Override
    protected void registerServerProperties(AbstractOmniDispenser blockEntity) {
        registerProperty(new ServerProperty<>(PropertyTypes.REDSTONE_MODE, blockEntity::getRedstoneMode, blockEntity::setRedstoneMode));
    }

    @Override
    public Slot addSlot(final Slot slot) {
        final Slot s = super.addSlot(slot);
        return s;
    }

}
