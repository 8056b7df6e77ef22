// Stand-in for Minecraft's FormattedCharSequence (the host): styled text prepared for drawing (drawing does nothing).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The plain text. */
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
