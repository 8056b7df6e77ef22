/*
 * An edit box that accepts only an optional minus sign followed by digits and converts its text to
 * an int, with -1 standing for empty or unparsable text. It draws its value right-aligned. It is
 * drawn only while the owning BrareNiaScreen shows its transfer panel and, when a command is
 * present, only for action 9. Losing focus asks the screen to update its command slot.
 */
package com.brarenia.neoforge;

import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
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
        // The pattern accepts empty text and a lone "-" so that partial input can be typed;
        // getNumber maps both to -1.
        this.setFilter(s -> s.matches("-?\\d*")); // 支持负数
    }

    public int getNumber() {
        String text = getValue().trim();
        if (text.isEmpty() || text.equals("-"))
            return -1; // 空或单独的负号返回 -1
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Values outside int range fail here, so "9999999999" reads as -1. A typed "-1" cannot
            // be told apart from an empty box.
            return -1; // 无效数字返回 -1
        }
    }

    /**
     * Set the number displayed in the text box.
     * 
     * @param number the number to display; use -1 to display empty
     */
    public void setNumber(int number) {
        if (number == -1) {
            setValue("");
        } else {
            setValue(String.valueOf(number));
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Render only if in transfer panel
        if (!screen.isTransferPanel())
            return;
        if (screen.getCommand() != null) {
            Set<Integer> valid = Set.of(9);
            if (!valid.contains(screen.getCommand().getAction()))
                return;
        }

        // Render background if enabled
        if (isBordered()) {
            ResourceLocation sprite = ResourceLocation.withDefaultNamespace("widget/text_field");
            graphics.blitSprite(sprite, getX(), getY(), getWidth(), getHeight());
        }

        // Render right-aligned text
        String text = getValue();
        if (!text.isEmpty()) {
            int textWidth = font.width(text);
            // The text's right edge sits 4 pixels inside the box. In a 60-wide box at x 10, a
            // 20-pixel string starts at 10+60-4-20 = 46. The y value centres an 8-pixel band, so a
            // height of 20 gives an offset of 6.
            int x = getX() + getWidth() - 4 - textWidth;
            int y = getY() + (getHeight() - 8) / 2;
            graphics.drawString(font, text, x, y, 0xFFFFFF, false);
        }

        // Render cursor if focused
        if (isFocused()) {
            // The caret is always drawn at the right edge, not at the cursor position, and spans
            // the box height minus 2 pixels at top and bottom.
            int caretX = getX() + getWidth() - 4;
            graphics.fill(RenderType.guiOverlay(), caretX, getY() + 2, caretX + 1, getY() + getHeight() - 2, 0xFFFFFFFF);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        boolean wasFocused = isFocused();
        super.setFocused(focused);
        // Only the change from focused to unfocused triggers the update, so repeated unfocus calls
        // do not refresh the slot again.
        if (wasFocused && !focused && screen != null) {
            screen.updateCommandSlot();
        }
    }

}
