package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A resource slot usable only while the menu shows its page and the transfer panel is closed, like
 * ToggleableSlot for item slots.
 */
public class ToggleableResourceSlot extends ResourceSlot {
    public AbstractBrareNiaContainerMenu menu;

    public int page;

    // Set on the furnace tab's display of what a command requested to smelt. The server fills it,
    // so the player cannot take from it.
    public boolean isFurnaceDisplay;

    public ToggleableResourceSlot(ResourceContainer resourceContainer,
                                  int index,
                                  Component helpText,
                                  int x,
                                  int y,
                                  ResourceSlotType type,
                                  AbstractBrareNiaContainerMenu menu,
                                  int page) {
        super(resourceContainer, index, helpText, x, y, type);
        this.menu = menu;
        this.page = page;
    }

    public boolean isValid() {
        return menu.tabPage == page && !menu.screenIsTransferPanel;
    }

    @Override
    public boolean isHighlightable() {
        return isValid();
    }

    @Override
    public boolean isActive() {
        return isValid();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return isValid();
    }

    @Override
    public boolean mayPickup(Player player) {
        return isValid() && !isFurnaceDisplay;
    }
}
