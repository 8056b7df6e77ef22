/*
 * Menu slot that cannot take items and offers one blank pattern from linked storage. When taken,
 * the menu turns it into a pattern. isValid decides whether the slot is shown and also keeps it
 * stocked: on the client it clears the slot when storage has no blank patterns or the crafting
 * result is empty, and otherwise refills it with a blank pattern.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.ToggleableSlot;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.content.Items;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleableQuickCraftingSlot extends ToggleableSlot {
    /**
     * Blank pattern resource, used both to check the stored amount and to extract one when the
     * slot is taken from.
     */
    private ResourceKey resourceKey;
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleableQuickCraftingSlot.class);


    public ToggleableQuickCraftingSlot(Container container, int index, int x, int y, int tab, AbstractBrareNiaContainerMenu menu) {
        super(container, index, x, y, tab, menu);
        resourceKey=new ItemResource(Items.INSTANCE.getPattern());
    }

    @Override
    public boolean isValid() {
        // Hidden while the client cursor holds something, or while the current crafting result is
        // already among the menu's cached autocraftables.
        if (menu.gridPlayer.level().isClientSide() && !(menu.getCarried()).isEmpty()||
                menu.result.hasItem()&&
                menu.cachedAutocraftables.contains(ItemResource.ofItemStack(menu.result.getItem())))
            return false;
        if (menu.gridPlayer.level().isClientSide()&&(menu.getRepository().getAmount(resourceKey)<=0||
                menu.result.container.isEmpty())){
            if (!getItem().isEmpty()){
                this.set(ItemStack.EMPTY);
            }
            return false;
        }
        // Shown only on the menu's current tab page and never on the transfer panel. The blank
        // pattern is put back even when the slot is hidden.
        boolean val=menu.tabPage==page&&!menu.screenIsTransferPanel;
        if (getItem().isEmpty())
            this.set(new ItemStack(Items.INSTANCE.getPattern()));
        return val;
    }

    @Override
    public boolean isActive() {
        return isValid();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        // Without a linked storage nothing is extracted and no pattern is created, yet the slot is
        // still refilled from menu.getPattern().
        if (menu.brareNia!=null)
            menu.brareNia.getItemStorage().extract(resourceKey,1L, Action.EXECUTE, Actor.EMPTY);
        if (menu.brareNia!=null) {
            menu.createPattern(stack);
            super.onTake(player, stack);
        }
        this.set(menu.getPattern());
    }

    @Override
    public boolean mayPickup(Player player) {
        return true;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }


}
