package com.brarenia.neoforge;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Search box of the Omni Grid screen; the screen locks it (setEditable) while it filters the grid
 * by the crafting matrix items.
 */
public class GridSearchBoxWidget extends EditBox {
    public GridSearchBoxWidget(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }
}
