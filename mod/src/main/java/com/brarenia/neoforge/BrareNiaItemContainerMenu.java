/*
 * Builds the grid menu for the item form. One constructor rebuilds it from network menu data, and
 * the other wraps the live disk inventory, utility container, grid and energy storage. Both store
 * the item's slot reference in disabledSlot, so each side tracks the same inventory slot.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.UtilityContainer;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;

import net.minecraft.world.entity.player.Inventory;

public class BrareNiaItemContainerMenu extends AbstractBrareNiaContainerMenu {
    public BrareNiaItemContainerMenu(int syncId, Inventory inv, BrareNiaMenuData data) {
        super(Menus.INSTANCE.getPortableCraftingGridItem(), syncId, inv, data);
        // An absent slot reference leaves disabledSlot null.
        disabledSlot = data.slotReference().orElse(null);
    }

    public BrareNiaItemContainerMenu(
            final int syncId,
            final Inventory playerInventory,
            final DiskInventory diskInventory,
            final UtilityContainer utilityContainer,
            final BrareNia grid,
            final EnergyStorage energyStorage,
            final SlotReference slotReference,
            OmniCommandData brareNiaCommandData

    ) {
        super(
            Menus.INSTANCE.getPortableCraftingGridItem(),
            syncId,
            playerInventory,
            grid,
            energyStorage,
            diskInventory,
            utilityContainer,
            brareNiaCommandData
        );
        // The provider sends this same reference in its menu data, so it matches what the
        // data-based constructor reads.
        disabledSlot = slotReference;
    }
}
