// Stand-in for Refined Storage 2's PlatformRegistry; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Entries registered by id, answered in registration order. */
public class PlatformRegistry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public void register(final ResourceLocation id, final T value) {
        entries.put(id, value);
    }

    public List<T> getAll() {
        return new ArrayList<>(entries.values());
    }
}
