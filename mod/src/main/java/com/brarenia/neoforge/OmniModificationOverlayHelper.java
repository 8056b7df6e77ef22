package com.brarenia.neoforge;

import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a coloured overlay on top of grid slots whose resource was recently
 * modified.
 *
 * <p>Overlays are only rendered when ALL of the following are true:
 * <ul>
 *   <li>The notifier utility is installed in the terminal</li>
 *   <li>The grid slot has a tracked resource</li>
 *   <li>The resource's tracked timestamp is newer than the timestamp stored
 *       in BrareNiaBlockItem.lastOpened for the menu's storage reference</li>
 * </ul>
 *
 * <p>Colours are semi-transparent ARGB ints.</p>
 */
public final class OmniModificationOverlayHelper {
    /**
     * Static helpers only, so no instances are made.
     */
    private OmniModificationOverlayHelper() {}

    /**
     * Returns silently on any null input, on a missing session timestamp or on a missing tracked
     * resource. Nothing is drawn in those cases.
     */
    public static void renderIfModified(final AbstractBrareNiaContainerMenu menu, final GuiGraphics graphics, final int x, final int y, final GridResource resource) {
        if (menu == null || graphics == null || resource == null) {
            return;
        }
        if (!menu.isUtilityInstalled(UtilityType.NOTIFIER)) {
            return;
        }
        final PlatformResourceKey resourceKey = resource.getResourceForRecipeMods();
        if (resourceKey == null || menu.storageReference == null) {
            return;
        }
        final Long sessionOpenedAt = BrareNiaBlockItem.lastOpened.get(menu.storageReference);
        if (sessionOpenedAt == null) {
            return;
        }
        final TrackedResource tracked = menu.getTrackedResource(resourceKey);
        // The comparison is strict, so a change stamped exactly at the session-open time is not
        // highlighted.
        if (tracked == null || tracked.getTime() <= sessionOpenedAt) {
            return;
        }
        drawOverlay(graphics, x, y, colorForSource(tracked.getSourceName()));
    }

    /**
     * Map the tracked-resource "source name" to a semi-transparent tint,
     * using substring matching on the lower-cased name.
     */
    public static int colorForSource(final String source) {
        if (source == null) {
            return 0x66_9B7CFF; // fallback — translucent lavender
        }
        final String lower = source.toLowerCase(Locale.ROOT);
        if (lower.contains("pull")) return 0x66_4F8F4F; // green
        if (lower.contains("collect")) return 0x66_3F8F8F; // teal
        if (lower.contains("push")) return 0x66_8F4F4F; // red
        if (lower.contains("auto-loot")) return 0x66_E6C24A; // gold
        if (lower.contains("loot")) return 0x66_E6C24A; // gold
        if (lower.contains("deposit")) return 0x66_4F6FAF; // blue
        if (lower.contains("search")) return 0x66_6B4E2E; // brown
        if (lower.contains("craft")) return 0x66_B07ACC; // purple
        if (lower.contains("furnace")) return 0x66_B07ACC; // same as craft
        if (lower.contains("vacuum")) return 0x66_6A6A6A; // grey
        if (lower.contains("sponge")) return 0x66_6A6A6A; // same as vacuum
        if (lower.contains("extinguisher")) return 0x66_6A6A6A; // same as vacuum
        // Unknown / unmapped source — same tint as the fallback.
        return 0x66_9B7CFF;
    }

    private static void drawOverlay(final GuiGraphics graphics, final int slotX, final int slotY, final int argb) {
        // Border uses the same colour at higher opacity.
        final int borderArgb = (argb & 0x00FFFFFF) | 0xCC000000;
        final int x0 = slotX + 0;
        final int y0 = slotY + 0;
        final int x1 = slotX + 16;
        final int y1 = slotY + 16;
        // Translucent fill over the 16x16 slot area.
        graphics.fill(x0, y0, x1, y1, argb);
        // One-pixel border so the overlay edge is crisp.
        graphics.fill(x0, y0, x1, y0 + 1, borderArgb);
        // The bottom and right edges sit at y1 - 1 and x1 - 1, so the whole border stays inside
        // the 16x16 slot.
        graphics.fill(x0, y1 - 1, x1, y1, borderArgb);
        graphics.fill(x0, y0, x0 + 1, y1, borderArgb);
        graphics.fill(x1 - 1, y0, x1, y1, borderArgb);
    }
}
