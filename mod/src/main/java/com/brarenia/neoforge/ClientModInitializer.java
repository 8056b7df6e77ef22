/*
 * Wires the mod's client side into NeoForge: at startup it registers screens, entity and block
 * entity renderers, model loaders, tooltip factories, a key mapping and an item renderer, and
 * afterwards it reacts to input, ticks, screen openings and render passes. HUD overlays show up to
 * four resource counts read from UpdateTracker.CLIENT_TRACKERS, keyed by a storage reference UUID
 * taken from a held item, an equipped Curios item or a looked-at grid block entity. World
 * rendering draws animated sprite quads for each OmniTransferEffect and translucent overlays on
 * faces listed in BrareNiaBlockItem.CLIENT_BLOCK_TARGETS. Static fields carry state between calls:
 * the user's view-bobbing preference and whether it is overridden, a HUD suppression deadline, the
 * last blocked menu class, the player's previous alive state and the sprite animation phase.
 */
package com.brarenia.neoforge;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brarenia.RefinedGolem.GolemScreen;
import com.brarenia.RefinedGolem.StorageGolemModel;
import com.brarenia.RefinedGolem.StorageGolemRenderer;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.StorageProxy.ResourceChestScreen;
import com.brarenia.StorageProxy.ResourceFilterScreen;
import com.brarenia.Utils.ModEntityAttributes;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniPortScreen;
import com.brarenia.Utils.QuantityIndicator;
import com.brarenia.Utils.ResourceTrackerTooltipComponent;
import com.brarenia.Utils.ResourceTooltipRenderer;
import com.brarenia.customRender.BrareNiaBlockEntityRenderer;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceRendering;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;

