/*
 * Projects a point from model space to GUI-scaled screen coordinates by rebuilding the current
 * projection and view matrices and combining them with the given model matrix; returns null for
 * points behind the camera, so callers must handle null.
 */
package com.brarenia.Utils;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class ScreenProjector {

    public static Vector2f worldToScreen(Matrix4f modelMat, Vector3f world) {
        Minecraft mc = Minecraft.getInstance();
        GameRenderer gr = mc.gameRenderer;

        float fov = mc.options.fov().get();
        Matrix4f proj = gr.getProjectionMatrix(fov);

        Camera cam = gr.getMainCamera();
        // view：R(-q) * T(-camPos)
        Quaternionf invQ = cam.rotation().conjugate(new Quaternionf());
        // The translation is applied first and the inverse camera rotation second, so points
        // become camera-relative before being turned into view space.
        Matrix4f view = new Matrix4f().rotation(invQ).translate(
                (float)-cam.getPosition().x,
                (float)-cam.getPosition().y,
                (float)-cam.getPosition().z
        );

        Matrix4f pvm = new Matrix4f(proj).mul(view).mul(modelMat);

        Vector4f clip = new Vector4f(world, 1f).mul(pvm);
        if (clip.w <= 0f) return null; // 在相機後方

        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;

        Window win = mc.getWindow();
        // NDC -> 螢幕 GUI 座標
        float sx = (ndcX * 0.5f + 0.5f) * win.getGuiScaledWidth();
        float sy = (1f - (ndcY * 0.5f + 0.5f)) * win.getGuiScaledHeight(); // Y 軸翻轉
        return new Vector2f(sx, sy);
    }


}
