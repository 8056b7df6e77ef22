// Stand-in for Refined Storage 2's HelpClientTooltipComponent; a small working replacement (a help text tooltip line; drawing does nothing).
package com.refinedmods.refinedstorage.common.support.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;

public final class HelpClientTooltipComponent implements ClientTooltipComponent {
    private final Component text;

    private HelpClientTooltipComponent(final Component text) {
        this.text = text;
    }

    public static ClientTooltipComponent create(final Component text) {
        return new HelpClientTooltipComponent(text);
    }

    @Override
    public int getHeight() {
        return 9;
    }

    @Override
    public int getWidth(final Font font) {
        return font.width(text.getString());
    }
}
