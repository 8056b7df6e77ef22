// Stand-in for Curios' slot handler of one slot type: a fixed number of item slots.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Holds a fixed number of slots for one curio slot type, all empty at first. They are exposed
 * through a nested handler that puts one item of an inserted stack only into an empty slot, and
 * extraction empties a slot whole, whatever positive amount is asked.
 */
public class CurioStacksHandler implements ICurioStacksHandler {
    private final Stacks stacks;

    public CurioStacksHandler(int slots) {
        this.stacks = new Stacks(slots);
    }

    @Override
    public IItemHandlerModifiable getStacks() {
        return stacks;
    }

    @Override
    public int getSlots() {
        return stacks.getSlots();
    }

    private static final class Stacks implements IItemHandlerModifiable {
        private final List<ItemStack> items = new ArrayList<>();

        Stacks(int slots) {
            for (int i = 0; i < slots; i++) {
                items.add(ItemStack.EMPTY);
            }
        }

        @Override
        public int getSlots() {
            return items.size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.get(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            items.set(slot, stack);
        }

        /** A curio slot holds one item. */
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || !items.get(slot).isEmpty()) {
                return stack;
            }
            if (!simulate) {
                items.set(slot, stack.copyWithCount(1));
            }
            return stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack current = items.get(slot);
            if (amount <= 0 || current.isEmpty()) {
                return ItemStack.EMPTY;
            }
            if (!simulate) {
                items.set(slot, ItemStack.EMPTY);
            }
            return current;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }
    }
}
