// Stand-in for Minecraft's ChatFormatting (the host): the formats the mod uses, with their colour values.
package net.minecraft;

import javax.annotation.Nullable;

/**
 * Lacks DARK_BLUE and the k to n and r formats of Minecraft's enum, so constant ordinals differ
 * from it.
 */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    ITALIC('o', null);

    private final char code;
    @Nullable
    private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
