// Stand-in for Minecraft's GameRenderer (the host); only what the mod calls: the camera and the projection matrix.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public Matrix4f getProjectionMatrix(double fov) {
        var window = Minecraft.getInstance().getWindow();
        float aspect = (float) window.getGuiScaledWidth() / (float) window.getGuiScaledHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 1024.0F);
    }

    /** Shaders are not modelled; the stand-in has none. */
    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }
}
