package com.brarenia.Utils;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Vertical stress bar of the Omni Grid screen, beside the energy bar. It fills from the bottom by
 * the supplied fraction (0 to 1) and shows the supplied tooltip while hovered. The fill is green
 * up to 20% stress (no energy penalty), yellow below 60% and red from 60% on, the same bands as
 * the screen's penalty text.
 */
public class StressWidget extends AbstractWidget {
    private static final int BACKGROUND = 0xFF373737;
    private static final int GREEN = 0xFF55FF55;
    private static final int YELLOW = 0xFFFFFF55;
    private static final int RED = 0xFFFF5555;

    private final DoubleSupplier progress;
    private final Supplier<List<Component>> tooltip;

    public StressWidget(int x, int y, int width, int height, DoubleSupplier progress, Supplier<List<Component>> tooltip) {
        super(x, y, width, height, Component.empty());
        this.progress = progress;
        this.tooltip = tooltip;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double fraction = Math.max(0, Math.min(1, progress.getAsDouble()));
        int filled = (int) Math.round(height * fraction);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, BACKGROUND);
        int color = fraction <= 0.2 ? GREEN : (fraction < 0.6 ? YELLOW : RED);
        graphics.fill(getX(), getY() + height - filled, getX() + width, getY() + height, color);
        if (isMouseOver(mouseX, mouseY)) {
            graphics.renderComponentTooltip(Minecraft.getInstance().font, tooltip.get(), mouseX, mouseY);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}
