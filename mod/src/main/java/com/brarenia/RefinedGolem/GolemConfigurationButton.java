package com.brarenia.RefinedGolem;

import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.common.Platform;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A plus or minus button under a golem chip slot. A click changes how many times the chip in the
 * slot should run (its OmniMode value) by 1, or by 64 while Shift or Ctrl is held, never below 1,
 * and sends the new count to the server with a TwoIntPacket, as the chip's number box does. It is
 * shown and clickable only while the slot holds a golem chip.
 */
public class GolemConfigurationButton extends AbstractWidget {
    private final GolemChipSlot slot;
    private final boolean increase;
    @Nullable
    private ResourceLocation sprite;

    /**
     * The last argument's role cannot be recovered from the code (every caller passes false), so
     * it is accepted and not used.
     */
    public GolemConfigurationButton(int x, int y, int width, int height, Component message,
                                    GolemChipSlot slot, boolean increase, boolean unknownFlag) {
        super(x, y, width, height, message);
        this.slot = slot;
        this.increase = increase;
    }

    public void setSprite(ResourceLocation sprite) {
        this.sprite = sprite;
    }

    private boolean hasChip() {
        return slot.getItem().getItem() instanceof GolemChipItem;
    }

    /**
     * True while the button is shown and the point lies inside it.
     */
    public boolean isHoveredAt(int mouseX, int mouseY) {
        return hasChip()
                && mouseX >= getX() && mouseX < getX() + width
                && mouseY >= getY() && mouseY < getY() + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !hasChip() || !isHoveredAt((int) mouseX, (int) mouseY)) {
            return false;
        }
        ItemStack chip = slot.getItem();
        Integer current = chip.get(DataComponents.INSTANCE.getOmniMode());
        int runs = current == null ? 1 : current;
        int step = Screen.hasShiftDown() || Screen.hasControlDown() ? 64 : 1;
        int next = Math.max(1, increase ? runs + step : runs - step);
        if (next != runs) {
            Platform.INSTANCE.sendPacketToServer(new TwoIntPacket(slot.index, next));
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (sprite != null && hasChip()) {
            guiGraphics.blitSprite(sprite, getX(), getY(), width, height);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}
