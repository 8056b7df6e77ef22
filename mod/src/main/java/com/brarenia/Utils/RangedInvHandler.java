/*
 * Exposes a window of another item handler's slots as a handler of its own, numbered from 0. Each
 * call adds start to the slot index and forwards to base. getSlots reports end − start, so end is
 * exclusive: start 2 and end 5 give three slots that map to base slots 2, 3 and 4.
 */
package com.brarenia.Utils;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;

public class RangedInvHandler implements IItemHandler {

    private final IItemHandler base;
    private final int start;
    private final int end;

    public RangedInvHandler(IItemHandler base, int start, int end) {
        this.base = base;
        this.start = start;
        this.end = end;
    }

    @Override
    public int getSlots() {
        return end - start;
    }

    @Override
    public @NotNull ItemStack getStackInSlot(int slot) {
        return base.getStackInSlot(start + slot);
    }

    @Override
    public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        return base.insertItem(start + slot, stack, simulate);
    }

    @Override
    public @NotNull ItemStack extractItem(int slot, int amount, boolean sim) {
        return base.extractItem(start + slot, amount, sim);
    }

    @Override
    public int getSlotLimit(int slot) {
        return base.getSlotLimit(start + slot);
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return base.isItemValid(start + slot, stack);
    }
}
