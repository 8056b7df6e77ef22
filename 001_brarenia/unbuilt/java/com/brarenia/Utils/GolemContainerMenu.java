/*
 * Builds the menu opened on a storage golem: a centred row of chip slots backed by a nine-slot
 * container, with the player's inventory below it. The client constructor creates empty local
 * containers and leaves golem null. The server constructor receives the golem's own containers and
 * the golem itself. The menu stays valid only while the golem is alive and within reach, and
 * closing it on the server marks the golem for saving.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.GolemChipSlot;
import com.brarenia.StorageProxy.StorageGolem;
import com.brarenia.neoforge.Menus;
import com.refinedmods.refinedstorage.common.support.AbstractBaseContainerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolemContainerMenu extends AbstractBaseContainerMenu {
    private static final MutableComponent FILTER_HELP = Component.literal("Void this resource from Omni Grids storage");
    public BlockPos pos;
    /**
     * Only this many of the nine container slots get a slot in the menu. Field initialisation sets
     * it before either constructor calls addSlots.
     */
    private int chipCount = 3;
    private final SimpleContainer upgradeContainer;
    private final SimpleContainer aiContainer;
    public StorageGolem golem;

    private static final Logger LOGGER = LoggerFactory.getLogger(GolemContainerMenu.class);

    public GolemContainerMenu(
            final int syncId,
            final Inventory playerInventory
    ) {
        super(Menus.INSTANCE.getGolemContainerMenu(),syncId);

        this.upgradeContainer = new SimpleContainer(9);
        this.aiContainer = new SimpleContainer(9);

        addSlots(playerInventory.player,aiContainer,upgradeContainer);
    }

    public GolemContainerMenu(
            final int syncId,
            final Player player,
            SimpleContainer aiContainer,
            SimpleContainer upgradeContainer,
            StorageGolem golem) {
        super(Menus.INSTANCE.getGolemContainerMenu(),syncId);

        this.upgradeContainer = upgradeContainer;
        this.aiContainer = aiContainer;
        this.golem = golem;

        addSlots(player,aiContainer,upgradeContainer);

    }



    private void addSlots(Player player, SimpleContainer resourceContainer,SimpleContainer upgradeContainer) {
        // chip slots
        for (int i = 0; i < chipCount; ++i) {
            addSlot(createRegularSlot(resourceContainer, i));
        }

        // inventory
        addPlayerInventory(player.getInventory(), 8, 55);

        // inventory transfers
        if (upgradeContainer != null) {
            transferManager.addBiTransfer(player.getInventory(), aiContainer);
        }
    }

    private Slot createRegularSlot(SimpleContainer resourceContainer, int i) {
        // With chipCount 3, offset is (162 - 54) / 2 = 54, so the slots land at x 62, 80 and 98,
        // centred in a nine-wide row that starts at x 8.
        int x = 8 + 18 * i;
        // center the chip slots within a 9-slot row
        int offset = (18*9-18*chipCount)/2;
        return new GolemChipSlot(resourceContainer, i, x+offset, 20);
    }

    @Override
    public boolean stillValid(Player player) {
        // The reach is 4.0 blocks. When golem is null, as after the client constructor, this
        // returns false.
        return golem != null && golem.isAlive() && player.canInteractWithEntity(golem, 4.0);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);

        // The golem is marked only on the server and only when one is attached.
        if (!player.level().isClientSide && golem != null)
            golem.markForSave();
    }
}
