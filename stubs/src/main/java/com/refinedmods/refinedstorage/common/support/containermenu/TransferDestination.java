// Stand-in for Refined Storage 2's TransferDestination; a small working replacement.
package com.refinedmods.refinedstorage.common.support.containermenu;

import net.minecraft.world.item.ItemStack;

public interface TransferDestination {
    /** Moves what it can of the stack and returns the remainder. */
    ItemStack transfer(ItemStack stack);
}
