package com.brarenia.Utils;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class ModUtil {
    private ModUtil() {
    }

    public static final String OMNI_MOD_ID = "brarenia";

    /**
     * Builds ids in the brarenia namespace, e.g. "grid" becomes brarenia:grid.
     */
    public static ResourceLocation OmniIdentifier(String value) {
        return ResourceLocation.fromNamespaceAndPath(OMNI_MOD_ID, value);
    }

    public static MutableComponent PCGTranslation(String category, String value) {
        return Component.translatable(PCGTranslationKey(category, value));
    }

    public static String PCGTranslationKey(String category, String value) {
        // e.g. category "gui" and value "title" give "gui.brarenia.title".
        return String.format("%s.%s.%s", category, OMNI_MOD_ID, value);
    }
}
