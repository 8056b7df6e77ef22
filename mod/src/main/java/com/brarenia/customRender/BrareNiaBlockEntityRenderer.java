/*
 * Draws, on the client, up to four resources with their quantity labels on the front of a block
 * entity, and queues a transfer effect while the local player holds a remote item linked to the
 * same storage. The per-slot data comes from UpdateTracker.CLIENT_TRACKERS, looked up by the block
 * entity's storage UUID. When no tracker exists, only the effect step runs. The pose is shifted
 * off the block centre according to facing, rotated, and scaled, and then each slot is laid out
 * along x with its label drawn above it.
 */
package com.brarenia.customRender;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.Utils.QuantityIndicator;
import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.ClientResourceTracker;
import com.brarenia.neoforge.OmniTransferEffect;
import com.brarenia.neoforge.UpdateTracker;
import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.direction.BiDirection;
import com.refinedmods.refinedstorage.common.support.direction.BiDirectionType;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BrareNiaBlockEntityRenderer
        implements BlockEntityRenderer<AbstractBrareNiaBlockEntity> {

    // Game tick of the last effect queued for each block entity, so a tick queues at most one.
    private final Map<AbstractBrareNiaBlockEntity, Long> lastEffectTick = new WeakHashMap<>();


    /**
     * The context is not kept, so the renderer holds no state besides lastEffectTick.
     */
    public BrareNiaBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(
            AbstractBrareNiaBlockEntity be,
            float partialTicks,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // The storage reference may be null. In that case the glow check below fails, and the
        // tracker lookup returns early.
        UUID id = be.getStorageReference();
        Level level = be.getLevel();



        boolean glow = shouldGlow(be);

        // Render runs every frame, and many frames fall within one game tick. The modulo limits
        // effects to ticks 0, 10, 20 and so on. Because put returns the previously stored tick, a
        // second frame at tick 110 reads back 110 and adds nothing.
        if(glow) {
            if (level.getGameTime() % 10 == 0) {
                Long lastTick = lastEffectTick.put(be, level.getGameTime());
                if (lastTick == null || lastTick != level.getGameTime()) {
                    OmniTransferEffect.clientEffects.add(new OmniTransferEffect(be.getBlockPos(), (short) be.customModel, true));
                }
            }


        }


        // Both a missing UUID and an unknown UUID end rendering here. The null check that follows
        // also covers a map entry stored with a null value.
        if (id == null || !UpdateTracker.CLIENT_TRACKERS.containsKey(id))
            return;

        ClientResourceTracker tracker =
                UpdateTracker.CLIENT_TRACKERS.get(id);

        if (tracker == null) return;
        if (level == null) return;


        // NORTH is used whenever the block state lacks the BiDirection property.
        Direction facing = Direction.NORTH;
        BlockState state = be.getBlockState();
        if (state.hasProperty(BiDirectionType.INSTANCE.getProperty())) {
            BiDirection dir =
                    state.getValue(
                            BiDirectionType.INSTANCE.getProperty()
                    );
            facing = dir.asDirection();
        }

        pose.pushPose();

// block center
        pose.translate(0.5,  0.65,  0.5);

// forward offset
        float dist = 0.25f;
        // dx and dz point toward the facing side, but the translate applies their negatives. For
        // facing NORTH, dz is -0.25, so the pose moves +0.25 in z. UP and DOWN match no case and
        // leave both offsets at 0.
        float dx = 0, dz = 0;

        switch (facing) {
            case NORTH -> dz = -dist;
            case SOUTH -> dz = dist;
            case EAST -> dx = dist;
            case WEST -> dx = -dist;
        }

        pose.translate(-dx, 0,  -dz);

// -----------------------------------------
// ROTATE TO FACE
// -----------------------------------------
        {
            float yRot = facing.toYRot();
            // The facing's yaw plus 180 degrees turns the row around. The extra 180-degree flip is
            // about X for east and west, and about Z for north and south.
            pose.mulPose(Axis.YP.rotationDegrees(yRot + 180f));

            if (facing == Direction.EAST || facing == Direction.WEST) {
                pose.mulPose(Axis.XP.rotationDegrees(180f));
            } else {
                pose.mulPose(Axis.ZP.rotationDegrees(180f));
            }
        }

// -----------------------------------------
// ITEM ROW SPACING
// -----------------------------------------
        float spacing = 0.5f;
        // The slot x positions are -0.75 + 0.5·i, giving -0.75, -0.25, 0.25 and 0.75. After the
        // 0.33 scale, these span about ±0.25 blocks.
        float startX = -0.75f;
        float scale = 0.33f;
        pose.scale( scale,  scale,  scale);

// -----------------------------------------
// QUANTITY TEXT
// -----------------------------------------
        float textScale = 0.017f;

// -----------------------------------------
// ITEM RENDERING
// -----------------------------------------
        for (int i = 0; i < 4; i++) {

            // An empty slot is skipped without shifting the later slots, so each resource keeps
            // its fixed position.
            if (tracker.resource(i).isEmpty()) continue;

            PlatformResourceKey key = tracker.resource(i).get();
            if (key == null) continue;

            float x = startX + (spacing * i);

            pose.pushPose();
            pose.translate(x, 0, 0);

            // This per-item flip is pushed and popped around renderResource only. The quantity
            // label is therefore drawn without it.
            if (facing == Direction.EAST || facing == Direction.WEST) {
                pose.mulPose(Axis.XP.rotationDegrees(180f));
            } else {
                pose.mulPose(Axis.ZP.rotationDegrees(180f));
                pose.mulPose(Axis.YP.rotationDegrees(180f));
            }

            renderResource(key, pose, buffers, level);
            pose.popPose();

            // A count of 0 or below draws the item with no label.
            long amount = tracker.count(i);

            if (amount > 0) {

                String text = QuantityIndicator.formatQuantity(amount);


                pose.pushPose();


                // The label sits 0.22 units above the item row and 0.01 along z. Its 0.017 scale
                // compounds with the outer 0.33 scale.
                pose.translate(x, 0.22f, 0.01f);
                pose.scale(textScale, textScale, textScale);
                drawTextCentered(pose, buffers, text, light);



                pose.popPose();
            }
        }

        pose.popPose();
    }



    /**
     * Returns true only when the local player's main hand holds an OmniProxyRemoteItem whose
     * storage reference equals this block entity's. A null reference on the block entity never
     * matches, because ref is already known to be non-null.
     */
    private boolean shouldGlow(AbstractBrareNiaBlockEntity be) {

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;

        ItemStack held = mc.player.getMainHandItem();
        if (held.isEmpty()) return false;

        if (!(held.getItem() instanceof OmniProxyRemoteItem)) return false;

        UUID ref = held.get(DataComponents.INSTANCE.getStorageReference());
        if (ref == null) return false;

        return ref.equals(be.getStorageReference());
    }

    /**
     * Picks the rendering by the key's runtime class and always draws at full brightness, so the
     * scene light passed to render does not affect items.
     */
    public static void renderResource(
            PlatformResourceKey resourceKey,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            Level level) {
        final ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(
                resourceKey.getClass()
        );
        renderer.render(
                resourceKey,
                poseStack,
                multiBufferSource,
                LightTexture.FULL_BRIGHT,
                level
        );
    }

    /**
     * Adds one electric spark at the block's horizontal centre, 1.15 blocks above its origin (0.8
     * + 0.35), drifting upward at 0.02 per tick.
     */
    private static void spawnLinkParticles(Level level, BlockPos pos) {

        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.8; // block + light height
        double cz = pos.getZ() + 0.5;

        level.addParticle(
                ParticleTypes.ELECTRIC_SPARK,
                cx,
                cy + 0.35,
                cz,
                0,
                0.02,
                0
        );

    }

    /**
     * Emits four vertices in the given order with white colour at alpha 120, UV corners (0,0),
     * (1,0), (1,1) and (0,1), and an upward normal. The packed light is split into block and sky
     * parts for setUv2.
     */
    private static void quad(
            VertexConsumer vc,
            PoseStack.Pose pose,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            int light
    ) {
        int blockLight = LightTexture.block(light);
        int skyLight   = LightTexture.sky(light);

        vc.addVertex(pose.pose(), x1, y1, z1)
                .setColor(255, 255, 255, 120)
                .setUv(0f, 0f)
                .setUv2(blockLight, skyLight)
                .setNormal(pose, 0f, 1f, 0f);

        vc.addVertex(pose.pose(), x2, y2, z2)
                .setColor(255, 255, 255, 120)
                .setUv(1f, 0f)
                .setUv2(blockLight, skyLight)
                .setNormal(pose, 0f, 1f, 0f);

        vc.addVertex(pose.pose(), x3, y3, z3)
                .setColor(255, 255, 255, 120)
                .setUv(1f, 1f)
                .setUv2(blockLight, skyLight)
                .setNormal(pose, 0f, 1f, 0f);

        vc.addVertex(pose.pose(), x4, y4, z4)
                .setColor(255, 255, 255, 120)
                .setUv(0f, 1f)
                .setUv2(blockLight, skyLight)
                .setNormal(pose, 0f, 1f, 0f);
    }


    /**
     * Moves left by half the string's pixel width so the text is centred on the current origin.
     * For example, a width of 20 shifts it by -10. It then draws white text with no shadow inside
     * its own push/pop.
     */
    private void drawTextCentered(
            PoseStack pose,
            MultiBufferSource buffers,
            String text,
            int light
    ) {


        Font font = Minecraft.getInstance().font;

        float width = font.width(text);

// center horizontally
        pose.pushPose();

        pose.translate(-width / 2f, 0, 0);



        font.drawInBatch(
                text,
                0,
                0,
                0xFFFFFF,
                false,
                pose.last().pose(),
                buffers,
                Font.DisplayMode.NORMAL,
                0,
                15728880
        );

        pose.popPose();
    }


}
