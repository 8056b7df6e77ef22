/*
 * Numeric text field for BrareNiaScreen that accepts only an optional leading minus and digits,
 * and uses -1 as its blank value in both getNumber and setNumber. It is drawn, and shows a
 * tooltip, only on the screen's transfer panel at tab page 0. When a command is selected, it
 * appears only for action 9, or for action 8 with target config 5. Its rendering draws the text
 * right-aligned with a fixed caret at the right edge, and losing focus asks the screen to update
 * its command slot.
 */
package com.brarenia.neoforge;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class NumberTextBox extends EditBox {
    BrareNiaScreen screen;
    private boolean rightAligned = true;
    private Font font;

    public NumberTextBox(BrareNiaScreen screen, Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.font = font;
        this.screen = screen;
        // The pattern also accepts the empty string and a lone minus, so the box can be cleared or
        // a negative number started.
        this.setFilter(s -> s.matches("-?\\d*"));
    }

    public int getNumber() {
        String text = this.getValue().trim();
        // Blank, a lone minus and values beyond int range (for example 99999999999, which parseInt
        // rejects) all read as -1, the same as a typed -1.
        if (text.isEmpty() || text.equals("-")) return -1;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setNumber(int number) {
        if (number == -1) {
            this.setValue("");
        } else {
            this.setValue(String.valueOf(number));
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {

        if (!screen.isTransferPanel() || screen.getMenu().tabPage != 0)
            return;
        if (screen.getCommand() != null && screen.isTransferPanel()) {
            Set<Integer> valid = Set.of(8,9);
            if (!valid.contains(screen.getCommand().getAction()))
                return;
            if (screen.getCommand().getAction() == 8 && screen.getCommand().getTargetConfig() != 5)
                return;
        }
        if (this.isBordered()) {
            ResourceLocation sprite = ResourceLocation.withDefaultNamespace("widget/text_field");
            graphics.blitSprite(sprite, getX(), getY(), getWidth(), getHeight());
        }


        String text = this.getValue();
        if (!text.isEmpty()) {
            int textWidth = font.width(text);
            // Right-aligned with a 4 pixel margin: in a box 40 wide, text 12 pixels wide starts 24
            // pixels right of the box's left edge.
            int x = getX() + getWidth() - 4 - textWidth;
            // Centres an 8 pixel line: a height of 20 gives a top offset of 6.
            int y = getY() + (getHeight() - 8) / 2;
            graphics.drawString(font, text, x, y, 0xFFFFFF, false);
        }

        if (this.isFocused()) {
            // The caret stays at the right edge whatever the cursor position within the text.
            int caretX = getX() + getWidth() - 4;
            graphics.fill(RenderType.guiOverlay(), caretX, getY() + 2, caretX + 1, getY() + getHeight() - 2, 0xFFFFFFFF);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        boolean wasFocused = isFocused();
        super.setFocused(focused);

        // Only the focused-to-unfocused transition triggers the update, so the screen is told once
        // each time the box loses focus.
        if (wasFocused && !focused && screen != null) {
            screen.updateCommandSlot();
        }
    }

    @Nullable
    @Override
    public Tooltip getTooltip() {
        // These checks match renderWidget's, so a box that is not drawn never shows a tooltip.
        if (!screen.isTransferPanel() || screen.getMenu().tabPage != 0)
            return null;
        if (screen.getCommand() != null) {
            if (screen.getCommand().getAction() == 9) {
                return Tooltip.create(Component.literal("Regulate Target")
                        .append(Component.literal("\nSet number or scroll to change").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("\nShift: ×10").withStyle(ChatFormatting.DARK_GRAY))
                );
            } else if (screen.getCommand().getAction() == 8) {
                if (screen.getCommand().getTargetConfig() == 5) {
                    return Tooltip.create(Component.literal("Stop autocrafting once this many of the item are in storage. Leave blank to ignore")
                            .append(Component.literal("\nSet number or scroll to change").withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nShift: ×10").withStyle(ChatFormatting.DARK_GRAY))
                    );
                }
            }
        }
        return null;
    }
}
