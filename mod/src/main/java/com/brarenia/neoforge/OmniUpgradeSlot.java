/*
 * Upgrade slot for Refined Storage upgrades where the slot index fixes the one upgrade item it
 * accepts, and stacks are capped at 3. Every path that changes the contents, namely set, remove
 * and onTake, calls the optional onChange callback. set and remove first compare the item,
 * components and count, so writes that change nothing do not trigger it.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeItem;

import java.util.function.Consumer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class OmniUpgradeSlot extends Slot {
    private final Consumer<OmniUpgradeSlot> onChange;

    public OmniUpgradeSlot(Container container, int slot, int x, int y, Consumer<OmniUpgradeSlot> onChange) {
        super(container, slot, x, y);
        this.onChange = onChange;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Slot 0 takes only speed upgrades, 1 only stack, 2 only range, 3 only the OmniEnergy
        // item; any other index accepts nothing.
        if (!(stack.getItem() instanceof UpgradeItem upgrade)) return false;
        return switch (getContainerSlot()) {
            case 0 -> upgrade == com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade();
            case 1 -> upgrade == com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade();
            case 2 -> upgrade == com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade();
            case 3 -> upgrade == Items.INSTANCE.getOmniEnergy();
            default -> false;
        };
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 3;
    }

    @Override
    public int getMaxStackSize() {
        return 3;
    }

    @Override
    public void set(ItemStack stack) {
        ItemStack previous = this.getItem();
        // Skips both the write and the callback when the new stack matches the old one in item,
        // components and count.
        boolean sameType = ItemStack.isSameItemSameComponents(stack, previous);
        boolean sameCount = stack.getCount() == previous.getCount();
        if (sameType && sameCount) {
            return;
        }
        super.set(stack);
        if (onChange != null) {
            onChange.accept(this);
        }
    }

    @Override
    public ItemStack remove(int amount) {
        // The copy is taken before super.remove, since the removal can shrink the stack held in
        // the slot and would change the comparison below.
        ItemStack previous = this.getItem().copy();
        ItemStack removed = super.remove(amount);
        if (onChange != null) {
            ItemStack current = this.getItem();
            if (!ItemStack.isSameItemSameComponents(previous, current) || previous.getCount() != current.getCount()) {
                onChange.accept(this);
            }
        }
        return removed;
    }

    @Override
    public void onTake(net.minecraft.world.entity.player.Player player, ItemStack stack) {
        // The callback also fires when a player takes the stack, even if a preceding remove
        // already fired it.
        super.onTake(player, stack);
        if (onChange != null) {
            onChange.accept(this);
        }
    }

    @Override
    public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
        return true;
    }
}
