// Part of the Refined Storage 2 stand-in: a screen title that would scroll when too wide (drawing does nothing).
package com.refinedmods.refinedstorage.common.support;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TextMarquee {
    private final Component text;
    private final int maxWidth;

    public TextMarquee(final Component text, final int maxWidth) {
        this.text = text;
        this.maxWidth = maxWidth;
    }

    public int getEffectiveWidth(final Font font) {
        return Math.min(maxWidth, font.width(text.getString()));
    }

    public void render(final GuiGraphics graphics, final int x, final int y, final Font font, final boolean hovering) {
        graphics.drawString(font, font.plainSubstrByWidth(text.getString(), maxWidth), x, y, 0x404040, false);
    }
}
