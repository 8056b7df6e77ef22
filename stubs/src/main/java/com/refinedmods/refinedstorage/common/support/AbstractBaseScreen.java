// Stand-in for Refined Storage 2's AbstractBaseScreen; a small working replacement (a container screen with side buttons; drawing does nothing).
package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyTypes;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.widget.AbstractSideButtonWidget;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;

import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.tooltip.HelpClientTooltipComponent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractBaseScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private static final int SIDE_BUTTON_GAP = 2;

    private static final int TITLE_MAX_WIDTH = 162;

    protected final TextMarquee titleMarquee;
    private final List<Rect2i> exclusionZones = new ArrayList<>();
    private int sideButtonY;

    protected AbstractBaseScreen(final T menu, final Inventory playerInventory, final Component title) {
        super(menu, playerInventory, title);
        this.titleMarquee = new TextMarquee(title, TITLE_MAX_WIDTH);
    }

    /** Screen areas other mods (recipe viewers) should keep clear of. */
    public List<Rect2i> getExclusionZones() {
        return exclusionZones;
    }

    protected void renderPlayerInventoryTitle(final GuiGraphics graphics) {
        graphics.drawString(font, playerInventoryTitle.getString(), inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /** Tooltip lines of a resource slot: the resource's name, or the slot's help text when empty. */
    protected List<ClientTooltipComponent> getResourceSlotTooltip(final ItemStack carried, final ResourceSlot slot) {
        final List<ClientTooltipComponent> lines = new ArrayList<>();
        if (slot.getResource() instanceof ItemResource itemResource) {
            lines.add(ClientTooltipComponent.create(itemResource.toItemStack().getHoverName().getVisualOrderText()));
        } else if (slot.getResource() != null) {
            lines.add(ClientTooltipComponent.create(
                slot.getResource().getResourceType().getTitle().getVisualOrderText()));
        } else {
            lines.add(HelpClientTooltipComponent.create(slot.getHelpText()));
        }
        return lines;
    }

    protected abstract ResourceLocation getTexture();

    @Override
    protected void init() {
        super.init();
        sideButtonY = getSideButtonY();
        if (menu instanceof AbstractBaseContainerMenu baseMenu) {
            final ClientProperty<RedstoneMode> redstoneMode = baseMenu.getClientProperty(PropertyTypes.REDSTONE_MODE);
            if (redstoneMode != null) {
                addSideButton(new RedstoneModeSideButtonWidget(redstoneMode));
            }
        }
    }

    protected int getSideButtonY() {
        return topPos + 6;
    }

    public void addSideButton(final AbstractSideButtonWidget button) {
        button.setX(leftPos - button.getWidth() - SIDE_BUTTON_GAP);
        button.setY(sideButtonY);
        sideButtonY += button.getHeight() + SIDE_BUTTON_GAP;
        addRenderableWidget(button);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        graphics.blit(getTexture(), leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderSlot(final GuiGraphics graphics, final Slot slot) {
        if (slot instanceof ResourceSlot resourceSlot) {
            ResourceSlotRendering.render(graphics, resourceSlot, 0, 0);
            return;
        }
        super.renderSlot(graphics, slot);
    }
}
