package com.brarenia.Utils;

import com.brarenia.RefinedGolem.TracksPlayer;
import com.refinedmods.refinedstorage.common.support.AbstractBaseContainerMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shift-click style transfer between slots of registered "special" classes and the rest of the
 * menu.
 */
public class OmniTransferManager {

    private final AbstractBaseContainerMenu menu;
    private final List<Rule> rules = new ArrayList<>();

    public OmniTransferManager(AbstractBaseContainerMenu menu) {
        this.menu = menu;
    }

    /**
     * Registers a slot class whose slots count as special transfer targets.
     */
    public void addRule(Class<? extends Slot> slotClass) {
        // Rule order is fill priority: moveToSpecialSlots tries every slot of the first rule
        // before any slot of the next.
        rules.add(new Rule(slotClass));
    }

    public ItemStack move(int clickedIndex) {

        Slot clicked = menu.getSlot(clickedIndex);
        ItemStack initial = clicked.getItem();
        if (initial.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Work on a copy so initial keeps the pre-move count for the comparison on return.
        ItemStack remainder = initial.copy();
        boolean clickedIsSpecial = isSpecialSlot(clicked);

        // 1. Move from a special slot to the player inventory
        if (clickedIsSpecial) {
            remainder = moveToPlayer(remainder, clicked);
        }
        // 2. Move from any other slot into the special slots
        else {
            remainder = moveToSpecialSlots(remainder);
        }

        // Whatever did not fit goes back into the clicked slot, or an empty stack if everything
        // moved.
        clicked.set(remainder);
        clicked.setChanged();

        // EMPTY when nothing moved, so a caller that repeats the move until it gets EMPTY stops
        // instead of looping.
        return (initial.getCount() == remainder.getCount()) ? ItemStack.EMPTY : initial;
    }

    // ------------------------------------------------------------
    // Matching logic
    // ------------------------------------------------------------

    private boolean isSpecialSlot(Slot slot) {
        for (Rule rule : rules) {
            if (rule.slotClass.isInstance(slot)) {
                return true;
            }
        }
        return false;
    }

    private ItemStack moveToSpecialSlots(ItemStack remainder) {

        // Try the slots of each rule in the order the rules were added
        for (Rule rule : rules) {
            for (Slot slot : menu.slots) {
                if (!rule.slotClass.isInstance(slot)) {
                    continue;
                }

                if (!slot.mayPlace(remainder)) {
                    continue;
                }

                remainder = slot.safeInsert(remainder);
                if (remainder.isEmpty()) {
                    return remainder;
                }
            }
        }

        return remainder;
    }

    private ItemStack moveToPlayer(ItemStack remainder, Slot clicked) {

        for (Slot slot : menu.slots) {
            // 1. Skip any slot that is not a base Slot
            if (!(slot instanceof Slot)) continue;
            if (slot == clicked) continue;

            // 2. If the menu implements TracksPlayer, only allow the player inventory
            if (menu instanceof TracksPlayer tp) {
                // Only menus implementing TracksPlayer are limited to the player's inventory.
                // Other menus send items to any slot that accepts them, special ones included.
                if (slot.container != tp.getPlayer().getInventory()) {
                    continue; // skip non-player slots
                }
            }

            // 3. Standard filtering (no rule system)
            if (!slot.mayPlace(remainder)) continue;

            // 4. Insert
            remainder = slot.safeInsert(remainder);
            if (remainder.isEmpty()) {
                return remainder;
            }
        }

        return remainder; // leftover goes back to the clicked slot
    }

    private static class Rule {
        final Class<? extends Slot> slotClass;

        Rule(Class<? extends Slot> slotClass) {
            this.slotClass = slotClass;
        }
    }
}
