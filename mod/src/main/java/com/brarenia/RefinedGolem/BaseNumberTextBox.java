package com.brarenia.RefinedGolem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An EditBox that accepts only integer input (an optional leading minus sign
 * followed by digits).
 *
 * <p>Handles its own drawing — the vanilla editBox sprite is rendered at the
 * exact widget dimensions with no built-in padding, then the text and caret
 * are drawn on top at {@code x + width - 4} (right-aligned).
 */
public abstract class BaseNumberTextBox extends EditBox {

    /** The font used to measure and draw the text. */
    protected final Font font;

    public BaseNumberTextBox(Font font,  int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.font = font;
        // The filter rejects any edit whose result is not an optional minus followed by digits. An
        // empty field and a lone "-" still pass, so getNumber has to handle both.
        this.setFilter(s -> s.matches("-?\\d*"));
    }

    protected abstract boolean shouldRender();

    protected abstract void onCommit();

    // ── Value helpers ─────────────────────────────────────────────────────

    /**
     * Returns the current integer value, or -1 if the text is blank or
     * unparseable.
     */
    public int getNumber() {
        String text = this.getValue().trim();
        // Both of these pass the filter but are not numbers. They map to -1 here rather than
        // through the exception.
        if (text.isEmpty() || text.equals("-")) return -1;
        try {
            // Digit strings too large for an int, such as "99999999999", throw here and also give
            // -1. A typed -1 cannot be told apart from the blank state.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sets the displayed value.  Passing {@code -1} clears the field (sets
     * it to blank), which is the "no value" state.
     */
    public void setNumber(int number) {
        // -1 is the sentinel for blank, so the value -1 itself can never be displayed.
        if (number == -1) {
            this.setValue("");
        } else {
            this.setValue(String.valueOf(number));
        }
    }

    // ── Custom rendering ──────────────────────────────────────────────────

    /**
     * Draws the text box: a background sprite at the exact widget bounds
     * (when bordered), followed by the text and a focus caret anchored to
     * the right edge.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!shouldRender()) return;
        // 1. Draw the vanilla Slot/editBox Sprite
        // This sprite is anchored to the top-left (x, y) of this widget
        if (isBordered()) {
            ResourceLocation sprite = ResourceLocation.withDefaultNamespace("widget/text_field");
            graphics.blitSprite(sprite, this.getX(), this.getY(), this.getWidth(), this.getHeight());
        }

        // 2. Draw the text
        // We explicitly calculate the X so it ends exactly 4 pixels from the RIGHT edge
        String text = this.getValue();
        if (!text.isEmpty()) {
            int textWidth = this.font.width(text);
            int drawX = this.getX() + this.getWidth() - 4 - textWidth;
            // Treats the text as 8 pixels tall. For a height of 20 this gives drawY = y + 6.
            int drawY = this.getY() + (this.getHeight() - 8) / 2; // Centered vertically
            graphics.drawString(this.font, text, drawX, drawY, 0xFFFFFF, false);
        }

        // 3. Draw the focus caret
        if (this.isFocused()) {
            // The caret stays fixed at the right edge and does not follow the edit cursor
            // position.
            int caretX = this.getX() + this.getWidth() - 4; // Safely inside the box
            graphics.fill(RenderType.guiOverlay(), caretX, this.getY() + 2, caretX + 1, this.getY() + this.getHeight() - 2, 0xFFFFFFFF);
        }
    }

    /**
     * Overrides the parent focus logic to trigger a commit when losing focus.
     */
    @Override
    public void setFocused(boolean focused) {
        // Focus must be read before super changes it, or the transition is lost. The commit fires
        // only on a focused-to-unfocused change, never on a repeated setFocused(false).
        boolean wasFocused = this.isFocused();
        super.setFocused(focused);
        if (wasFocused && !focused) {
            onCommit();
        }
    }
}
