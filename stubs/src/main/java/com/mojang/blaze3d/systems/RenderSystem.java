// Stand-in for Minecraft's RenderSystem (the host); only what the mod calls. GL state calls do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    /**
     * Returns one fixed matrix that nothing here updates, unlike the host, where it follows the
     * current model-view state.
     */
    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
