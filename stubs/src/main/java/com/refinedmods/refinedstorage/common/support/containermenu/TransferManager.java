// Part of the Refined Storage 2 stand-in: shift-click transfers of a menu (between containers, or from the inventory into filters).
package com.refinedmods.refinedstorage.common.support.containermenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class TransferManager {
    private final AbstractContainerMenu menu;
    private final List<Transfer> transfers = new ArrayList<>();

    public TransferManager(final AbstractContainerMenu menu) {
        this.menu = menu;
    }

    public void addBiTransfer(final Container a, final Container b) {
        transfers.add(new Transfer(a, b, false));
        transfers.add(new Transfer(b, a, false));
    }

    public void addFilterTransfer(final Container from) {
        transfers.add(new Transfer(from, null, true));
    }

    public ItemStack transfer(final int index) {
        if (index < 0 || index >= menu.slots.size()) {
            return ItemStack.EMPTY;
        }
        final Slot slot = menu.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        for (final Transfer transfer : transfers) {
            if (transfer.from != slot.container) {
                continue;
            }
            if (transfer.toFilter) {
                fillFilter(slot.getItem());
                return ItemStack.EMPTY;
            }
            moveInto(slot, transfer.to);
            return ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    private void fillFilter(final ItemStack stack) {
        for (final Slot slot : menu.slots) {
            if (slot instanceof ResourceSlot resourceSlot && resourceSlot.isFilter()) {
                if (resourceSlot.contains(stack)) {
                    return;
                }
            }
        }
        for (final Slot slot : menu.slots) {
            if (slot instanceof ResourceSlot resourceSlot && resourceSlot.isFilter() && resourceSlot.isEmpty()) {
                resourceSlot.change(stack, false);
                return;
            }
        }
    }

    private void moveInto(final Slot source, final Container destination) {
        ItemStack remainder = source.getItem().copy();
        for (final Slot target : menu.slots) {
            if (remainder.isEmpty()) {
                break;
            }
            if (target.container != destination || !target.mayPlace(remainder)) {
                continue;
            }
            remainder = target.safeInsert(remainder);
        }
        source.set(remainder);
        source.setChanged();
    }

    private record Transfer(Container from, Container to, boolean toFilter) {
    }
}
