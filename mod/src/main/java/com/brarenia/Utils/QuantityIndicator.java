/*
 * Client item renderer that draws a FakeBrareNia stack in place of the given item and records
 * where the item's origin lands on screen when it is held in first person. renderByItem builds
 * that stack for each call, copies the custom model data, positions it for the display context and
 * renders it. In first person it also stores the projected point in the static mhPos or ohPos
 * fields for other code to read. projectToScreen does the projection math, formatQuantity shortens
 * counts with K, M, B and T suffixes, and getINSTANCE lazily creates one shared instance.
 */
package com.brarenia.Utils;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.brarenia.neoforge.Items;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuantityIndicator extends BlockEntityWithoutLevelRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuantityIndicator.class);
    /**
     * Last screen positions of the main-hand and offhand item, in GUI-scaled pixels. They are null
     * until the first first-person frame and keep their old value when the item stops being drawn.
     */
    public static Vector2f mhPos = null;
    public static Vector2f ohPos = null;
    @Nullable
    private static QuantityIndicator INSTANCE;

    public QuantityIndicator(BlockEntityRenderDispatcher pBlockEntityRenderDispatcher, EntityModelSet pEntityModelSet) {
        super(pBlockEntityRenderDispatcher, pEntityModelSet);
    }


    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {

        // Every transform pushed here is popped again before the second block, so the display
        // offsets never leak into the caller's pose.
        pose.pushPose();

        ItemStack displayStack = new ItemStack(Items.INSTANCE.getFakeBrareNia());
        // Copying CUSTOM_MODEL_DATA lets the displayed stack select the same model variant as the
        // original.
        if (stack.has(DataComponents.CUSTOM_MODEL_DATA))
            displayStack.set(DataComponents.CUSTOM_MODEL_DATA, stack.get(DataComponents.CUSTOM_MODEL_DATA));
        // Each display context gets its own offset; both first-person hands also scale by 1.3, and
        // the left hand adds a 15° Z tilt and a 100° Y turn.
        if (mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            pose.translate(0.65, 0.35, 0.3);
            pose.scale(1.3f, 1.3f, 1.3f);
        } else if (mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            pose.translate(0.27, 0.35, 0.4);
            pose.scale(1.3f, 1.3f, 1.3f);
            pose.mulPose(Axis.ZP.rotationDegrees(15f));
            pose.mulPose(Axis.YP.rotationDegrees(100f));
        } else if (mode == ItemDisplayContext.GROUND) {
            pose.translate(0.5, 0.25, 0.5);
        } else if (mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            pose.translate(0.5, 0.5, 0.25);
        } else { // GUI / fixed
            pose.translate(0.5, 0.5, 0.0);
        }

        Minecraft.getInstance().getItemRenderer().renderStatic(displayStack, mode, light, overlay, pose, buffer, null, 0);

        // The projection must run before popPose, while the pose still holds the model's
        // transforms.
        if (mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            mhPos = projectToScreen(pose);
        } else if (mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            ohPos = projectToScreen(pose);
        }

        pose.popPose();

        if (mode != ItemDisplayContext.GROUND) {
            pose.pushPose();
            ItemRenderer ir = Minecraft.getInstance().getItemRenderer();
            BakedModel handModel = ir.getModel(stack, null, null, 0);
            ClientHooks.handleCameraTransforms(pose, handModel, mode, false);
            pose.translate(-0.5, -0.5, -0.5);
            pose.translate(0, 0, -0.25);
            pose.popPose();

        }
    }

    /**
     * Transforms the origin of the current pose by projection × model-view × pose and maps the
     * result to GUI-scaled pixels. Example: a clip point with x = 0.5 and w = 1 on a 400-wide GUI
     * gives ndcX 0.5 and screenX (0.25 + 0.5) × 400 = 300.
     */
    public static Vector2f projectToScreen(PoseStack pose) {

        Matrix4f local = new Matrix4f(pose.last().pose());

        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());

        // MV * Local
        Matrix4f mvLocal = mv.mul(local, new Matrix4f());

        // P * MV * Local  => clip space (x_clip, y_clip, z_clip, w_clip)
        Matrix4f mvp = proj.mul(mvLocal, new Matrix4f());

        // transform origin (0,0,0,1) using Matrix4f.mul(Vector4f)
        Vector4f clip = new Vector4f(0f, 0f, 0f, 1f).mul(mvp);

        // Prevent division by zero (if w == 0, position is "at infinity")
        if (clip.w == 0.0f) {
            // A tiny w keeps the division finite; such points simply land far off screen.
            clip.w = 0.00001f;
        }

        // convert to NDC (x,y in [-1..1])
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w; // ndcY in [-1..1], with +1 at top

        // convert NDC to screen pixels
        Minecraft mc = Minecraft.getInstance();
        float screenX = (ndcX * 0.5f + 0.5f) * (float) mc.getWindow().getGuiScaledWidth();
        // Screen Y grows downwards, so NDC +1 maps to 0 and −1 maps to the full height.
        float screenY = (1f - (ndcY * 0.5f + 0.5f)) * (float) mc.getWindow().getGuiScaledHeight();

        return new Vector2f(screenX, screenY);
    }

    /**
     * Above 999 it prints one decimal: 1500 gives 1.5K and 2500000 gives 2.5M, and anything at a
     * trillion or more uses T. Negative values are below 1000 and print in full.
     */
    public static String formatQuantity(long value) {
        if (value < 1000) {
            return Long.toString(value);
        } else if (value < 1000000) {
            return String.format("%.1fK", value / 1000.0);
        } else if (value < 1000000000L) {
            return String.format("%.1fM", value / 1000000.0);
        } else if (value < 1000000000000L) {
            return String.format("%.1fB", value / 1000000000.0);
        } else {
            return String.format("%.1fT", value / 1000000000000.0);
        }
    }

    /**
     * Built on the first call from the client's block-entity dispatcher and model set, so those
     * must exist by then; every later call returns the same object.
     */
    public static QuantityIndicator getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new QuantityIndicator(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }
        return INSTANCE;
    }
}
