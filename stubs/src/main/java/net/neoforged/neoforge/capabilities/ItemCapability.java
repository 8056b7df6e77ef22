// Stand-in for NeoForge's ItemCapability: a capability id for item stacks, holding the providers
// registered per item in RegisterCapabilitiesEvent and answering lookups from them.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new ConcurrentHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    /** A capability asked without context (the context is always null). */
    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new ItemCapability<>(name, typeClass);
    }

    @Override
    public String toString() {
        return name.toString();
    }

    /** Asks the providers registered for the stack's item; the first non-null answer, or null. */
    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ICapabilityProvider<ItemStack, C, T>> list = providers.get(stack.getItem());
        if (list == null) {
            return null;
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : list) {
            T result = provider.getCapability(stack, context);
            if (result != null) {
                return typeClass.cast(result);
            }
        }
        return null;
    }

    void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new CopyOnWriteArrayList<>()).add(provider);
    }
}
