// Stand-in for Refined Storage 2's IdentifierUtil; a small working replacement (ids and translation keys in the refinedstorage namespace).
package com.refinedmods.refinedstorage.common.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class IdentifierUtil {
    private static final String MOD_ID = "refinedstorage";

    private IdentifierUtil() {
    }

    public static ResourceLocation createIdentifier(final String value) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, value);
    }

    public static MutableComponent createTranslation(final String category, final String value) {
        return Component.translatable(category + "." + MOD_ID + "." + value);
    }
}
