// Stand-in for Refined Storage 2's RefinedStorageClientApi; a small working replacement.
package com.refinedmods.refinedstorage.common.api;

import com.mojang.blaze3d.vertex.PoseStack;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;

/** Client entry point: resource renderings and client screens. */
public final class RefinedStorageClientApi {
    public static final RefinedStorageClientApi INSTANCE = new RefinedStorageClientApi();

    /** Draws nothing. */
    private static final ResourceRendering NOTHING = new ResourceRendering() {
        @Override
        public void render(final ResourceKey resource, final GuiGraphics graphics, final int x, final int y) {
        }

        @Override
        public void render(final ResourceKey resource, final PoseStack poseStack,
                           final MultiBufferSource renderTypeBuffer, final int light, final Level level) {
        }
    };

    private RefinedStorageClientApi() {
    }

    /** Drawing does nothing, so every resource class gets the same rendering. */
    public ResourceRendering getResourceRendering(final Class<?> resourceClass) {
        return NOTHING;
    }

    /** Opening screens is GUI plumbing; nothing is shown. */
    public void openAutocraftingPreview(final List<ResourceAmount> requests, final Screen parent) {
    }
}
