/*
 * Client tooltip image that draws the resource keys of a ResourceTrackerTooltipComponent as a row
 * of 18-pixel slots. When a destination item is set, a green "Target" box with coordinates is
 * drawn first and the row shifts right. When counts are present, each icon gets a small
 * right-aligned count. getWidth and getHeight size the tooltip from the same data.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;

public class ResourceTooltipRenderer implements ClientTooltipComponent {

    private final ResourceTrackerTooltipComponent data;

    public ResourceTooltipRenderer(ResourceTrackerTooltipComponent data) {
        this.data = data;
    }

    /* -------------------- Helpers -------------------- */

    private int nonNullCount() {
        // Null keys take no space when drawn, so only set keys count: [a, null, b] gives 2.
        int c = 0;
        for (PlatformResourceKey k : data.resources) {
            if (k != null) c++;
        }
        return c;
    }

    private boolean horizontalOnly() {
        return data.counts == null;
    }

    /* -------------------- Layout -------------------- */

    @Override
    public int getHeight() {
        if (data.destinationPos != null) {
            return 36;
        }

        return 24;
    }

    @Override
    public int getWidth(Font font) {
        int count = nonNullCount();

        if (horizontalOnly()) {
            // Three keys plus a destination give 3 * 18 + 36 = 90 pixels; with counts present the
            // width stays 120 whatever the number of keys.
            return count * 18 + (data.destination != null ? 36 : 0);
        }

        // cap to avoid extending far beyond screen
        return 120;
    }

    /* -------------------- Render -------------------- */

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics gg) {
        int baseY = y;
        int offsetX = 0;

        if (data.destination != null) {
            // The box moves down 10 pixels to leave room for the "Target" label drawn 8 pixels
            // above it.
            baseY += 10;
            int boxX = x + 6;
            int boxY = baseY;

            // Background (bezel)
            gg.fill(boxX, boxY, boxX + 18, boxY + 18, 0xFF2ECC71);

            // Slot interior
            gg.fill(boxX + 1, boxY + 1, boxX + 17, boxY + 17, 0xFF145A32);

            ItemStack iconStack = new ItemStack(data.destination);

            gg.renderItem(iconStack, boxX + 1, boxY);
            gg.renderItemDecorations(
                    font,
                    iconStack,
                    boxX + 1,
                    boxY + 1
            );

            gg.pose().pushPose();
            // Text is drawn at 60% size, so positions are divided by 0.6 first: boxX 106 gives 105
            // / 0.6 = 175, which lands back at 105 on screen.
            gg.pose().scale(0.6f, 0.6f, 1f);

            gg.drawString(font, "Target",
                    (int)((boxX - 1) / 0.6f),
                    (int)((boxY - 8) / 0.6f),
                    0x00FFFF, false);

            // Coordinates
            gg.drawString(font,
                    data.destinationPos.toShortString(),
                    (int)((boxX - 8) / 0.6f),
                    (int)((boxY + 20) / 0.6f),
                    0x00FFFF, false);

            gg.pose().popPose();

            // Advance horizontal layout
            offsetX += 36;
        }

        /* ---- Horizontal rendering (manual slot + count label) ---- */
        for (int i = 0; i < data.resources.length; i++) {
            PlatformResourceKey key = data.resources[i];
            // Null keys don't advance offsetX, so set keys pack together while i still pairs each
            // key with counts[i].
            if (key == null) continue;

            int slotX = x + offsetX;
            int slotY = baseY;

            // Render icon (RS API handles fluids, items, etc.)
            ResourceRendering rendering =
                    RefinedStorageClientApi.INSTANCE.getResourceRendering(key.getClass());
            rendering.render(key, gg, slotX + 1, slotY + 1);

            // Count (right aligned, scaled down)
            if (data.counts != null && i < data.counts.length) {
                // counts may be shorter than resources, hence the index guard above; counts of
                // zero or less draw no label.
                long count = data.counts[i];
                if (count > 0) {
                    String label = String.valueOf(count);

                    int labelWidth = font.width(label);

                    // Right-aligns the label to the slot's right edge, so a label 12 pixels wide
                    // starts at slotX + 5.
                    int drawX = slotX + 17 - labelWidth;
                    int drawY = slotY + 11;

                    gg.pose().pushPose();

                    // scale down a bit
                    float scale = 0.7f;
                    // The translate that follows works in scaled units: 3 units is about 2.1
                    // screen pixels, and z 200 keeps the text in front of the icon.
                    gg.pose().scale(scale, scale, 1f);

                    // nudge right and move forward so the text draws above the icon
                    gg.pose().translate(3f, 0f, 200f);

                    // adjust coords for scaling
                    int scaledX = (int) (drawX / scale);
                    // Dividing by 0.7 undoes the scale: drawX 100 becomes 142, drawn at (142 + 3)
                    // * 0.7 = 101.5 after the nudge.
                    int scaledY = (int) (drawY / scale);

                    // Draw text like vanilla
                    gg.drawString(font, label, scaledX, scaledY, 0xFFFFFF, true);

                    gg.pose().popPose();
                }
            }

            offsetX += 18;
        }
    }
}
