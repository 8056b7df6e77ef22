// Stand-in for Minecraft's WidgetSprites (the host); the four sprites of a widget and the pick between them.
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's WidgetSprites is a record, with accessors and value equality; this stub has neither.
 */
public final class WidgetSprites {
    private final ResourceLocation enabled;
    private final ResourceLocation disabled;
    private final ResourceLocation enabledFocused;
    private final ResourceLocation disabledFocused;

    public WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused,
                         ResourceLocation disabledFocused) {
        this.enabled = enabled;
        this.disabled = disabled;
        this.enabledFocused = enabledFocused;
        this.disabledFocused = disabledFocused;
    }

    public ResourceLocation get(boolean isEnabled, boolean isFocused) {
        if (isEnabled) {
            return isFocused ? enabledFocused : enabled;
        }
        return isFocused ? disabledFocused : disabled;
    }
}
