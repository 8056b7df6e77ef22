// Stand-in for Refined Storage 2's PropertyType; a small working replacement (a menu property key with int conversion).
package com.refinedmods.refinedstorage.common.support.containermenu;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.resources.ResourceLocation;

public record PropertyType<T>(ResourceLocation id, ToIntFunction<T> serializer, IntFunction<T> deserializer) {
}
