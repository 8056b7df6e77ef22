// Stand-in for Minecraft's AbstractContainerMenu (the host); holds its slots, data and the carried
// stack, and does the plain click handling (pick up / place / swap, shift-click through
// quickMoveStack, hotbar swap, throw). Syncing to a client is not simulated.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /**
     * Never advanced here; the game increments it as it syncs the menu, so stale clicks from a
     * client can be spotted.
     */
    public int getStateId() {
        return stateId;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Would send changed slots and data to the viewing client; nothing is sent in the stand-in. */
    public void broadcastChanges() {
    }

    public void broadcastFullState() {
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** Gives the carried stack back to the player when the menu closes. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // The game does this only for a server player, and drops the whole stack when that
            // player is dead or disconnected; here the inventory is always tried first.
            if (!player.getInventory().add(carried)) {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> pickup(slotId, button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY, player);
            case QUICK_MOVE -> quickMove(slotId, player);
            case SWAP -> swap(slotId, button, player);
            case THROW -> throwFromSlot(slotId, button, player);
            case PICKUP_ALL -> pickupAll(slotId, button, player);
            // The game handles QUICK_CRAFT drags and creative CLONE clicks; here they do nothing.
            default -> {
            }
        }
    }

    private void pickup(int slotId, ClickAction action, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (action == ClickAction.PRIMARY) {
                    player.drop(carried, true);
                    carried = ItemStack.EMPTY;
                } else {
                    player.drop(carried.split(1), true);
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack slotStack = slot.getItem();
        if (!carried.isEmpty() && carried.getItem().overrideStackedOnOther(carried, slot, action, player)) {
            return;
        }
        if (!slotStack.isEmpty() && slotStack.getItem().overrideOtherStackedOnMe(slotStack, carried, slot, action, player, carriedAccess())) {
            return;
        }
        if (slotStack.isEmpty()) {
            if (!carried.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? carried.getCount() : 1;
                carried = slot.safeInsert(carried, amount);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                ItemStack taken = slot.remove(Math.min(amount, slotStack.getMaxStackSize()));
                // A slot emptied by the player is set to empty, so the slot hears of it.
                if (slot.getItem().isEmpty()) {
                    slot.set(ItemStack.EMPTY);
                }
                if (!taken.isEmpty()) {
                    slot.onTake(player, taken);
                }
                carried = taken;
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(slotStack, carried)) {
                    int amount = action == ClickAction.PRIMARY ? carried.getCount() : 1;
                    carried = slot.safeInsert(carried, amount);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = slotStack;
                    slot.set(carried);
                    slot.onTake(player, previous);
                    carried = previous;
                }
            } else if (ItemStack.isSameItemSameComponents(slotStack, carried)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                ItemStack taken = slot.remove(Math.min(room, slotStack.getCount()));
                if (!taken.isEmpty()) {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        slot.setChanged();
    }

    private SlotAccess carriedAccess() {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return carried;
            }

            @Override
            public boolean set(ItemStack stack) {
                carried = stack;
                return true;
            }
        };
    }

    private void quickMove(int slotId, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) {
            return;
        }
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
            moved = quickMoveStack(player, slotId);
        }
    }

    private void swap(int slotId, int inventorySlot, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        // The game accepts only buttons 0-8 and 40 (the offhand) for a swap; no such check is made
        // here.
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInventory = inventory.getItem(inventorySlot);
        ItemStack fromSlot = slot.getItem();
        if (fromInventory.isEmpty() && fromSlot.isEmpty()) {
            return;
        }
        if (fromInventory.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(inventorySlot, fromSlot);
                slot.set(ItemStack.EMPTY);
                slot.onTake(player, fromSlot);
            }
        } else if (fromSlot.isEmpty()) {
            // When the stack is larger than the slot allows, the game moves what fits and keeps
            // the rest; here, as in the full swap below, nothing moves.
            if (slot.mayPlace(fromInventory) && fromInventory.getCount() <= slot.getMaxStackSize(fromInventory)) {
                slot.set(fromInventory);
                inventory.setItem(inventorySlot, ItemStack.EMPTY);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)
                && fromInventory.getCount() <= slot.getMaxStackSize(fromInventory)) {
            slot.set(fromInventory);
            inventory.setItem(inventorySlot, fromSlot);
            slot.onTake(player, fromSlot);
        }
    }

    private void throwFromSlot(int slotId, int button, Player player) {
        if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return;
        }
        ItemStack taken = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        slot.onTake(player, taken);
        player.drop(taken, true);
    }

    private void pickupAll(int slotId, int button, Player player) {
        if (carried.isEmpty() || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot clicked = slots.get(slotId);
        if (clicked.hasItem() && clicked.mayPickup(player)) {
            return;
        }
        // The game makes two passes, taking full stacks only after partial ones; this single pass
        // takes stacks in slot order whether full or not.
        for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
            int index = button == 0 ? i : slots.size() - 1 - i;
            Slot slot = slots.get(index);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, carried)
                    && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)) {
                ItemStack taken = slot.remove(Math.min(stack.getCount(), carried.getMaxStackSize() - carried.getCount()));
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        }
    }

    /**
     * Moves the stack into slots startIndex..endIndex-1: first onto matching stacks, then into empty
     * slots. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.set(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
