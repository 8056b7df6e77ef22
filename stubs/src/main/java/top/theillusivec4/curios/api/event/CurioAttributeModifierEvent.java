// Stand-in for Curios' CurioAttributeModifierEvent: asks listeners for the attribute modifiers a curio stack grants;
// it keeps what they add.
package top.theillusivec4.curios.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class CurioAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final Map<Holder<Attribute>, List<AttributeModifier>> modifiers = new LinkedHashMap<>();

    public CurioAttributeModifierEvent(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier) {
        return modifiers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
    }

    /** Host side: what the listeners added. */
    public Map<Holder<Attribute>, List<AttributeModifier>> getModifiers() {
        return modifiers;
    }
}
