package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.storage.DiskInventory;

import net.minecraft.world.item.ItemStack;

/**
 * DiskInventory that always reports 80 slots, whatever capacity is passed to the parent
 * constructor; setItem only delegates to the parent.
 */
public class OmniUtilityInventory extends DiskInventory {
    public OmniUtilityInventory(DiskListener listener, int capacity) {
        super(listener, capacity);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
    }

    @Override
    public int getContainerSize() {
        return 80;
    }

}
