// Stand-in for Minecraft's Font (the host); only what the mod calls. A fixed-advance font: every character is 6 px wide.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** The longest prefix of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }

    /** Draws nothing; returns the x after the text, like the host. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL
    }
}
