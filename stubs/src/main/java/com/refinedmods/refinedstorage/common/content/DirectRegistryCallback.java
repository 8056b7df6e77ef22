// Stand-in for Refined Storage 2's DirectRegistryCallback; a small working replacement (registers straight into a registry).
package com.refinedmods.refinedstorage.common.content;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class DirectRegistryCallback<T> implements RegistryCallback<T> {
    private final Registry<T> registry;

    public DirectRegistryCallback(final Registry<T> registry) {
        this.registry = registry;
    }

    @Override
    public <R extends T> Supplier<R> register(final ResourceLocation id, final Supplier<R> value) {
        final R registered = Registry.register(registry, id, value.get());
        return () -> registered;
    }
}
