/*
 * Draws the storage golem with a texture picked from its synced tier. When the golem's synced
 * carrying flag is set, it also draws the carried resource in front of its body. The Refined
 * Storage client renderer for that resource key's class does the drawing, after transforms through
 * the model's root and body parts so the resource follows the body's pose.
 */
package com.brarenia.RefinedGolem;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageGolemRenderer extends LivingEntityRenderer<StorageGolem, StorageGolemModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StorageGolemRenderer.class);
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("brarenia", "textures/entity/golem_tier_1.png");


    public StorageGolemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StorageGolemModel(ctx.bakeLayer(StorageGolemModel.LAYER_LOCATION)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(StorageGolem entity) {
        // Tier 3, for example, resolves to brarenia:textures/entity/golem_tier_3.png, so a texture
        // must exist for every tier value the entity can hold.
        int tier = entity.getEntityData().get(StorageGolem.TIER);
        return ResourceLocation.fromNamespaceAndPath("brarenia", "textures/entity/golem_tier_" + tier + ".png");
    }

    @Override
    public void render(StorageGolem entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The golem is drawn first; the model's part poses set during that draw are then reused
        // for the carried resource.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        if (entity.getEntityData().get(StorageGolem.IS_CARRYING)) {
            renderHeldResource(entity, poseStack, buffer, packedLight);
        }
    }
    private void renderHeldResource(StorageGolem entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Optional<PlatformResourceKey> opt = entity.getEntityData().get(StorageGolem.CARRIED_RESOURCE);
        // Nothing extra is drawn when no resource is set or no renderer is registered for its
        // class.
        if (opt.isEmpty()) {
            return;
        }

        ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(opt.get().getClass());
        if (renderer == null) {
            return;
        }

        StorageGolemModel model = this.getModel();

        // Pushing here and popping after the draw keeps these transforms from leaking into later
        // rendering.
        poseStack.pushPose();

        // Turns the pose to the entity's yaw before following the model parts.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));

        model.root().translateAndRotate(poseStack);

        // Body
        model.getBody().translateAndRotate(poseStack);

        // Move item in front of body
        poseStack.translate(0, -0.2f, 0.6f);

        // Align item with face plane
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));

        // Flips the resource half a turn about the Y axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(180));

        // Scales the resource by 1.6 on every axis.
        poseStack.scale(1.6f, 1.6f, 1.6f);

        renderer.render(opt.get(), poseStack, buffer, packedLight, entity.level());

        poseStack.popPose();
    }
}
