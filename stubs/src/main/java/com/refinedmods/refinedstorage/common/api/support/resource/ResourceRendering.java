// Stand-in for Refined Storage 2's ResourceRendering; a small working replacement (drawing does nothing).
package com.refinedmods.refinedstorage.common.api.support.resource;

import com.mojang.blaze3d.vertex.PoseStack;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;

/** Draws a resource in a GUI or in the world. */
public interface ResourceRendering {
    void render(ResourceKey resource, GuiGraphics graphics, int x, int y);

    void render(ResourceKey resource, PoseStack poseStack, MultiBufferSource renderTypeBuffer, int light, Level level);
}
