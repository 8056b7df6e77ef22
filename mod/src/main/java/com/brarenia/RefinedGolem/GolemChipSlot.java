/*
 * Provides a menu slot that accepts only GolemChipItem stacks, gives each stack it receives an
 * omni mode of 1 when none is set, and keeps its construction coordinates as layout fields. A
 * nested transfer destination moves chip stacks into a plain container: it either puts the whole
 * stack in the first acceptable empty slot or tops up an identical stack, then returns whatever
 * did not fit.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.common.support.containermenu.TransferDestination;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class GolemChipSlot extends Slot {
    public final int layoutX;
    public final int layoutY;

    public GolemChipSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.layoutX = x;
        this.layoutY = y;
    }
    @Override
    public boolean mayPlace(ItemStack stack) {
        return stack.getItem() instanceof GolemChipItem;
    }
    @Override
    public void set(ItemStack stack){
        // Only a missing mode is defaulted, so a chip that already carries a mode keeps it, and
        // the component is written before the stack reaches the container.
        if (!stack.has(DataComponents.INSTANCE.getOmniMode())) {
            stack.set(DataComponents.INSTANCE.getOmniMode(), 1);
        }

        super.set(stack);
    }

    public List<Renderable> renderableList = new ArrayList<>();
    public static class GolemChipContainerDestination implements TransferDestination {
        private final Container container;

        public GolemChipContainerDestination(Container container) {
            this.container = container;
        }

        @Override
        public ItemStack transfer(ItemStack stack) {
            // A non-chip stack is returned untouched, which tells the caller nothing was moved.
            if (!(stack.getItem() instanceof GolemChipItem)) return stack;

            // Working on a copy leaves the caller's stack unchanged, and this copy is the object
            // placed into an empty slot.
            ItemStack remainder = stack.copy();

            for (int i = 0; i < container.getContainerSize(); i++) {
                // Only insert if the container accepts the item in this slot
                if (!container.canPlaceItem(i, remainder)) {
                    continue;
                }

                ItemStack existing = container.getItem(i);
                // An empty acceptable slot takes the entire remainder at once without checking
                // counts.
                if (existing.isEmpty()) {
                    container.setItem(i, remainder);
                    container.setChanged();
                    return ItemStack.EMPTY;
                }

                if (ItemStack.isSameItemSameComponents(existing, remainder)) {
                    // Space is capped by both the item's and the container's stack limits; for
                    // example, an existing chip stack of 1 with a limit of 1 leaves 0 space, so
                    // the loop moves to the next slot.
                    int maxSize = Math.min(existing.getMaxStackSize(), container.getMaxStackSize());
                    int spaceLeft = maxSize - existing.getCount();

                    if (spaceLeft > 0) {
                        int toTransfer = Math.min(spaceLeft, remainder.getCount());
                        existing.grow(toTransfer);
                        remainder.shrink(toTransfer);

                        container.setChanged();

                        if (remainder.isEmpty()) {
                            return ItemStack.EMPTY;
                        }
                    }
                }
            }

            // This is the leftover, which is the whole copy when no slot took anything.
            return remainder;
        }
    }
}
