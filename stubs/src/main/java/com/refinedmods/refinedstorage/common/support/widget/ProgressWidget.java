// Stand-in for Refined Storage 2's ProgressWidget; a small working replacement (a progress bar; drawing does nothing).
package com.refinedmods.refinedstorage.common.support.widget;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class ProgressWidget extends AbstractWidget {
    private final DoubleSupplier progressSupplier;
    /**
     * This stub keeps the tooltip supplier but never reads it, so hovering shows no tooltip,
     * whereas Refined Storage's widget uses it to show the progress tooltip on hover.
     */
    @SuppressWarnings("unused")
    private final Supplier<List<Component>> tooltipSupplier;

    public ProgressWidget(final int x, final int y, final int width, final int height,
                          final DoubleSupplier progressSupplier,
                          final Supplier<List<Component>> tooltipSupplier) {
        super(x, y, width, height, Component.empty());
        this.progressSupplier = progressSupplier;
        this.tooltipSupplier = tooltipSupplier;
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY,
                                final float partialTick) {
        final int filled = (int) (height * Math.max(0, Math.min(1, progressSupplier.getAsDouble())));
        graphics.fill(getX(), getY() + height - filled, getX() + width, getY() + height, 0xFFFF0000);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
    }
}