public class ClientModInitializer extends AbstractClientModInitializer {
    private static float walkTime = 0.0F;
    // Configurable intensities:
    public static float bobIntensityX = 3.0f; // horizontal sway
    public static float bobIntensityY = 4.0f; // vertical sway
    public static float bobSpeed = 5.0f;      // sine wave speed multiplier
    public static float bobSprintMultiplier = 1.7f; // extra effect when sprinting
    public static float bobPhaseOffset = 0.0f;       // offset in ticks between left/right hands

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientModInitializer.class);
    private static final com.google.common.util.concurrent.RateLimiter effectIncrementer = com.google.common.util.concurrent.RateLimiter.create(5);
    /**
     * Shared slide phase for transfer-effect sprites; onRenderWorld adds 0.01 per render pass and
     * wraps it to 0 at 1.0, so one full slide takes 100 rendered frames whatever the frame rate.
     */
    private static float incrementer = 0;

    @SubscribeEvent
    public static void registerLoaders(net.neoforged.neoforge.client.event.ModelEvent.RegisterGeometryLoaders event) {
        // Registers BrareNiaModelLoader under the id built from "omni_grid_loader";
        // onRegisterCustomModels registers a second instance under ContentIds.omni_grid.
        event.register(ModUtil.OmniIdentifier("omni_grid_loader"), new BrareNiaModelLoader());
    }
    public static Vector2f mhPos;
    public static Vector2f ohPos;
    /**
     * Unit-cube corner offsets per face, relative to the block's minimum corner; each array walks
     * the four corners around the face in order so they form one QUADS primitive. addBlockToBatch
     * reads only the four horizontal faces.
     */
    private static final java.util.Map<Direction, Vec3[]> FACE_CORNERS = java.util.Map.of(
            Direction.UP, new Vec3[]{new Vec3(0, 1, 0), new Vec3(1, 1, 0), new Vec3(1, 1, 1), new Vec3(0, 1, 1)},
            Direction.DOWN, new Vec3[]{new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 0, 1), new Vec3(0, 0, 1)},
            Direction.NORTH, new Vec3[]{new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0), new Vec3(0, 1, 0)},
            Direction.SOUTH, new Vec3[]{new Vec3(0, 0, 1), new Vec3(1, 0, 1), new Vec3(1, 1, 1), new Vec3(0, 1, 1)},
            Direction.WEST,  new Vec3[]{new Vec3(0, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 1), new Vec3(0, 1, 0)},
            Direction.EAST,  new Vec3[]{new Vec3(1, 0, 0), new Vec3(1, 0, 1), new Vec3(1, 1, 1), new Vec3(1, 1, 0)}
    );


    /**
     * Runs handleInputEvents for every mouse button event, then turns a middle-button press into a
     * PickBlockRequest for the targeted block or entity.
     */
    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton.Pre event) {
        handleInputEvents();
        var mc = net.minecraft.client.Minecraft.getInstance();
        // containerMenu equals inventoryMenu only when no other menu is open, so while a chest or
        // any other container menu is open the pick request is not sent.
        if (mc.player == null || mc.player.containerMenu != mc.player.inventoryMenu) return;

        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && event.getAction() == GLFW.GLFW_PRESS) {
            var hit = mc.hitResult;
            if (hit == null) return;

            ItemStack picked = ItemStack.EMPTY;
            switch (hit.getType()) {
                case BLOCK -> {
                    BlockHitResult bhr = (BlockHitResult) hit;
                    var level = mc.level;
                    var pos = bhr.getBlockPos();
                    var state = level.getBlockState(pos);
                    // The clone stack is what the block would give on a creative pick, built from
                    // the exact hit so multi-part blocks can answer per hit location.
                    picked = state.getCloneItemStack(bhr, level, pos, mc.player);
                }
                case ENTITY -> {
                    net.minecraft.world.phys.EntityHitResult ehr = (net.minecraft.world.phys.EntityHitResult) hit;
                    var entity = ehr.getEntity();
                    picked = entity.getPickedResult(hit);
                }
                default -> {
                    // A MISS means the crosshair targets nothing, so no stack exists and no packet
                    // goes out.
                    return; // MISS
                }
            }

            // Blocks or entities with no item form yield an empty stack; only a real stack reaches
            // the server.
            if (picked == null || picked.isEmpty()) return;
            Platform.INSTANCE.sendPacketToServer(new PickBlockRequest(picked));
        }
    }




    /**
     * Binds each menu type to the constructor of its screen; both crafting grid menus, item-opened
     * and block-opened, share BrareNiaScreen.
     */
    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent e) {
        e.register(Menus.INSTANCE.getPortableCraftingGridItem(), BrareNiaScreen::new);
        e.register(Menus.INSTANCE.getPortableCraftingGridBlock(), BrareNiaScreen::new);
        e.register(Menus.INSTANCE.getOmniProxyRemote(), OmniPortScreen::new);
        e.register(Menus.INSTANCE.getResourceChestContainerMenu(), ResourceChestScreen::new);
        e.register(Menus.INSTANCE.getGolemContainerMenu(), GolemScreen::new);
        e.register(Menus.INSTANCE.getOmniFilterData(), ResourceFilterScreen::new);

    }

    @SubscribeEvent
    public static void registerTooltipExtensions(RegisterClientTooltipComponentFactoriesEvent event) {
        // Tooltip data of type ResourceTrackerTooltipComponent is turned into a
        // ResourceTooltipRenderer whenever a tooltip carrying it is drawn.
        event.register(ResourceTrackerTooltipComponent.class, ResourceTooltipRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // Block entity renderers are bound at client setup rather than through an
        // EntityRenderersEvent.
        registerBlockEntityRenderer();
    }

    // Draws the Refined Golem entity with its renderer.
    @SubscribeEvent
    public static void onEntityRenderSetup(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityAttributes.STORAGE_GOLEM.get(), StorageGolemRenderer::new);
    }

    // Supplies the golem model's layer, which StorageGolemRenderer bakes from LAYER_LOCATION.
    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(StorageGolemModel.LAYER_LOCATION, StorageGolemModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent e) {
        // Item rendering for the BrareNia item is delegated to the BlockEntityWithoutLevelRenderer
        // returned by QuantityIndicator.getINSTANCE(), fetched each time the renderer is
        // requested.
        e.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return QuantityIndicator.getINSTANCE();
            }
        }, Items.INSTANCE.getBrareNia());
    }


    /**
     * The user's own view-bobbing preference, saved before onRenderHud forces bobbing off and
     * written back when the override ends; it starts as true.
     */
    private static boolean cachedBob = true;
    /**
     * True while onRenderHud has changed the bob option; it makes the restore happen once per
     * override instead of every frame.
     */
    private static boolean overrideActive = false;

    /**
     * hasOmni from the previous frame, used to spot the frame where an Omni item first appears.
     */
    private static boolean lastHasOmni = false;

    /**
     * Util.getMillis() deadline; while it lies ahead the hand and Curios HUDs are not drawn.
     */
    private static long omniSuppressUntilMs = 0;



    /**
     * Runs after the GUI each frame. First it may show a distant strip for a looked-at grid; then,
     * when a BrareNiaBlockItem is in either hand or worn as a curio, it manages view bobbing,
     * waits out a 500 ms delay and draws the Curios and per-hand resource HUDs.
     */
    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {


        var mc = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        Options opts = mc.options;

        GuiGraphics gui = event.getGuiGraphics();
        Level level = player.level();

        // Raycast from player's eyes
        var hit = getLookedAtBlock(player, level, 64);
        // A miss still yields a BlockHitResult whose position is the block containing the ray's
        // end point, so getBlockEntity there normally finds nothing and the distant HUD is
        // skipped.
        BlockPos pos = hit.getBlockPos();


        BlockEntity be = level.getBlockEntity(pos);

        if (be instanceof AbstractBrareNiaEntity grid) {
            // distanceToSqr returns the squared distance to the block centre, so the limit of 32
            // means about 5.66 blocks: a grid 6 blocks ahead (36) shows the strip, one 5 blocks
            // ahead (25) does not.
            double dist = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (dist > 32) {

                // Check if the block has storage reference
                UUID ref = grid.getStorageReference();
                if (ref != null) {

                    // Get tracker for this ref
                    ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(ref);
                    // Without a tracker for this reference there is nothing to show and the strip
                    // is skipped.
                    if (tracker != null) {
                        renderOmniDistantHud(gui, tracker);
                    }
                }
            }
        }



        // Check if player is holding Omni Grid Items
        boolean hasMain = player.getMainHandItem().getItem() instanceof BrareNiaBlockItem;
        boolean hasOff = player.getOffhandItem().getItem() instanceof BrareNiaBlockItem;
        // Passing false asks for the first equipped BrareNia curio that has a tracker; null means
        // none.
        ClientResourceTracker curioTracker = getCuriosBrareNia(player, false);
        boolean hasCurio = (curioTracker != null);

        // With no Omni item anywhere, an active bob override is undone before returning, so
        // bobbing returns as soon as the item is put away.
        if (!hasMain && !hasOff && !hasCurio) {
            if (overrideActive) {
                opts.bobView().set(cachedBob);
                overrideActive = false;
            }
            return;
        }

        // Hand HUD anchors come from QuantityIndicator; when both are null only the Curios HUD can
        // still draw.
        boolean canRenderHandHUD = (QuantityIndicator.mhPos != null || QuantityIndicator.ohPos != null);

        // Determine if player is moving
        float moveDelta = player.walkDist - player.walkDistO;
        // walkDist grows as the player walks, so a change above 0.001 since last tick counts as
        // moving.
        boolean moving = Math.abs(moveDelta) > 0.001f;

        // Detect current bob setting every frame (before override)
        boolean currentBob = (boolean) opts.bobView().get();

        Screen screen = mc.screen;
        long nowMs = Util.getMillis();

        // --- Cache the user's preference when they are on Options/Video screens ---
        if (screen instanceof OptionsScreen || screen instanceof VideoSettingsScreen) {
            // Whatever value is shown on the options screens is taken as the user's choice, so a
            // change made there becomes the value later restored.
            cachedBob = currentBob;
        }

        // --- Now handle override logic based on player movement/items ---
        boolean hasOmni = (hasMain || hasOff || hasCurio);
        // Bobbing is only suppressed while an Omni item is present and the player moves; standing
        // still lets the restore below run.
        boolean shouldOverride = hasOmni && moving;

        // Apply/remove override based on whether we should be bobbing
        if (shouldOverride && !overrideActive) {
            // The option still holds the user's own setting here, so cache it first
            cachedBob = currentBob;
            // Turn bob off if user had it on when we cached
            if (cachedBob) opts.bobView().set(false);
            // remember to restore when we finish
            overrideActive = true;
        }

        // Restores once when the override ends, then clears the flag so later frames leave the
        // option alone.
        if (!shouldOverride && overrideActive) {
            // Restore to the most recent cached user preference
            opts.bobView().set(cachedBob);
            overrideActive = false;
        }

        // When an Omni item first appears, set a suppress window before drawing the HUD
        if (hasOmni && !lastHasOmni) {
            // Example: if the item appears at nowMs = 10000, the HUD stays hidden until nowMs
            // reaches 10500.
            omniSuppressUntilMs = nowMs + 500L;
        }
        // Stored after the edge check so the next frame compares against this frame's value.
        lastHasOmni = hasOmni;

        // While we are still in the suppression window, skip drawing
        if (hasOmni && nowMs < omniSuppressUntilMs) {
            return;
        }



        // --- Below center ---
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        float targetY = screenH * 0.75f; // 0.5 = center, larger = lower
        // Spacing scales with the GUI size: at a scaled 480×270 window xIncrement is 4.8,
        // yIncrement 5.4 and targetY 202.5.
        float xIncrement = screenW * 0.01f;
        float yIncrement = screenH * 0.02f;

        if (hasCurio) {
            // The first curio tracker is drawn at the left anchor; a second matching curio, found
            // with second = true, is drawn at the right anchor.
            renderCuriosOmniHud(gui, mc, curioTracker, false);
            curioTracker = getCuriosBrareNia(player, true);
            if (curioTracker != null) {
                renderCuriosOmniHud(gui, mc, curioTracker, true);
            }

        }

        if (canRenderHandHUD) {
            // Offhand (left)
            if (hasOff) {
                // The tracker is looked up by the storage reference UUID stored on the offhand
                // stack.
                UUID id = player.getOffhandItem().get(DataComponents.INSTANCE.getStorageReference());
                ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(id);
                if (tracker != null && QuantityIndicator.ohPos != null) {
                    // Offhand icons start ten xIncrements left of ohPos.x and step right by five
                    // xIncrements and up by one yIncrement per slot; at width 480 slot i sits at
                    // ohPos.x − 48 + 24·i.
                    float baseX = QuantityIndicator.ohPos.x - xIncrement * 10;
                    float baseY = targetY;
                    for (int i = 0; i < 4; i++) {
                        Optional<PlatformResourceKey> opt = tracker.resource(i);
                        // Empty slots are skipped but keep their place, so slot 2 stays at its own
                        // position even when slot 1 is empty.
                        if (opt.isEmpty()) continue;
                        long count = tracker.count(i);
                        String formatted = QuantityIndicator.formatQuantity(count);

                        int iconX = (int) (baseX + i * (xIncrement * 5));
                        int iconY = (int) (baseY - i * yIncrement);
                        renderResource(gui, iconX, iconY, opt.get());
                        // Count text sits one xIncrement right of and four yIncrements below the
                        // icon's top-left corner.
                        gui.drawString(mc.font, formatted, (int) (iconX + xIncrement), (int) (iconY + yIncrement * 4), 0xFFFFFF, false);
                    }
                }
            }

            // Mainhand (right)
            if (hasMain) {
                UUID id = player.getMainHandItem().get(DataComponents.INSTANCE.getStorageReference());
                ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(id);
                if (tracker != null && QuantityIndicator.mhPos != null) {
                    // Mirror of the offhand layout: start fifteen xIncrements right of mhPos.x,
                    // one yIncrement higher, and step left for each slot.
                    float baseX = QuantityIndicator.mhPos.x + xIncrement * 15;
                    float baseY = targetY - yIncrement;
                    for (int i = 0; i < 4; i++) {
                        Optional<PlatformResourceKey> opt = tracker.resource(i);
                        if (opt.isEmpty()) continue;
                        long count = tracker.count(i);
                        String formatted = QuantityIndicator.formatQuantity(count);

                        int iconX = (int) (baseX - i * (xIncrement * 5));
                        int iconY = (int) (baseY - i * yIncrement);
                        renderResource(gui, iconX, iconY, opt.get());
                        gui.drawString(mc.font, formatted, (int) (iconX + xIncrement), (int) (iconY + yIncrement * 4), 0xFFFFFF, false);
                    }
                }
            }
        }


    }

    /**
     * Draws a 2×2 grid of icons and counts at 0.6 scale beside the offhand slot, in a dark
     * bordered box; second moves the anchor to the right of the hotbar so two curios can be shown.
     */
    private static void renderCuriosOmniHud(GuiGraphics gui, Minecraft mc, ClientResourceTracker tracker, boolean second) {
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // Hotbar + offhand slot positions
        int hotbarX =0;
        if (second) {
            hotbarX = screenW / 2 + 150;
        }else{
            // The vanilla hotbar is 182 pixels wide and centred, so screenW / 2 − 91 is its left
            // edge; the second box is anchored at screenW / 2 + 150.
            hotbarX = screenW / 2 - 91;
        }
        int hotbarY = screenH - 16;

        // Offhand slot is to the left or right of hotbar depending on main-hand
        HumanoidArm mainHand = mc.options.mainHand().get();
        // Matches the vanilla offhand slot, 26 pixels left of the hotbar for a right main hand and
        // just past its right edge for a left one, measured from the chosen hotbarX.
        int offX = mainHand == HumanoidArm.RIGHT ? hotbarX - 26 : hotbarX + 182;
        int offY = hotbarY;

        PoseStack pose = gui.pose();

        float scale = 0.6f;
        float iconScale = 1.2f;
        int iconSize = 16;
        int padding = 4;

        // 16·2 + 4·3 = 44 units square; at 0.6 scale that is about 26 pixels on screen.
        int bgW = iconSize * 2 + padding * 3;
        int bgH = iconSize * 2 + padding * 3;

        // Compute HUD position (to the left of offhand for Curios slot)
        int hudX = offX - (int) (bgW * scale) - 6;
        // hudX puts the box 6 pixels left of the slot; hudY centres it on offY, since 44·0.6/2 =
        // 13.2 truncates to 13.
        int hudY = offY - (int) (bgH * scale / 2);

        pose.pushPose();
        pose.translate(hudX, hudY, 300); // Z above tooltips/overlays
        // Scaling after the translate keeps the anchor in screen pixels while every fill and icon
        // below uses unscaled local units.
        pose.scale(scale, scale, 1.0f);

        // Background
        int bgColor = 0x77222222;
        gui.fill(0, 0, bgW, bgH, bgColor);

        // Thin border
        int border = 0xFF000000;
        // The border is drawn one unit outside the 0..bgW × 0..bgH box so it does not cover the
        // background.
        gui.fill(-1, -1, bgW + 1, 0, border);           // top
        gui.fill(-1, bgH, bgW + 1, bgH + 1, border);    // bottom
        gui.fill(-1, 0, 0, bgH, border);                // left
        gui.fill(bgW, 0, bgW + 1, bgH, border);         // right

        // Render resources
        for (int i = 0; i < 4; i++) {
            Optional<PlatformResourceKey> opt = tracker.resource(i);
            if (opt.isEmpty()) continue;

            // Slots map to cells as 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; slot 3
            // gives iconX = iconY = 4 + 20 = 24.
            int row = i / 2;
            int col = i % 2;

            int iconX = padding + col * (iconSize + padding);
            int iconY = padding + row * (iconSize + padding);

            // Render icon enlarged
            pose.pushPose();
            // Translating to the icon centre, scaling by 1.2 and translating back by half the icon
            // size makes it grow around its centre, so renderResource can draw at (0, 0).
            pose.translate(iconX + iconSize / 2f, iconY + iconSize / 2f, 0);
            pose.scale(iconScale, iconScale, 1.0f);
            pose.translate(-iconSize / 2f, -iconSize / 2f, 0);

            renderResource(gui, 0, 0, opt.get());
            // Popping here keeps the 1.2 icon scale off the count text.
            pose.popPose();

            // Centered quantity below icon
            long count = tracker.count(i);
            String txt = QuantityIndicator.formatQuantity(count);
            float scaledW = iconSize * iconScale;
            float scaledH = iconSize * iconScale;
            float iconCenterX = iconX + scaledW / 2f;
            float iconBottomY = iconY + scaledH;

            int textX = (int) (iconCenterX - mc.font.width(txt) / 2f);
            // Example for iconY = 4: iconBottomY = 23.2, (int) 24.2 = 24, minus 8 gives textY =
            // 16, so the count overlaps the lower half of the enlarged icon.
            int textY = (int) (iconBottomY + 1) - iconSize / 2;

            // Draw text with shadow
            pose.pushPose();
            // Moves the text forward so it draws in front of the item icon instead of under it.
            pose.translate(0, 0, 350.0f);
            // The shadow copy is drawn first, one pixel down-right in translucent black, then the
            // white text over it.
            gui.drawString(mc.font, txt, textX + 1, textY + 1, 0xAA000000, false);
            gui.drawString(mc.font, txt, textX, textY, 0xFFFFFF, false);
            pose.popPose();
        }

        pose.popPose();
    }


    /**
     * Chooses the ResourceRendering registered for the key's runtime class in the Refined Storage
     * client API and lets it draw at x, y, so item and non-item resources go through one call.
     */
    public static void renderResource(GuiGraphics graphics, int x, int y, PlatformResourceKey resourceKey) {
        ResourceRendering renderer = RefinedStorageClientApi.INSTANCE.getResourceRendering(resourceKey.getClass());
        renderer.render(resourceKey, graphics, x, y);
    }


    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent e) {
        // The mapping has no default key (InputConstants.UNKNOWN) and only triggers in game; it is
        // kept in KeyMappings.INSTANCE so other code can query it.
        final KeyMapping openPortableGrid = new KeyMapping(
                ContentNames.OPEN_omni_grid_TRANSLATION_KEY,
                KeyConflictContext.IN_GAME,
                InputConstants.UNKNOWN,
                "mod.brarenia"
        );
        e.register(openPortableGrid);
        KeyMappings.INSTANCE.setOpenPortableCraftingGrid(openPortableGrid);
    }

    // Track the last menu class we sent a stop packet for
    private static Class<?> lastBlockedMenu = null;
    /**
     * System.currentTimeMillis() of the last stop packet, used for the 500 ms repeat window.
     */
    private static long lastBlockTime = 0;

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        Screen screen = event.getScreen();

        // Only if any flag is true
        Boolean stop = false;
        // An empty map leaves stop false and every screen opens untouched.
        for (Boolean bool : BrareNiaBlockItem.stopClient.values()) {
            if (bool) {
                stop = true;
                break;
            }
        }
        if (stop != null && stop) {
            // Only cancel screens that are container screens
            if (!(screen instanceof ContainerScreen)) return;

            // Only handle ChestMenu
            if (!(mc.player.containerMenu instanceof ChestMenu)) return;

            AbstractContainerMenu menu = mc.player.containerMenu;

            // If we already sent a stop packet for this menu recently, just cancel again
            if (menu.getClass() == lastBlockedMenu && System.currentTimeMillis() - lastBlockTime < 500) {
                event.setCanceled(true);
                return;
            }

            // Send stop packet to server
            Platform.INSTANCE.sendPacketToServer(new StopServerMenuPacket());

            // Cancel client-side screen
            event.setCanceled(true);

            // Remember this menu + time
            lastBlockedMenu = menu.getClass();
            lastBlockTime = System.currentTimeMillis();
        }
    }

    /**
     * Starts true, so a player who is already dead on the first tick also triggers the reset.
     */
    private static boolean wasAlive = true;

    @SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        boolean alive = mc.player.isAlive();

        // When the player has just died
        if (!alive && wasAlive) {
            for (java.util.UUID uuid : BrareNiaBlockItem.stopClient.keySet()) {
                BrareNiaBlockItem.stopClient.put(uuid, false);
            }
        }

        wasAlive = alive;
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        var mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null) return;

        net.minecraft.world.level.Level level = player.level();

        // Process runs before clientEffects is read, once per frame at this stage.
        OmniTransferEffect.Process();

        // Get PoseStack from the event/ viewMatrix
        PoseStack poseStack = event.getPoseStack();

        incrementer += 0.01F; // adjust for speed
        if (incrementer >= 1.0f) {
            incrementer = 0.0f;
        }
        // Every effect's quads go into one buffer bound to rs.png, drawn with a single call in
        // endSpriteBatch.
        BufferBuilder consumer = beginSpriteBatch(ModUtil.OmniIdentifier("textures/particle/rs.png"));
        for (OmniTransferEffect e : OmniTransferEffect.clientEffects) {
            for (int i = 0; i < 4; i++) {
                // i from 0 to 3 picks the north, east, south and west sides, so each effect draws
                // a ring of four sides.
                addBlockToBatch(consumer, poseStack, mc.gameRenderer.getMainCamera(), level, e.blockPos, incrementer, i, e.active, e.color);

            }
        }
        // Draws the batch and turns depth testing back on and blending off before the overlay pass
        // sets its own state.
        endSpriteBatch(consumer);
        OmniBlockTarget[] BlockTargets = null;
        ItemStack item = player.getMainHandItem();
        // A held grid item or proxy remote with a storage reference takes priority over whatever
        // block is looked at.
        if ((item.getItem() instanceof BrareNiaBlockItem || item.getItem() instanceof OmniProxyRemoteItem)
                && item.has(DataComponents.INSTANCE.getStorageReference())) {
            BlockTargets = BrareNiaBlockItem.CLIENT_BLOCK_TARGETS.get(item.get(DataComponents.INSTANCE.getStorageReference()));
        } else {
            // The early returns here come after the sprite batch, so effects are still drawn when
            // no grid is targeted.
            BlockHitResult result = getLookedAtBlock(player, level, 8);
            BlockEntity be = level.getBlockEntity(result.getBlockPos());
            if (!(be instanceof AbstractBrareNiaEntity grid)) return;
            if (grid.getStorageReference() == null) return;
            BlockTargets = BrareNiaBlockItem.CLIENT_BLOCK_TARGETS.get(grid.getStorageReference());
        }

        // Nothing active (or look at air)
        if (BlockTargets == null) return;

        Camera camera = mc.gameRenderer.getMainCamera();

        // Subtracting camPos gives camera-relative vertices, keeping float coordinates small even
        // far from the world origin.
        Vec3 camPos = camera.getPosition();
        // Common render state
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing off, overlays on hidden faces show through blocks in front of them.
        RenderSystem.disableDepthTest();

        // Position + color shader
        RenderSystem.setShader(GameRenderer::getPositionColorShader);


        // Keep GL state
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Pos+Color QUADS buffer (no texture)
        Tesselator tess = Tesselator.getInstance();
        // QUADS with POSITION_COLOR take four position+colour vertices per quad and no texture.
        BufferBuilder buffer = tess.begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // The slot index selects the colour; slot 13 wraps to 13 % 12 = 1, green.
        for (int slot = 0; slot < BlockTargets.length; slot++) {
            OmniBlockTarget target = BlockTargets[slot];

            if (target == null) continue;
            BlockPos pos = target.getPosition();
            Direction face = target.getDirection();

            int color = getColorForSlot(slot, false);
            // Only RGB is unpacked from the ARGB colour and alpha is fixed at 0.4; for 0x80FFA500,
            // r = 1.0, g = 165/255 ≈ 0.65, b = 0.
            float r = ((color >> 16) & 0xFF) / 255f;
            float g = ((color >> 8) & 0xFF) / 255f;
            float b = (color & 0xFF) / 255f;
            float alpha = 0.4f;

            double x = pos.getX() - camPos.x;
            double y = pos.getY() - camPos.y;
            double z = pos.getZ() - camPos.z;
            // The same pose matrix is used for every target because positions are already made
            // camera-relative by hand.
            Matrix4f matrix = poseStack.last().pose();

            Vec3[] corners = getFaceCorners(face);

            // draw both front & back
            addQuadBothSides(buffer, matrix, x, y, z, corners, r, g, b, alpha);
        }

        // Build + upload + draw
        MeshData mesh = buffer.build();
        // build() returns null when no vertex was added, for example when every target slot is
        // null, so nothing is uploaded.
        if (mesh != null) {
            // Draw immediately with the currently bound ShaderInstance
            // (provided by RenderSystem.setShader(GameRenderer::getPositionColorShader))
            BufferUploader.drawWithShader(mesh);
        }

        // Puts depth testing and blending back to their usual state for later rendering.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }


    /**
     * Returns a fresh array per call of the face's corners on its plane, for example x = 1 for
     * EAST; all six directions are covered so no default branch is needed.
     */
    private static Vec3[] getFaceCorners(Direction face) {
        return switch (face) {
            case UP ->
                    new Vec3[]{new Vec3(0, 1, 0), new Vec3(1, 1, 0), new Vec3(1, 1, 1), new Vec3(0, 1, 1)};
            case DOWN ->
                    new Vec3[]{new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 0, 1), new Vec3(0, 0, 1)};
            case NORTH ->
                    new Vec3[]{new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0), new Vec3(0, 1, 0)};
            case SOUTH ->
                    new Vec3[]{new Vec3(0, 0, 1), new Vec3(1, 0, 1), new Vec3(1, 1, 1), new Vec3(0, 1, 1)};
            case WEST ->
                    new Vec3[]{new Vec3(0, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 1), new Vec3(0, 1, 0)};
            case EAST ->
                    new Vec3[]{new Vec3(1, 0, 0), new Vec3(1, 0, 1), new Vec3(1, 1, 1), new Vec3(1, 1, 0)};
        };
    }


    /**
     * Emits the four corners, then the same corners in reverse; the reversed order flips the
     * winding, so one copy faces the camera from either side even with back-face culling. Eight
     * vertices make two quads.
     */
    private static void addQuadBothSides(
            BufferBuilder buffer,
            Matrix4f matrix,
            double x,
            double y,
            double z,
            Vec3[] corners,
            float r,
            float g,
            float b,
            float a) {
        // Front face
        for (Vec3 corner : corners) {
            buffer.addVertex(matrix, (float) (corner.x + x), (float) (corner.y + y), (float) (corner.z + z))
                    .setColor(r, g, b, a);
        }
        // Back face (reverse winding)
        for (int i = corners.length - 1; i >= 0; i--) {
            Vec3 corner = corners[i];
            buffer.addVertex(matrix, (float) (corner.x + x), (float) (corner.y + y), (float) (corner.z + z))
                    .setColor(r, g, b, a);
        }
    }




    /**
     * Sets blending, disables depth testing and binds the sprite texture to unit 0 with the
     * position-texture-colour shader before opening the buffer; the returned builder must be
     * passed to endSpriteBatch to draw and restore state.
     */
    public static BufferBuilder beginSpriteBatch(ResourceLocation spriteTexture) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, spriteTexture);

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );
        return buffer;
    }

    public static void endSpriteBatch(BufferBuilder buffer) {
        // A null mesh means no quads were added, so the draw is skipped but state is still
        // restored.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        // Restore state
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Appends two quads, front and back, for one vertical side of the block at pos, showing a
     * half-width window of one row of a 23-row sprite sheet that slides with slideProgress; here
     * color is a row index, not an RGB value.
     */
    public static void addBlockToBatch(BufferBuilder buffer, PoseStack poseStack, Camera camera,
                                       Level level, BlockPos pos, float slideProgress, int sideIndex, boolean active, int color) {
        Vec3 camPos = camera.getPosition();

        Matrix4f matrix = poseStack.last().pose();

        // Compute block's offset relative to camera
        double x = pos.getX() - camPos.x;
        double y = pos.getY() - camPos.y;
        double z = pos.getZ() - camPos.z;

        // Side face selection by index
        Direction face = switch (sideIndex & 3) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };

        final float frameWidth = 0.5f;
        final float frameHeight = 0.04347826f; // 1/23
        float alpha = 0.6f;

        // Inactive effects run the slide backwards and fade to alpha 0.6·0.7 = 0.42.
        if (!active) {
            slideProgress = 1 - slideProgress;
            alpha = alpha * 0.7f;
        }
        // The window's left edge moves from 0 to 0.5 as progress goes 0 to 1; progress 0.3 gives
        // u0 = 0.15 and u1 = 0.65.
        float u0 = Mth.clamp(slideProgress, 0, 1) * 0.5f;
        float u1 = u0 + frameWidth;
        // The row is clamped to 0..22; row 5 gives v0 = 5/23 ≈ 0.217 and v1 ≈ 0.261.
        int effectIndex = Mth.clamp(color, 0, 22);
        float vBase = effectIndex * frameHeight;
        float v0 = vBase;
        float v1 = vBase + frameHeight;

        float r = 1f;
        float g = 1f;
        float b = 1f;
        Vec3[] base = FACE_CORNERS.get(face);
        Vec3[] corners = new Vec3[4];
        // Inactive effects flatten the side to half a block high by scaling each corner's y.
        double yScale = active ? 1 : 0.5;
        for (int i = 0; i < 4; i++) {
            Vec3 c = base[i];
            corners[i] = new Vec3(c.x, c.y * yScale, c.z);
        }

        // Corners 0 and 1 lie at the bottom and get v1, so the row appears upright; south and west
        // swap u0 and u1, mirroring the strip on those faces. The default branch cannot be
        // reached.
        float[][] faceUvs = switch (face) {
            case NORTH -> new float[][]{{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            case SOUTH -> new float[][]{{u1, v1}, {u0, v1}, {u0, v0}, {u1, v0}};
            case WEST -> new float[][]{{u1, v1}, {u0, v1}, {u0, v0}, {u1, v0}};
            case EAST -> new float[][]{{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            default -> new float[][]{{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        };

        // Front
        for (int i = 0; i < 4; i++) {
            Vec3 c = corners[i];
            buffer.addVertex(matrix, (float) (c.x + x), (float) (c.y + y), (float) (c.z + z))
                    .setUv(faceUvs[i][0], faceUvs[i][1])
                    .setColor(r, g, b, alpha);
        }
        // Back


        for (int i = 3; i >= 0; i--) {
            // The back quad reuses each corner's own UV in reverse order, so the same image shows
            // from the other side.
            Vec3 c = corners[i];
            buffer.addVertex(matrix, (float) (c.x + x), (float) (c.y + y), (float) (c.z + z))
                    .setUv(faceUvs[i][0], faceUvs[i][1])
                    .setColor(r, g, b, alpha);
        }

    }


    public static void registerBlockEntityRenderer() {
        // Binds the BrareNia block entity type to BrareNiaBlockEntityRenderer.
        BlockEntityRenderers.register(BlockEntities.INSTANCE.getBrareNia(), BrareNiaBlockEntityRenderer::new);
    }

    /**
     * Casts a ray from the eyes along the look vector for reachDistance blocks against block
     * outline shapes, ignoring fluids; level.clip returns a BlockHitResult even on a miss.
     */
    public static BlockHitResult getLookedAtBlock(Player player, Level level, double reachDistance) {
        Vec3 eyePos = player.getEyePosition(); // Start from player's eyes
        Vec3 lookVec = player.getLookAngle();  // Direction player is looking
        Vec3 end = eyePos.add(lookVec.scale(reachDistance)); // Reach distance

        // Cast ray
        return level.clip(new ClipContext(eyePos, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    /**
     * ARGB colours per target slot; onRenderWorld uses only the RGB part and applies its own
     * alpha.
     */
    public static final int[] SLOT_COLORS = {
            0x80FF0000, // 0: Red
            0x8000FF00, // 1: Green
            0x800000FF, // 2: Blue
            0x80FFFF00, // 3: Yellow
            0x80FF00FF, // 4: Magenta
            0x8000FFFF, // 5: Cyan
            0x80FFA500, // 6: Orange
            0x80800080, // 7: Purple
            0x80008080, // 8: Teal
            0x808B4513, // 9: Brown
            0x80808080, // 10: Gray
            0x80FFFFFF  // 11: White
    };

    public static int getColorForSlot(int slot, boolean selected) {
        // The modulo wraps slots past the table, so slot 12 is red again.
        int base = SLOT_COLORS[slot % SLOT_COLORS.length];
        return base; // Always keep 50% alpha
    }



    /**
     * Collects the non-empty slots into compact lists, so gaps close up, and draws them as a
     * centred strip 30% down the screen over a dark box with a one-pixel border.
     */
    private static void renderOmniDistantHud(GuiGraphics gui, ClientResourceTracker tracker) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        PoseStack pose = gui.pose();
        List<PlatformResourceKey> resources = new ArrayList<>();
        List<Long> counts = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            Optional<PlatformResourceKey> opt = tracker.resource(i);
            if (opt.isPresent()) {
                resources.add(opt.get());
                counts.add(tracker.count(i));
            }
        }

        if (resources.isEmpty()) return;
        final int ICON_SIZE = 16;
        final int SPACING = 2;

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        int iconY = (int) (screenHeight * 0.3f);
        // Counts sit one pixel below the 16-pixel icon row.
        int textY = iconY + ICON_SIZE + 1;

        int totalWidth = resources.size() * (ICON_SIZE + SPACING) - SPACING;
        // Example: three resources give 3·18 − 2 = 52 pixels; on a 480-wide screen xStart = 214
        // and the box spans 212 to 268.
        int xStart = (screenWidth - totalWidth) / 2;


        // Background padding
        int padX = 2;
        int padY = 1;
        int textHeight = 6;
        int bgLeft = xStart - padX;
        int bgRight = xStart + totalWidth + padX;
        int bgTop = iconY - padY;
        int bgBottom = textY + textHeight + padY;

        // Dark background with alpha
        int bgColor = 0x88222222;
        gui.fill(bgLeft, bgTop, bgRight, bgBottom, bgColor);

        // Thin border (adjust as needed)
        int borderColor = 0xAA000000;
        int borderThickness = 1;
        gui.fill(bgLeft - borderThickness, bgTop - borderThickness, bgRight + borderThickness, bgTop, borderColor);       // top
        gui.fill(bgLeft - borderThickness, bgBottom, bgRight + borderThickness, bgBottom + borderThickness, borderColor); // bottom
        gui.fill(bgLeft - borderThickness, bgTop, bgLeft, bgBottom, borderColor);                                     // left
        gui.fill(bgRight, bgTop, bgRight + borderThickness, bgBottom, borderColor);                                   // right
        // --- end background ---

        int x = xStart;
        for (int i = 0; i < resources.size(); i++) {
            renderResourceHUD(gui, x, iconY, textY, resources.get(i), counts.get(i));
            // 18 equals ICON_SIZE + SPACING, matching totalWidth.
            x += 18; // move to next icon position
        }


    }

    @Nullable
    public static ClientResourceTracker getCuriosBrareNia(Player player, boolean second) {
        // The ModList check comes first so the Curios API is called only when that mod is loaded.
        if (ModList.get().isLoaded("curios") && !CuriosApi.getCuriosInventory(player).isEmpty()) {
            for (int i = 0; i < CuriosApi.getCuriosInventory(player).get().getEquippedCurios().getSlots(); i++) {
                ItemStack itemstack = CuriosApi.getCuriosInventory(player).get().getEquippedCurios().getStackInSlot(i);
                if (itemstack.getItem() == Items.INSTANCE.getBrareNia()) {
                    if (itemstack.has(DataComponents.INSTANCE.getStorageReference()) && UpdateTracker.CLIENT_TRACKERS.containsKey(itemstack.get(DataComponents.INSTANCE.getStorageReference()))) {
                        if (!second) {
                            return UpdateTracker.CLIENT_TRACKERS.get(itemstack.get(DataComponents.INSTANCE.getStorageReference()));
                        } else {
                            second = false;
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Draws one strip entry: a 0.6-scale icon and a 0.6-scale centred count with a drop shadow.
     * Only ItemResource keys produce an item; other resource types leave the stack empty and only
     * the count is drawn.
     */
    private static void renderResourceHUD(GuiGraphics gui, int x, int iconY, int textY, PlatformResourceKey resource, long count) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        PoseStack pose = gui.pose();
        ItemStack stack = ItemStack.EMPTY;
        if (resource instanceof ItemResource itemRes) {
            stack = itemRes.toItemStack();
        }
        // --- Scaled icon ---
        float iconScale = 0.6f;

        pose.pushPose();
        // Scaling between the two translates shrinks the icon around its centre (x + 8, iconY + 8)
        // instead of towards the screen corner.
        pose.translate(x + 8, iconY + 8, 0); // Move to icon center
        pose.scale(iconScale, iconScale, iconScale);
        pose.translate(-(x + 8), -(iconY + 8), 0); // Move back
        gui.renderItem(stack, x, iconY);
        pose.popPose();

        // --- Scaled text ---
        float textScale = 0.6f;
        String text = QuantityIndicator.formatQuantity(count);
        float scaledWidth = mc.font.width(text) * textScale;

        // Example: a count 20 pixels wide scales to 12, so textX = x + 8 − 6 = x + 2, centred
        // under the icon.
        float textX = x + 8 - scaledWidth / 2f; // center text under icon
        float floatTextY = textY;

        pose.pushPose();
        // The text is lifted to z 300 so it draws over the icon.
        pose.translate(textX, floatTextY, 300);
        pose.scale(textScale, textScale, textScale);
        // Slightly offset for shadow
        gui.drawString(mc.font, text, 1, 1, 0x55000000);
        gui.drawString(mc.font, text, 0, 0, 0xFFFFFF);
        pose.popPose();


    }

    @SubscribeEvent
    public static void onRegisterCustomModels(net.neoforged.neoforge.client.event.ModelEvent.RegisterGeometryLoaders event) {
        // Register the custom model loader
        event.register(ContentIds.omni_grid, new BrareNiaModelLoader());
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key e) {
        // Runs the same handleInputEvents as mouse input, for every key event whatever the key or
        // action.
        handleInputEvents();
    }

    // Client side: get looked-at storage reference

    @Nullable
    public static java.util.UUID getStorageReferenceForClient() {
        // Returns the storage reference of an AbstractBrareNiaBlockEntity within 10 blocks along
        // the look direction, or null with no player or level.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;


        // ray cast from player eye
        Vec3 eyePos = mc.player.getEyePosition();
        Vec3 lookVec = mc.player.getLookAngle();
        Vec3 reach = eyePos.add(lookVec.scale(10.0));
        ClipContext ctx = new ClipContext(eyePos, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player);
        BlockHitResult result = mc.level.clip(ctx);
        // A miss or any other block entity fails the pattern match, so the method returns null.
        if (mc.level.getBlockEntity(result.getBlockPos()) != null && mc.level.getBlockEntity(result.getBlockPos()) instanceof AbstractBrareNiaBlockEntity<?> be) {
            return be.getStorageReference();
        }
        return null;
    }


}
