/*
 * Filter screen for ResourceChestContainerMenu without upgrade slots or the redstone mode side
 * button.
 */
package com.brarenia.StorageProxy;

import com.refinedmods.refinedstorage.common.support.AbstractFilterScreen;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ResourceChestScreen extends AbstractFilterScreen<ResourceChestContainerMenu> {
    public ResourceChestScreen(ResourceChestContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // super.init adds the side buttons, so the redstone widget can only be dropped from
        // renderables after it; removing it stops it being drawn.
        renderables.removeIf(r -> r instanceof RedstoneModeSideButtonWidget);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        int x2 = x - this.leftPos;
        int y2 = y - this.topPos;
        super.renderTooltip(graphics, x, y);
    }

    @Override
    protected boolean hasUpgrades() {
        // False tells the parent screen there are no upgrades to show.
        return false;
    }
}
