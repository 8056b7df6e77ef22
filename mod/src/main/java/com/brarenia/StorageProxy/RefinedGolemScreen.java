/*
 * Client screen for the golem menu. It draws the generic filter background, frames every slot
 * outside the player's inventory with a slot sprite, and shows a fixed explanation as the tooltip
 * over chip slots. The redstone-mode side button is removed from the drawn widgets when the screen
 * initialises.
 */
package com.brarenia.StorageProxy;

import com.brarenia.RefinedGolem.GolemChipSlot;
import com.brarenia.RefinedGolem.GolemContainerMenu;
import com.brarenia.Utils.ModUtil;
import com.refinedmods.refinedstorage.common.support.AbstractBaseScreen;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class RefinedGolemScreen extends AbstractBaseScreen<GolemContainerMenu> {

    public RefinedGolemScreen(GolemContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // remove redstone control button
        this.renderables.removeIf(r -> r instanceof RedstoneModeSideButtonWidget);
    }

    public static final ResourceLocation TEXTURE = ModUtil.OmniIdentifier("textures/gui/generic_filter.png");
    public static final ResourceLocation SLOT = ModUtil.OmniIdentifier("slot");


    @Override
    protected ResourceLocation getTexture() {
        return TEXTURE;
    }

    @Override
    protected void renderTooltip(final GuiGraphics graphics, final int x, final int y) {
        final int left = this.leftPos;
        final int top = this.topPos;
        // Over a chip slot, the tooltip is the title plus two fixed lines, and the base tooltip is
        // skipped entirely, including any item tooltip for a chip in that slot.
        if (hoveredSlot != null && hoveredSlot instanceof GolemChipSlot) {
            graphics.renderTooltip(font, List.of(title, Component.literal("Golem AI Chip Slot").withStyle(ChatFormatting.AQUA), Component.literal("The Refined Golem transfers resources between Golem Interfaces and destinations set by its AI Chips").withStyle(ChatFormatting.GREEN)), Optional.empty(), x, y);
            return;
        }
        super.renderTooltip(graphics, x, y);
    }

    @Override
    protected void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        super.renderSlot(guiGraphics,slot);

        // Slots belonging to the player's Inventory keep the background's own art. Every other
        // slot gets an 18-pixel sprite, offset one pixel up and left so it frames the 16-pixel
        // item area.
        if (!(slot.container instanceof Inventory))
            guiGraphics.blitSprite(SLOT, slot.x - 1, slot.y - 1, 18, 18);
    }
}
