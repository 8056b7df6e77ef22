/*
 * Draws a ResourceTrackerTooltipComponent as a column of rows, each an 18-pixel boxed resource
 * icon followed by its count, with null keys skipped. The height is 20 pixels per non-null key,
 * and the width is a fixed 120.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public class ResourceTrackerTooltipRenderer implements ClientTooltipComponent {
    private final ResourceTrackerTooltipComponent data;

    public ResourceTrackerTooltipRenderer(ResourceTrackerTooltipComponent data) {
        this.data = data;
    }

    private int nonNullCount() {
        int c = 0;
        for (PlatformResourceKey key : data.resources)
            if (key != null)
                c++;
        return c;
    }

    @Override
    public int getHeight() {
        int count = nonNullCount();
        return count * 20;
    }

    @Override
    public int getWidth(Font font) {
        return 120;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics gg) {
        int offsetY = 0;

        // Reads exactly the first four entries, so both arrays need at least four; null keys leave
        // no gap because offsetY only advances for drawn rows.
        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = data.resources[i];
            if (key == null) continue;

            long amount = data.counts[i];

            int boxX = x;
            int boxY = y + offsetY;

            gg.fill(boxX, boxY, boxX + 18, boxY + 18, 0xFF555555); // border
            gg.fill(boxX + 1, boxY + 1, boxX + 17, boxY + 17, 0xFF222222); // bg

            // The icon renderer is looked up by the key's runtime class, so each kind of resource
            // is drawn by its own renderer, inset one pixel inside the border.
            ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(key.getClass());
            renderer.render(key, gg, boxX + 1, boxY + 1);

            // The count is drawn as a full unabbreviated number, 22 pixels to the right of the
            // box.
            gg.drawString(font, String.valueOf(amount),
                    boxX + 22, boxY + 5, 0xFFFFFF, false);

            offsetY += 20;
        }
    }
}
