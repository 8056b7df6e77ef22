// Stand-in for NeoForge's RegisterEvent (mod bus): posted once per registry; listeners add entries to it.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** Runs consumer only when this event is for the given registry; its helper adds entries to it. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!registryKey.equals(key)) {
            return;
        }
        Registry<T> target = (Registry<T>) registry;
        consumer.accept((id, value) -> target.register(ResourceKey.create(key, id), value));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        /** Adds the entry and returns its holder. */
        Holder.Reference<T> register(ResourceLocation id, T value);
    }
}
