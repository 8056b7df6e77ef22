/*
 * Names the Omni Hub as an upgrade destination, shown as "Omni Hub" with the hub item's default
 * stack as its icon.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.Items;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class HubDestination implements UpgradeDestination {
    public Component getName() {
        return Component.literal("Omni Hub");
    }
    public ItemStack getStackRepresentation() {
        return Items.INSTANCE.getOmniHub().getDefaultInstance();
    }
}
