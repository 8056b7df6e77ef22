/*
 * Builds tooltip components holding a single row of the given images when the list is non-empty,
 * and returns an empty list otherwise.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.ImageRowTooltipComponent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;

public class TooltipUtils {
    public static List<ClientTooltipComponent> withImagesAbove(List<ResourceLocation> images, int imageWidth, int imageHeight) {
        List<ClientTooltipComponent> result = new ArrayList<>();
        if (!images.isEmpty()) {
            result.add(new ImageRowTooltipComponent(images, imageWidth, imageHeight, 2));
        }
        return result;
    }

}
