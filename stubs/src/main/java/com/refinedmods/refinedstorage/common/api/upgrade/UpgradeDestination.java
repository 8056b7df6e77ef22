// Stand-in for Refined Storage 2's UpgradeDestination; a small working replacement.
package com.refinedmods.refinedstorage.common.api.upgrade;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Something that takes upgrades. */
public interface UpgradeDestination {
    Component getName();

    ItemStack getStackRepresentation();
}
