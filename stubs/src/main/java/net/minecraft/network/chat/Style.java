// Stand-in for Minecraft's Style (the host): colour and italic flag of a component; only what is called.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import javax.annotation.Nullable;

public record Style(@Nullable ChatFormatting color, @Nullable Boolean italic) {
    public static final Style EMPTY = new Style(null, null);

    @Nullable
    public ChatFormatting getColor() {
        return color;
    }


    public Style withItalic(@Nullable Boolean value) {
        return new Style(color, value);
    }

    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? new Style(format, italic) : format == ChatFormatting.ITALIC ? withItalic(true) : this;
    }
}
