/*
 * Base menu slot that is live only while the menu shows its page and no transfer panel is open;
 * placement, pickup, highlighting and activity all follow isValid. Setting a stack marks the
 * container changed and marks the proxy dirty on the server. It then notifies the menu of the slot
 * change and flags it for an immediate update before broadcasting, unless the menu suppresses
 * updates.
 */
package com.brarenia.neoforge;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleableSlot extends Slot {
    public ToggleableSlot(Container container, int slot, int x, int y, int page, AbstractBrareNiaContainerMenu menu) {
        super(container, slot, x, y);
        this.menu = menu;
        this.page = page;
    }

    public AbstractBrareNiaContainerMenu menu;

    public int page;

    @Override
    public void onTake(Player player, ItemStack stack) {
        super.onTake(player, stack);

    }

    public boolean isValid() {
        return menu.tabPage == page && !menu.screenIsTransferPanel;
    }

    public boolean isHighlightable() { return isValid(); }
    public boolean isActive() { return isValid(); }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return isValid();
    }

    @Override
    public boolean mayPickup(Player player) {
        return isValid();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleableSlot.class);

    @Override
    public void set(ItemStack stack) {
        super.set(stack);
        // The stack is stored before this check, so a suppressed set still changes the slot, only
        // without any notifications.
        if (this.menu.surpressUpdate) return;
        this.container.setChanged();

        // Only mark the proxy dirty on the server
        if (!this.menu.gridPlayer.level().isClientSide) {
            this.menu.markProxyDirty();
        }

        this.menu.slotsChanged(container);
        this.menu.updateScheduled = (menu.updateImmediete = true);
        this.menu.broadcastChanges();
    }
}
