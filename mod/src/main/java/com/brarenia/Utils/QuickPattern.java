/*
 * Marker item that only carries the tooltip passed to ToolTippedSimpleItem.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.ToolTippedSimpleItem;

import net.minecraft.network.chat.Component;

public class QuickPattern extends ToolTippedSimpleItem{
    public QuickPattern(Component tooltip) {
        super(tooltip);
    }
}
