// Stand-in for Minecraft's GuiGraphics (the host); only what the mod calls. Drawing does nothing; the pose stack is real.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** Draws nothing; returns the x after the text, like the host. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // dropShadow is ignored here; Minecraft's method returns one more x when a shadow is
        // drawn.
        return x + font.width(text);
    }

    /** Draws nothing; returns the x after the text, like the host. */
    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return (int) x + font.width(text);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fill(RenderType type, int x1, int y1, int x2, int y2, int color) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    /**
     * Keeps no scissor stack, unlike Minecraft, which pushes an area here and pops it in
     * disableScissor.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
                              int x, int y) {
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
    }
}
