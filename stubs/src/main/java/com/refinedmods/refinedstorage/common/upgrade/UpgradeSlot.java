// Stand-in for Refined Storage 2's UpgradeSlot; a small working replacement (a slot of an upgrade container).
package com.refinedmods.refinedstorage.common.upgrade;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class UpgradeSlot extends Slot {
    private final UpgradeContainer upgradeContainer;

    public UpgradeSlot(final UpgradeContainer upgradeContainer, final int index, final int x, final int y) {
        super(upgradeContainer, index, x, y);
        this.upgradeContainer = upgradeContainer;
    }

    @Override
    public boolean mayPlace(final ItemStack stack) {
        return upgradeContainer.canPlaceItem(getContainerSlot(), stack);
    }
}
