/*
 * Draws the storage golem with a fixed texture and then draws the resource it carries in its right
 * hand. render first lets the parent class draw the body, stores the frame's partial tick, and
 * then calls renderHeldResource. That method reads the carried resource from the entity's synced
 * data and rebuilds the model's bone chain on the pose stack, so the resource follows the arm. The
 * resource itself is drawn by the Refined Storage client renderer registered for its class.
 */
package com.brarenia.StorageProxy;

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
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageGolemRenderer extends LivingEntityRenderer<StorageGolem, StorageGolemModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageGolemRenderer.class);

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("brarenia", "textures/entity/copper.png");

    // Partial tick of the frame being drawn, used to interpolate the body yaw of the held resource.
    private float heldPartialTicks;

    public StorageGolemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StorageGolemModel(ctx.bakeLayer(StorageGolemModel.LAYER_LOCATION)), 0.50f);
    }

    @Override
    public ResourceLocation getTextureLocation(StorageGolem e) {
        return TEXTURE;
    }

    @Override
    public void render(StorageGolem entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // 1. Draw the golem itself
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // 2. Draw the carried resource in its right hand
        heldPartialTicks = partialTicks;
        renderHeldResource(entity, poseStack, buffer, packedLight);
    }

    private void renderHeldResource(StorageGolem entity, PoseStack poseStack,
                                    MultiBufferSource buffer, int packedLight) {
        // The value comes from synced entity data, so the client draws whatever the server last
        // set; an empty value returns before pushPose, which keeps the stack balanced.
        Optional<PlatformResourceKey> opt = entity.getEntityData().get(StorageGolem.CARRIED_RESOURCE);
        if (opt.isEmpty()) return;
        PlatformResourceKey resource = opt.get();

        StorageGolemModel model = this.getModel();

        // start at the golem’s root transform
        poseStack.pushPose();

        // rotate by body yaw
        float yaw = -Mth.rotLerp(heldPartialTicks, entity.yBodyRotO, entity.yBodyRot);
        // rotLerp blends the previous and current body yaw the short way round. For example, from
        // 350 to 10 at partial tick 0.5 it gives 360, which is the same as 0, rather than 180.
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

        // apply transforms from parentmost to child
        model.root().translateAndRotate(poseStack);

        // Each part applies its offset and rotation relative to its parent, so the order root,
        // body, arm, hand has to follow the model hierarchy, or the resource drifts away from the
        // hand.
        model.getBody().translateAndRotate(poseStack);

        poseStack.translate(0.4f,-0.5f,0);

        model.getRightArm().translateAndRotate(poseStack);

        model.getRightHandItem().translateAndRotate(poseStack);

        // adjust direction
        poseStack.mulPose(Axis.XP.rotationDegrees(-135));
        poseStack.mulPose(Axis.YP.rotationDegrees(180));

        // move item center into position
        poseStack.translate(0.4f, 0.1f, 1.3f);

        // scale up
        poseStack.scale(2f,2f,2f);

        // The renderer is looked up by the resource's runtime class. If none is registered,
        // nothing is drawn, but the pose is still popped.
        ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(resource.getClass());
        if (renderer != null)
            renderer.render(resource, poseStack, buffer, packedLight, entity.level());


        poseStack.popPose();

    }
}
