// Stand-in for Minecraft's ClientTooltipComponent (the host); one tooltip line or image as the client lays it out.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    int getHeight();

    int getWidth(Font font);

    default void renderImage(Font font, int x, int y, GuiGraphics graphics) {
    }
}
