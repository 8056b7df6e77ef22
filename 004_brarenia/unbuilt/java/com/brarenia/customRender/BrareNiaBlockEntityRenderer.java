/*
 * Draws up to four tracked resources and their counts as a floating row on a storage-linked block,
 * on the client. render finds the entity's storage UUID in UpdateTracker.CLIENT_TRACKERS and
 * orients the pose stack from the block's BiDirection facing. For each non-empty slot it draws the
 * resource via renderResource and, for positive counts, a label via drawTextCentered. Every pose
 * push is paired with a pop, and each early return comes before the first push.
 */
package com.brarenia.customRender;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.brarenia.Utils.QuantityIndicator;
import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.ClientResourceTracker;
import com.brarenia.neoforge.UpdateTracker;
import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;
import com.refinedmods.refinedstorage.common.support.direction.BiDirection;
import com.refinedmods.refinedstorage.common.support.direction.BiDirectionType;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BrareNiaBlockEntityRenderer implements BlockEntityRenderer<AbstractBrareNiaBlockEntity> {

    public BrareNiaBlockEntityRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(
            AbstractBrareNiaBlockEntity be,
            float partialTicks,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        UUID id = be.getStorageReference();
        // No storage reference, or no client tracker entry for it, means nothing is drawn.
        if (id == null || !UpdateTracker.CLIENT_TRACKERS.containsKey(id)) {
            return;
        }

        ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(id);

        if (tracker == null) return;

        Level level = be.getLevel();
        if (level == null) return;

        // Defaults to north when the state lacks the Refined Storage direction property.
        Direction facing = Direction.NORTH;
        BlockState state = be.getBlockState();
        if (state.hasProperty(BiDirectionType.INSTANCE.getProperty())) {
            facing = ((BiDirection) state.getValue(BiDirectionType.INSTANCE.getProperty())).asDirection();
        }

        pose.pushPose();
        // Move to middle of block
        pose.translate(0.5, 0.65, 0.5);

        float dist = 0.25f;
        float dx = 0;
        float dz = 0;
        // Horizontal facings give a quarter-block offset on their axis, while up and down give
        // none. The translate applies the negated offset: for example NORTH sets dz = -0.25, so
        // the row moves +0.25 on Z.
        switch (facing) {
            case NORTH: dz = -dist; break;
            case SOUTH: dz = dist; break;
            case EAST: dx = dist; break;
            case WEST: dx = -dist; break;
            default: break;
        }
        pose.translate(-dx, 0.0f, -dz);

        float yRot = facing.toYRot();
        pose.mulPose(Axis.YP.rotationDegrees(yRot + 180.0f));
        if (facing == Direction.EAST || facing == Direction.WEST) {
            pose.mulPose(Axis.XP.rotationDegrees(180.0f));
        } else {
            // Flip on Z to make it upright
            pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
        }

        // Slot i sits at x = -0.75 + 0.5i scaled units, so -0.75, -0.25, 0.25 and 0.75, which is
        // about ±0.25 of a block after the 0.33 scale.
        float spacing = 0.5f;
        float startX = -0.75f;

        float scale = 0.33f;
        pose.scale(scale, scale, scale);
        float textScale = 0.017f;

        // Empty slots are skipped but keep their position, since x depends only on i.
        for (int i = 0; i < 4; i++) {
            if (tracker.resource(i).isEmpty()) continue;

            PlatformResourceKey key = (PlatformResourceKey) tracker.resource(i).get();
            if (key == null) continue;

            float x = startX + (i * spacing);

            pose.pushPose();
            pose.translate(x, 0.0f, 0.0f);
            // Undoes the row flip for this item: about X for east and west, otherwise about Z plus
            // a half turn about Y.
            if (facing == Direction.EAST || facing == Direction.WEST) {
                pose.mulPose(Axis.XP.rotationDegrees(180.0f));
            } else {
                pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
                pose.mulPose(Axis.YP.rotationDegrees(180.0f));
            }

            renderResource(key, pose, buffers, level);
            pose.popPose();

            // Zero or negative counts draw no label.
            long amount = tracker.count(i);
            if (amount > 0) {
                String text = QuantityIndicator.formatQuantity(amount);

                pose.pushPose();
                pose.translate(x, 0.22f, 0.01f);
                pose.scale(textScale, textScale, textScale);

                drawTextCentered(pose, buffers, text, light);
                pose.popPose();
            }
        }

        pose.popPose();
    }

    /**
     * Picks the renderer Refined Storage registers for the key's runtime class and draws at a
     * fixed full-bright light value rather than the block's light.
     */
    public static void renderResource(
            PlatformResourceKey resourceKey,
            PoseStack pose,
            MultiBufferSource multiBufferSource,
            Level level) {

        ResourceRendering renderer =
                RefinedStorageClientApi.INSTANCE.getResourceRendering(resourceKey.getClass());

        renderer.render(
                resourceKey,
                pose,
                multiBufferSource,
                15728880, // FULL BRIGHTNESS
                level
        );
    }


    /**
     * Shifts left by half the text width to centre it, so a 20-unit string starts at -10. It then
     * draws the text white without shadow at packed light 0xF000F0, the same value as 15728880
     * above.
     */
    private void drawTextCentered(PoseStack pose, MultiBufferSource buffers, String text, int light) {
        Font font = Minecraft.getInstance().font;
        float width = font.width(text);
        pose.pushPose();
        pose.translate(-width / 2f, 0.0f, 0.0f);

        font.drawInBatch(
                text,
                0, 0,
                0xFFFFFF,
                false,
                pose.last().pose(),
                buffers,
                Font.DisplayMode.NORMAL,
                0,
                0xF000F0
        );
        pose.popPose();
    }
}
