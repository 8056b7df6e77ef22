package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.AbstractBaseScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Base of the Omni Grid screen: a Refined Storage screen whose background stretches. It is drawn
 * as a 19 px top strip, rows of 18 px drawn by renderStretchingBackground, and a bottom part of
 * bottomHeight px taken from the texture at getBottomV.
 */
public abstract class AbstractBrareNiaScreen<T extends AbstractBrareNiaContainerMenu> extends AbstractBaseScreen<T> {
    private static final int TOP_HEIGHT = 19;
    private static final int ROW_HEIGHT = 18;

    protected final int bottomHeight;

    protected AbstractBrareNiaScreen(T menu, Inventory playerInventory, Component title, int bottomHeight) {
        super(menu, playerInventory, title);
        this.bottomHeight = bottomHeight;
    }

    protected abstract void renderStretchingBackground(GuiGraphics graphics, int x, int y, int rows);

    protected abstract int getBottomHeight();

    protected abstract int getBottomV();

    /**
     * Top strip, then as many rows as fill the space between top and bottom (rounded up, at least
     * one), then the bottom part.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int rows = Math.max(1, (imageHeight - TOP_HEIGHT - getBottomHeight() + ROW_HEIGHT - 1) / ROW_HEIGHT);
        graphics.blit(getTexture(), leftPos, topPos, 0, 0, imageWidth, TOP_HEIGHT);
        renderStretchingBackground(graphics, leftPos, topPos + TOP_HEIGHT, rows);
        graphics.blit(getTexture(), leftPos, topPos + TOP_HEIGHT + rows * ROW_HEIGHT, 0, getBottomV(), imageWidth, getBottomHeight());
    }

    /**
     * Called every client tick while the screen is open. What the Omni Grid's rapid extraction did
     * cannot be recovered from the code (no implementation survives), so the base does nothing.
     */
    protected void rapidExtraction() {
    }
}
