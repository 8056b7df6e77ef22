/*
 * Collects the mod's display text as constants: a raw translation key for the mod, a ModUtil-built
 * key for opening the grid, and prebuilt translatable components for the grid items.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.ModUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ContentNames {
    public static final String MOD_TRANSLATION_KEY = "mod.brarenia";

    /**
     * Built once and shared by every caller, so appending to or restyling this MutableComponent
     * would change it everywhere.
     */
    public static final MutableComponent MOD = Component.translatable(MOD_TRANSLATION_KEY);

    public static final String OPEN_omni_grid_TRANSLATION_KEY = ModUtil.PCGTranslationKey("key", "open_omni_grid");

    public static final MutableComponent omni_grid =  ModUtil.PCGTranslation("item", "omni_grid");
    public static final MutableComponent CREATIVE_omni_grid =  ModUtil.PCGTranslation("item", "creative_omni_grid");

    private ContentNames() {
        // Prevent instantiation
    }
}
