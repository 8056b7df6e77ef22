// Stand-in for Refined Storage 2's BlockEntityWithDrops; a small working replacement.
package com.refinedmods.refinedstorage.common.support;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface BlockEntityWithDrops {
    NonNullList<ItemStack> getDrops();
}
