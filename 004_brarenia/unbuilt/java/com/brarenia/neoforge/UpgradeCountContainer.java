/*
 * Presents four upgrade counts held in a block entity's command data as a four-slot inventory. The
 * stored int array is the source of truth. Each mutating override first writes the new count there
 * through writeBE, then mirrors it into the slot with super.setItem. resyncFromBE rebuilds every
 * slot from the array. Slot stacks are always rebuilt from counts and never copied from incoming
 * stacks.
 */
package com.brarenia.neoforge;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class UpgradeCountContainer extends SimpleContainer {
    private static final int SIZE = 4;          // 0:speed, 1:stack, 2:range, 3:energy
    private static final int CAP  = 3;          // per-slot max

    private final InWorldBrareNia grid;

    public UpgradeCountContainer(InWorldBrareNia grid) {
        super(SIZE);
        this.grid = grid;
        resyncFromBE();
    }

    // ---------- BE helpers ----------
    private OmniCommandData data() {
        return grid.getBlockEntity().getOmniData();
    }

    private int[] up() {
        return data().getUpgrades();
    }

    /**
     * A count of zero or below, or an index outside 0 to 3, gives an empty stack.
     */
    private static ItemStack stackForIndex(int i, int n) {
        if (n <= 0) return ItemStack.EMPTY;
        return switch (i) {
            case 0 -> new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), n);
            case 1 -> new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), n);
            case 2 -> new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), n);
            case 3 -> new ItemStack(Items.INSTANCE.getOmniEnergy(), n);
            default -> ItemStack.EMPTY;
        };
    }

    private static boolean isValidForIndex(int i, ItemStack s) {
        // An empty stack passes for any index, so setItem can use it to clear a slot.
        if (s.isEmpty()) return true; // allow removal
        return switch (i) {
            case 0 -> s.is(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade());
            case 1 -> s.is(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade());
            case 2 -> s.is(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade());
            case 3 -> s.is(Items.INSTANCE.getOmniEnergy());
            default -> false;
        };
    }

    private static int cap(int n) { return Math.min(n, CAP); }

    // write to BE + push sync
    private void writeBE(int index, int count) {
        // Replaces one entry of the stored array, then pushes the data to the controller and marks
        // the block entity dirty so the change is saved.
        OmniCommandData d = data();
        int[] arr = d.getUpgrades();
        arr[index] = count;
        d.setUpgrades(arr);
        grid.getBlockEntity().updateOmniController(d);
        grid.getBlockEntity().setChanged();
    }

    public void resyncFromBE() {
        int[] arr = up();
        // super.setItem skips the override, which would otherwise write each count back to the
        // block entity.
        for (int i = 0; i < SIZE; i++) super.setItem(i, stackForIndex(i, arr[i]));
        setChanged();
    }

    @Override public int getMaxStackSize() { return CAP; }
    @Override public int getMaxStackSize(ItemStack stack) { return CAP; }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        return isValidForIndex(index, stack);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        if (!isValidForIndex(index, stack)) return;
        // Five speed upgrades placed in slot 0 store and show 3. An empty stack has count 0 and
        // clears the slot.
        int newCnt = cap(stack.getCount()); // 0 → clears; 1..3 → set
        writeBE(index, newCnt);
        super.setItem(index, stackForIndex(index, newCnt));
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        if (amount <= 0) return ItemStack.EMPTY;
        int cur = up()[index];
        // Asking for 2 of a stored 3 returns a new stack of 2 and leaves 1. Asking for 5 returns
        // all 3 and leaves 0.
        int take = Math.min(amount, cur);
        if (take <= 0) return ItemStack.EMPTY;
        int remain = cur - take;
        writeBE(index, remain);
        super.setItem(index, stackForIndex(index, remain));
        return stackForIndex(index, take);
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        int cur = up()[index];
        if (cur <= 0) return ItemStack.EMPTY;
        writeBE(index, 0);
        super.setItem(index, ItemStack.EMPTY);
        return stackForIndex(index, cur);
    }

    @Override
    public void clearContent() {
        // Each write pushes its own controller update. The slots are then emptied through
        // super.setItem, which makes no further writes.
        writeBE(0,0); writeBE(1,0); writeBE(2,0); writeBE(3,0);
        for (int i = 0; i < SIZE; i++) super.setItem(i, ItemStack.EMPTY);
        setChanged();
    }
}
