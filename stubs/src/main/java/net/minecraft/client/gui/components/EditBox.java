// Stand-in for Minecraft's EditBox (the host); only what the mod calls. Keeps its text; typing appends, backspace deletes.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private Predicate<String> filter = s -> true;
    private boolean bordered = true;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public String getValue() {
        return value;
    }

    /** Text the filter rejects is ignored, like the host. */
    public void setValue(String text) {
        if (filter.test(text)) {
            this.value = text;
        }
    }

    public boolean isBordered() {
        return bordered;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !editable) {
            return false;
        }
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused() || !editable) {
            return false;
        }
        // Only Backspace is handled here; Minecraft also handles Delete, cursor keys, selection
        // and copy and paste.
        if (keyCode == KEY_BACKSPACE && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
