// Stand-in for Refined Storage 2's ResourceSlotRendering; a small working replacement (draws a resource slot's content; drawing does nothing).
package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.client.gui.GuiGraphics;

public final class ResourceSlotRendering {
    private ResourceSlotRendering() {
    }

    public static void render(final GuiGraphics graphics, final ResourceSlot slot, final int leftPos, final int topPos) {
        if (slot.getResource() instanceof ItemResource itemResource) {
            graphics.renderItem(itemResource.toItemStack(), leftPos + slot.x, topPos + slot.y);
        }
    }
}
