// Stand-in for NeoForge's IItemHandler: slot-based item access (insert/extract with simulate).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what could not be inserted (empty when all of it fit). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was (or, simulated, would be) taken out. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
