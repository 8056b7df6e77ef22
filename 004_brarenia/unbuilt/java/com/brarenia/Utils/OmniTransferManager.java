/*
 * Shift-click transfer for a BrareNia container menu. Registered slot classes mark slots as
 * special; move sends a stack from a special slot into the grid player's inventory slots, and from
 * any other slot into special slots in rule order. It inserts a copy and writes the leftover back
 * to the clicked slot.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class OmniTransferManager {
    private final AbstractBrareNiaContainerMenu menu;
    /**
     * Kept in the order they were added; that order is the priority for filling special slots, and
     * a slot matching any rule counts as special.
     */
    private final List<Rule> rules = new ArrayList<>();
    public OmniTransferManager(AbstractBrareNiaContainerMenu menu) {
        this.menu = menu;
    }
    public void addRule(Class<? extends Slot> slotClass) {
        rules.add(new Rule(slotClass));
    }

    public ItemStack move(int clickedIndex) {
        Slot clicked = menu.getSlot(clickedIndex);
        ItemStack initial = clicked.getItem();

        if (initial.isEmpty()) return ItemStack.EMPTY;

        ItemStack remainder = initial.copy();
        boolean clickedIsSpecial = isSpecialSlot(clicked);

        if (clickedIsSpecial) {
            remainder = moveToPlayer(remainder);
        } else {
            remainder = moveToSpecialSlots(remainder);
        }

        // Update clicked slot
        clicked.set(remainder);
        clicked.setChanged();

        // Returns the original stack when anything moved and EMPTY when nothing did. For example,
        // 64 clicked with room for 40 leaves 24 in the slot and returns initial, still 64 because
        // only the copy was inserted.
        return initial.getCount() == remainder.getCount() ? ItemStack.EMPTY : initial;
    }

    private boolean isSpecialSlot(Slot slot) {
        for (Rule rule : rules) {
            if (rule.slotClass.isInstance(slot)) return true;
        }
        return false;
    }

    private ItemStack moveToSpecialSlots(ItemStack remainder) {

        // The rule loop is outermost, so every slot of the first rule's class is tried before any
        // slot of the second; a slot matching two rules is visited twice.
        for (Rule rule : rules) {
            for (Slot slot : menu.slots) {
                if (!rule.slotClass.isInstance(slot)) continue;

                // Check whether this slot accepts THIS item
                if (!slot.mayPlace(remainder)) continue;

                // Try insert
                remainder = slot.safeInsert(remainder);

                if (remainder.isEmpty()) return remainder;
            }
        }

        return remainder;
    }

    private ItemStack moveToPlayer(ItemStack remainder) {
        // Move special → player inventory
        for (Slot slot : menu.slots) {
            if (!(slot instanceof Slot)) continue;
            // Compares by identity, so only slots backed by the grid player's own inventory can
            // receive the stack.
            if (slot.container != menu.gridPlayer.getInventory()) continue;

            if (!slot.mayPlace(remainder)) continue;

            remainder = slot.safeInsert(remainder);
            if (remainder.isEmpty()) return remainder;
        }
        return remainder;
    }

    private static class Rule {
        final Class<? extends Slot> slotClass;

        Rule(Class<? extends Slot> slotClass) {
            this.slotClass = slotClass;
        }
    }
}
