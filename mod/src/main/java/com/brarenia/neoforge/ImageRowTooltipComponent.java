/*
 * Tooltip section that draws a horizontal row of same-sized images. The constructor rewrites each
 * sprite location into its texture file path: a path p becomes textures/gui/sprites/p.png in the
 * same namespace. Height is one image, and width is every image plus the gaps between them.
 */
package com.brarenia.neoforge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.ResourceLocation;

public class ImageRowTooltipComponent implements ClientTooltipComponent {

    private final List<ResourceLocation> images;
    private final int imageWidth;
    private final int imageHeight;
    private final int spacing;

    public ImageRowTooltipComponent(List<ResourceLocation> images, int imageWidth, int imageHeight, int spacing) {

        List<ResourceLocation> imgs=new ArrayList<>();

        for(ResourceLocation loc:images){
            // The sprite path is turned into a file path because blit takes a texture location,
            // not a sprite name.
            imgs.add(loc.withPath("textures/gui/sprites/" + loc.getPath() + ".png"));
        }

        this.images = imgs;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.spacing = spacing;
    }

    @Override
    public int getHeight() {
        return imageHeight;
    }

    @Override
    public int getWidth(Font font) {
        // Images plus the gaps between them, for example 3 images 16 wide with spacing 2 give 48 +
        // 4 = 52.
        return images.size() * imageWidth + (images.size() - 1) * spacing;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics guiGraphics) {
        int currentX = x;

        for (ResourceLocation texture : images) {

            // Texture size is given as the image size with UV 0,0, so each texture is drawn whole
            // at imageWidth by imageHeight.
            guiGraphics.blit(
                    texture,
                    currentX,
                    y,
                    0F,
                    0F,
                    imageWidth,
                    imageHeight,
                    imageWidth,
                    imageHeight
            );

            // Each image starts one width plus one gap after the previous one.
            currentX += imageWidth + spacing;
        }
    }
}
