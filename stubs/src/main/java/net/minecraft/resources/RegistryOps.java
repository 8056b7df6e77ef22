// Stand-in for Minecraft's RegistryOps (the host): an ops that also carries the registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/**
 * Forwards every call to the delegate; the stored registries are never read.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    @Override
    public T fromValue(Object value) {
        return delegate.fromValue(value);
    }

    @Override
    public Object toValue(T input) {
        return delegate.toValue(input);
    }
}
