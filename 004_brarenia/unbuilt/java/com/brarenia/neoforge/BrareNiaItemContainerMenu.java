/*
 * Menu for the portable crafting grid item, built in one of two ways: from menu data that arrived
 * through BrareNiaMenuData.STREAM_CODEC, or from the live grid, energy storage and disk inventory
 * that BrareNiaItemExtendedMenuProvider.createMenu passes in. Both use the same menu type and
 * store a slot reference in disabledSlot.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;

import net.minecraft.world.entity.player.Inventory;

public class BrareNiaItemContainerMenu extends AbstractBrareNiaContainerMenu {

    // Built from synced menu data
    public BrareNiaItemContainerMenu(int syncId, Inventory playerInventory, BrareNiaMenuData menuData) {
        super(Menus.INSTANCE.getPortableCraftingGridItem(), syncId, playerInventory, menuData);
        // When the decoded data carries no slot reference, disabledSlot is left null.
        this.disabledSlot = menuData.slotReference().orElse(null);
    }

    // Full constructor: used when grid is known at creation time
    public BrareNiaItemContainerMenu(int syncId, Inventory inventory, OmniUtilityInventory diskInventory,
                                     BrareNia brareNia, EnergyStorage energyStorage,
                                     SlotReference slotReference, OmniCommandData data) {
        super(Menus.INSTANCE.getPortableCraftingGridItem(), syncId, inventory, brareNia, energyStorage, diskInventory, data);
        // Here the caller's reference is stored as given, so a null argument also leaves
        // disabledSlot null.
        this.disabledSlot = slotReference;
    }
}
