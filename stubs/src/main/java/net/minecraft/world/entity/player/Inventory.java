// Stand-in for Minecraft's player Inventory (the host); 36 main slots (0-8 the hotbar), 4 armor slots
// and the offhand, as one 41-slot container.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int INVENTORY_SIZE = 36;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the stack to matching stacks, then to free slots; true if all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // The game tries the selected hotbar slot and then the offhand first; this merges into
        // main slots in index order and never into the offhand.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), Math.min(existing.getMaxStackSize(), getMaxStackSize()) - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) {
                return false;
            }
            int moved = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize()));
            items.set(free, stack.split(moved));
        }
        return true;
    }

    /** Puts the stack into the inventory; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    private NonNullList<ItemStack> compartmentOf(int[] index) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (index[0] < compartment.size()) {
                return compartment;
            }
            index[0] -= compartment.size();
        }
        return null;
    }

    /** Each tick the game ticks every stack held, with its slot index in this container (40 the offhand). */
    public void tick() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                // The game passes each stack's index within its own list, so armor gets 0-3 and
                // the offhand 0; here the container index is passed.
                stack.inventoryTick(player.level(), player, i, i == selected);
            }
        }
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (ItemStack stack : compartment) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        int[] i = {index};
        NonNullList<ItemStack> compartment = index < 0 ? null : compartmentOf(i);
        return compartment == null ? ItemStack.EMPTY : compartment.get(i[0]);
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        int[] i = {index};
        NonNullList<ItemStack> compartment = index < 0 ? null : compartmentOf(i);
        if (compartment == null || compartment.get(i[0]).isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = compartment.get(i[0]).split(amount);
        if (compartment.get(i[0]).isEmpty()) {
            compartment.set(i[0], ItemStack.EMPTY);
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        int[] i = {index};
        NonNullList<ItemStack> compartment = index < 0 ? null : compartmentOf(i);
        if (compartment == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = compartment.get(i[0]);
        compartment.set(i[0], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        int[] i = {index};
        NonNullList<ItemStack> compartment = index < 0 ? null : compartmentOf(i);
        if (compartment != null) {
            compartment.set(i[0], stack);
        }
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // The given player is ignored; the game instead checks that this inventory's player is not
        // removed and that the given one is within 8 blocks.
        return this.player.isAlive();
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> compartment : compartments) {
            compartment.clear();
        }
    }
}
