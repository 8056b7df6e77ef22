/*
 * Integer editor built from a minus button, a plus button and a GolemNumberTextBox, wired to a
 * value through getter and setter callbacks. The buttons step the value by 1, or by 64 with shift
 * held, and never go below 0. Typed text is committed only when the widget loses focus and only
 * when the number is not negative. After every change the text is reloaded from the getter, so it
 * shows what the setter actually stored. Clicks, keys and typed characters are forwarded to the
 * three parts.
 */
package com.brarenia.RefinedGolem;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

public class IntControlWidget extends AbstractWidget {
    private final IntSupplier getter;
    private final IntConsumer setter;

    private final Button minusButton;
    private final Button plusButton;

    private final GolemNumberTextBox textBox;
    private final Font font;

    public IntControlWidget(Screen screen,
                            Font font,
                            int minusX,
                            int minusY,
                            int plusX,
                            int plusY,
                            int boxX,
                            int boxY,
                            int boxW,
                            int boxH,
                            IntSupplier getter,
                            IntConsumer setter,
                            Slot slot

    ) {
        // Bounds start at the left of the minus button or text box and span to the end of the
        // 16-pixel plus button, for example minusX 10 and plusX 60 give width 66; the height
        // follows the text box.
        super(Math.min(minusX, boxX), minusY, plusX - minusX + 16, boxH, Component.empty());

        this.getter = getter;
        this.setter = setter;
        this.font = font;

        int btnSize = 16;

        // minus button
        this.minusButton = Button.builder(Component.literal("-"),  b -> change(-getStep()))
                .bounds(minusX, minusY, btnSize, btnSize)
                .build();

        // plus button
        this.plusButton = Button.builder(Component.literal("+"),  b -> change(+getStep()))
                .bounds(plusX, plusY, btnSize, btnSize)
                .build();

        // textbox
        this.textBox = new GolemNumberTextBox((GolemScreen) screen, font, boxX, boxY, boxW, boxH, slot.index);


        // The text box starts out showing the current value from the getter.
        syncFromValue();
    }

    private int getStep() {
        return Screen.hasShiftDown() ? 64 : 1;
    }

    private void syncFromValue() {
        int value = getter.getAsInt();
        textBox.setNumber(value);
    }

    /**
     * Negative numbers from the box are not passed to the setter; either way the text is reset to
     * the getter's value, which drops a rejected entry.
     */
    private void commitText() {
        int val = textBox.getNumber();
        if (val >= 0) {
            setter.accept(val);
        }
        syncFromValue(); // normalizes text to number-only
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        minusButton.render(graphics, mouseX, mouseY, partialTick);
        plusButton.render(graphics, mouseX, mouseY, partialTick);
        textBox.renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The parts are tried in this order, and the first that handles the click stops the rest.
        if (minusButton.mouseClicked(mx, my, button)) return true;
        if (plusButton.mouseClicked(mx, my, button)) return true;
        if (textBox.mouseClicked(mx, my, button)) return true;
        return false;
    }


    /**
     * Example: the value is 10 and shift-minus is pressed, so 10 - 64 = -54, which is clamped to 0
     * before the setter runs.
     */
    private void change(int delta) {
        int current = getter.getAsInt();
        int next = current + delta;
        if (next < 0) next = 0;
        setter.accept(next);
        syncFromValue();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Pass keys to textbox
        if (textBox.keyPressed(key, scan, mods)) return true;
        return false;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (textBox.charTyped(c, mods)) return true;
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        // The old focus is read before super changes it, so only a true to false change commits
        // the text.
        boolean was = isFocused();
        super.setFocused(focused);
        textBox.setFocused(focused);

        // when losing focus -> commit final text
        if (was && !focused) {
            commitText();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {

    }

    /**
     * Lists the sub-widgets so a caller can reach the buttons and text box directly.
     */
    public List<AbstractWidget> children() {
        return List.of(minusButton, plusButton, textBox);
    }
}
