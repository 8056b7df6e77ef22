// Stand-in for Curios' per-entity curio inventory: slot handlers by slot type, and a combined view of all slots.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    private final IItemHandlerModifiable equipped = new Equipped();

    /** Mutable: adding a handler gives the entity slots of that type. */
    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    @Override
    public IItemHandlerModifiable getEquippedCurios() {
        return equipped;
    }

    @Override
    public int getSlots() {
        return equipped.getSlots();
    }

    /** Each tick of its wearer, on both sides, every worn stack is ticked as a stack outside the inventory (slot -1). */
    public void tick(LivingEntity wearer) {
        for (int i = 0; i < equipped.getSlots(); i++) {
            ItemStack stack = equipped.getStackInSlot(i);
            if (!stack.isEmpty()) {
                stack.inventoryTick(wearer.level(), wearer, -1, false);
            }
        }
    }

    /** Every slot of every handler, in the map's order, as one handler that writes through. */
    private final class Equipped implements IItemHandlerModifiable {
        private record Ref(IItemHandlerModifiable handler, int slot) {
        }

        private Ref ref(int slot) {
            int index = slot;
            for (ICurioStacksHandler handler : curios.values()) {
                IItemHandlerModifiable stacks = handler.getStacks();
                if (index < stacks.getSlots()) {
                    return new Ref(stacks, index);
                }
                index -= stacks.getSlots();
            }
            throw new IndexOutOfBoundsException("Curio slot " + slot + " out of " + getSlots());
        }

        @Override
        public int getSlots() {
            int total = 0;
            for (ICurioStacksHandler handler : curios.values()) {
                total += handler.getStacks().getSlots();
            }
            return total;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            Ref r = ref(slot);
            return r.handler.getStackInSlot(r.slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            Ref r = ref(slot);
            r.handler.setStackInSlot(r.slot, stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            Ref r = ref(slot);
            return r.handler.insertItem(r.slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            Ref r = ref(slot);
            return r.handler.extractItem(r.slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            Ref r = ref(slot);
            return r.handler.getSlotLimit(r.slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            Ref r = ref(slot);
            return r.handler.isItemValid(r.slot, stack);
        }
    }
}
