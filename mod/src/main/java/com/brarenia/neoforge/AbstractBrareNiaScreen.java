package com.brarenia.neoforge;

import com.brarenia.Utils.QuantityIndicator;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.AbstractBaseScreen;
import com.refinedmods.refinedstorage.common.support.packet.c2s.C2SPackets;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Base of the Omni Grid screen: a Refined Storage screen whose background stretches. It is drawn
 * as a 19 px top strip, rows of 18 px drawn by renderStretchingBackground, and a bottom part of
 * bottomHeight px taken from the texture at getBottomV. The rows show the menu's grid view, 9 resources a
 * row with their amounts, scrolled by the mouse wheel; a click there extracts or inserts.
 */
public abstract class AbstractBrareNiaScreen<T extends AbstractBrareNiaContainerMenu> extends AbstractBaseScreen<T> {
    private static final int TOP_HEIGHT = 19;
    private static final int ROW_HEIGHT = 18;
    private static final int COLUMNS = 9;

    protected final int bottomHeight;
    private int scrollRow;

    protected AbstractBrareNiaScreen(T menu, Inventory playerInventory, Component title, int bottomHeight) {
        super(menu, playerInventory, title);
        this.bottomHeight = bottomHeight;
    }

    protected abstract void renderStretchingBackground(GuiGraphics graphics, int x, int y, int rows);

    protected abstract int getBottomHeight();

    protected abstract int getBottomV();

    /** As many rows as fill the space between top and bottom (rounded up, at least one). */
    private int getRows() {
        return Math.max(1, (imageHeight - TOP_HEIGHT - getBottomHeight() + ROW_HEIGHT - 1) / ROW_HEIGHT);
    }

    /**
     * Top strip, then the rows with the visible part of the grid view, then the bottom part. Each
     * resource is drawn by Refined Storage, its amount over its lower right corner, then the Notifier's
     * highlight if a command changed it.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int rows = getRows();
        graphics.blit(getTexture(), leftPos, topPos, 0, 0, imageWidth, TOP_HEIGHT);
        renderStretchingBackground(graphics, leftPos, topPos + TOP_HEIGHT, rows);
        graphics.blit(getTexture(), leftPos, topPos + TOP_HEIGHT + rows * ROW_HEIGHT, 0, getBottomV(), imageWidth, getBottomHeight());
        List<GridResource> view = menu.getRepository().getViewList();
        for (int i = 0; i < rows * COLUMNS && scrollRow * COLUMNS + i < view.size(); i++) {
            GridResource resource = view.get(scrollRow * COLUMNS + i);
            PlatformResourceKey key = resource.getResourceForRecipeMods();
            int x = leftPos + 8 + i % COLUMNS * 18;
            int y = topPos + TOP_HEIGHT + 1 + i / COLUMNS * ROW_HEIGHT;
            RefinedStorageClientApi.INSTANCE.getResourceRendering(key.getClass()).render(key, graphics, x, y);
            String amount = QuantityIndicator.formatQuantity(menu.getRepository().getAmount(key));
            graphics.drawString(font, amount, x + 17 - font.width(amount), y + 9, 0xFFFFFF, true);
            OmniModificationOverlayHelper.renderIfModified(menu, graphics, x, y, resource);
        }
    }

    /** The index in the grid view of the cell under the mouse, or -1 when the mouse is not over the rows. */
    private int getViewIndex(double mouseX, double mouseY) {
        int column = (int) Math.floor((mouseX - leftPos - 7) / 18);
        int row = (int) Math.floor((mouseY - topPos - TOP_HEIGHT) / ROW_HEIGHT);
        return column >= 0 && column < COLUMNS && row >= 0 && row < getRows() ? (scrollRow + row) * COLUMNS + column : -1;
    }

    /**
     * Over the rows, a left or right click with a carried stack stores it; without one it extracts
     * the clicked resource: left a whole stack, right half, to the cursor or, with shift, into the
     * inventory. The server does it through the menu.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int index = getViewIndex(mouseX, mouseY);
        if (index < 0 || button > 1) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        List<GridResource> view = menu.getRepository().getViewList();
        if (!menu.getCarried().isEmpty()) {
            C2SPackets.sendGridInsert(GridInsertMode.ENTIRE_RESOURCE, false);
        } else if (index < view.size()) {
            C2SPackets.sendGridExtract(view.get(index).getResourceForRecipeMods(),
                    button == 1 ? GridExtractMode.HALF_RESOURCE : GridExtractMode.ENTIRE_RESOURCE, !hasShiftDown());
        }
        return true;
    }

    /** Over the rows, the wheel scrolls them a row a notch, up to the last row of the view. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (getViewIndex(mouseX, mouseY) < 0) {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        int lastRow = Math.max(0, (menu.getRepository().getViewList().size() + COLUMNS - 1) / COLUMNS - getRows());
        scrollRow = Math.clamp(scrollRow - (long) Math.signum(deltaY), 0, lastRow);
        return true;
    }

    /**
     * Called every client tick while the screen is open. What the Omni Grid's rapid extraction did
     * cannot be recovered from the code (no implementation survives), so the base does nothing.
     */
    protected void rapidExtraction() {
    }
}
