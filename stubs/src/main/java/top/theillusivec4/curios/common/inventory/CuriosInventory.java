// Stand-in for Curios' per-entity curio inventory: slot handlers by slot type, and a combined view of all slots.
// It puts the attribute modifiers that listeners grant a worn stack on the wearer while the stack is worn.
package top.theillusivec4.curios.common.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    private final IItemHandlerModifiable equipped = new Equipped();
    /** By combined slot: the stack whose modifiers are on the wearer, and those modifiers. */
    private final Map<Integer, ItemStack> appliedStacks = new HashMap<>();
    private final Map<Integer, Map<Holder<Attribute>, List<AttributeModifier>>> appliedModifiers = new HashMap<>();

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

    /**
     * Each tick of its wearer, on both sides: a slot whose stack changed swaps the old stack's modifiers for the new
     * one's, then every worn stack is ticked as a stack outside the inventory (slot -1).
     */
    public void tick(LivingEntity wearer) {
        for (int i = 0; i < equipped.getSlots(); i++) {
            ItemStack stack = equipped.getStackInSlot(i);
            if (!ItemStack.matches(stack, appliedStacks.getOrDefault(i, ItemStack.EMPTY))) {
                applyModifiers(wearer, i, stack);
            }
            if (!stack.isEmpty()) {
                stack.inventoryTick(wearer.level(), wearer, -1, false);
            }
        }
    }

    private void applyModifiers(LivingEntity wearer, int slot, ItemStack stack) {
        appliedModifiers.getOrDefault(slot, Map.of()).forEach((attribute, modifiers) -> {
            AttributeInstance instance = wearer.getAttribute(attribute);
            if (instance != null) {
                modifiers.forEach(modifier -> instance.removeModifier(modifier.id()));
            }
        });
        Map<Holder<Attribute>, List<AttributeModifier>> modifiers = stack.isEmpty() ? Map.of()
                : NeoForge.EVENT_BUS.post(new CurioAttributeModifierEvent(stack)).getModifiers();
        modifiers.forEach((attribute, added) -> {
            AttributeInstance instance = wearer.getAttribute(attribute);
            if (instance != null) {
                added.forEach(instance::addOrUpdateTransientModifier);
            }
        });
        appliedStacks.put(slot, stack.copy());
        appliedModifiers.put(slot, modifiers);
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
