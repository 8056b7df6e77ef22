// Stand-in for Refined Storage 2's RegistryCallback; a small working replacement.
package com.refinedmods.refinedstorage.common.content;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public interface RegistryCallback<T> {
    <R extends T> Supplier<R> register(ResourceLocation id, Supplier<R> value);
}
