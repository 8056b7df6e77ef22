/*
 * Presents the block entity's four upgrade counts as four container slots, each limited to one
 * upgrade item and at most three of it. Counts are always read from the integer array in the block
 * entity's OmniCommandData. Each method that changes a count writes that array first through
 * writeBE and then redraws the slot with a freshly built stack. The slot contents are therefore a
 * view rebuilt from the counts, not the stored items themselves.
 */
package com.brarenia.neoforge;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Synchronized upgrade slots for {@link InWorldBrareNia}.
 * Each slot id holds up to {@value CAP}; values are persisted to {@link OmniCommandData#getUpgrades()} of the BE.
 */
public final class UpgradeCountContainer extends SimpleContainer {
    private static final int SIZE = 4;
    private static final int CAP = 3;

    /**
     * Owner whose block entity holds the counts; it is looked up again on every access through
     * data().
     */
    private final InWorldBrareNia grid;

    public UpgradeCountContainer(InWorldBrareNia grid) {
        super(SIZE);
        this.grid = grid;
        // Fills the slots from the stored counts at construction, which needs the upgrade array to
        // have at least SIZE entries.
        resyncFromBE();
    }

    private OmniCommandData data() {
        return grid.getBlockEntity().getOmniData();
    }

    private int[] up() {
        return data().getUpgrades();
    }

    /**
     * Rebuilds the displayed stack for a slot from a count; a zero or negative count, or an index
     * outside 0 to 3, gives an empty stack.
     */
    private static ItemStack stackForIndex(int index, int count) {
        if (count <= 0) {
            return ItemStack.EMPTY;
        }
        return switch (index) {
            case 0 -> new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), count);
            case 1 -> new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), count);
            case 2 -> new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), count);
            case 3 -> new ItemStack(Items.INSTANCE.getOmniEnergy(), count);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * An empty stack passes for every index so that a slot can be cleared; a non-empty stack must
     * be the one item bound to that index, and any index past 3 rejects it.
     */
    private static boolean isValidForIndex(int index, ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        return switch (index) {
            case 0 -> stack.is(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade());
            case 1 -> stack.is(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade());
            case 2 -> stack.is(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade());
            case 3 -> stack.is(Items.INSTANCE.getOmniEnergy());
            default -> false;
        };
    }

    private static int cap(int count) {
        return Math.min(count, CAP);
    }

    /**
     * Changes one entry of the upgrade array, stores the array back, pushes the data to the
     * controller and marks the block entity dirty so the change is saved.
     */
    private void writeBE(int index, int count) {
        OmniCommandData omniData = data();
        int[] upgrades = omniData.getUpgrades();
        upgrades[index] = count;
        omniData.setUpgrades(upgrades);
        grid.getBlockEntity().updateOmniController(omniData);
        grid.getBlockEntity().setChanged();
    }

    public void resyncFromBE() {
        int[] upgrades = up();
        for (int i = 0; i < SIZE; i++) {
            // Uses super.setItem so that redrawing the slots does not write the counts back to the
            // block entity.
            super.setItem(i, stackForIndex(i, upgrades[i]));
        }
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        return CAP;
    }

    public int getMaxStackSize(ItemStack stack) {
        return CAP;
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        return isValidForIndex(index, stack);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        // A wrong item is ignored, leaving both the slot and the stored count unchanged.
        if (!isValidForIndex(index, stack)) {
            return;
        }
        // Example: placing five speed upgrades in slot 0 stores 3 and shows a stack of 3; the
        // other two are not kept here.
        int newCount = cap(stack.getCount());
        writeBE(index, newCount);
        super.setItem(index, stackForIndex(index, newCount));
    }

    public ItemStack removeItem(int index, int amount) {
        if (amount <= 0) {
            return ItemStack.EMPTY;
        }
        // The count comes from the block entity, not from the slot stack, so a slot that is out of
        // sync still removes the stored amount.
        int current = up()[index];
        // Example: asking for 5 with 2 stored takes 2, leaves 0 and returns a stack of two.
        int take = Math.min(amount, current);
        if (take <= 0) {
            return ItemStack.EMPTY;
        }
        int remain = current - take;
        writeBE(index, remain);
        super.setItem(index, stackForIndex(index, remain));
        return stackForIndex(index, take);
    }

    public ItemStack removeItemNoUpdate(int index) {
        // Empties the slot in one step and returns everything that was stored there.
        int current = up()[index];
        if (current <= 0) {
            return ItemStack.EMPTY;
        }
        writeBE(index, 0);
        super.setItem(index, ItemStack.EMPTY);
        return stackForIndex(index, current);
    }

    @Override
    public void clearContent() {
        // Each call pushes to the controller separately, so clearing triggers four updates.
        writeBE(0, 0);
        writeBE(1, 0);
        writeBE(2, 0);
        writeBE(3, 0);
        for (int i = 0; i < SIZE; i++) {
            super.setItem(i, ItemStack.EMPTY);
        }
        setChanged();
    }
}
