// Stand-in for Refined Storage 2's UpgradeDestinations; a small working replacement (Refined Storage's own upgrade destinations).
package com.refinedmods.refinedstorage.common.upgrade;

import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public enum UpgradeDestinations implements UpgradeDestination {
    INTERFACE("Interface");

    private final String name;

    UpgradeDestinations(final String name) {
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public ItemStack getStackRepresentation() {
        return ItemStack.EMPTY;
    }
}
