// Stand-in for Minecraft's InventoryMenu (the host); the player's own menu: crafting result (0),
// 2x2 crafting grid (1-4), armor (5-8), main inventory (9-35), hotbar (36-44) and offhand (45).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
        // A plain Slot here, so items may be put in; Minecraft uses a ResultSlot that only takes
        // them out.
        addSlot(new Slot(new ResultContainer(), 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(craftSlots, i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Shift-click: main inventory and hotbar trade places; everything else goes to them. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // Main inventory and hotbar only trade places here; Minecraft first sends armor or offhand
        // equipment to its empty slot.
        if (index >= 9 && index < 36) {
            moved = moveItemStackTo(stack, 36, 45, false);
        } else if (index >= 36 && index < 45) {
            moved = moveItemStackTo(stack, 9, 36, false);
        } else {
            moved = moveItemStackTo(stack, 9, 45, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }
}
