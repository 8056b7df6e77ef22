// Stand-in for Refined Storage 2's FilterSlot; a small working replacement (a ghost item slot: clicking copies the item, nothing is taken).
package com.refinedmods.refinedstorage.common.support.containermenu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class FilterSlot extends Slot {
    public FilterSlot(final Container container, final int index, final int x, final int y) {
        super(container, index, x, y);
    }

    @Override
    public boolean mayPickup(final Player player) {
        return false;
    }

    @Override
    public boolean isFake() {
        return true;
    }
}
