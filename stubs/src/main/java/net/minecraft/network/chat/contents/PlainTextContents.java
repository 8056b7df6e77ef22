// Stand-in for Minecraft's PlainTextContents (the host): literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");
}
