/*
 * Client screen for the omni port menu, built on the filter screen but with the redstone-mode side
 * button removed and no upgrade area.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.refinedmods.refinedstorage.common.support.AbstractFilterScreen;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class OmniPortScreen extends AbstractFilterScreen<OmniPortContainerMenu> {
    public OmniPortScreen(OmniPortContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
    @Override
    protected void init() {
        super.init();
        // Runs after super.init(), which is where the parent adds its side buttons, so that the
        // redstone-mode button is dropped from what gets drawn.
        renderables.removeIf(r -> r instanceof RedstoneModeSideButtonWidget);
    }
    /**
     * Returning false tells the parent filter screen that this port shows no upgrade area.
     */
    protected boolean hasUpgrades() { return false; }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        super.renderTooltip(graphics, x, y);
    }
}
