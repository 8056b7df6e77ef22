package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;
import com.brarenia.StorageProxy.ResourceChestScreen;
import com.brarenia.Utils.ButtonCategory;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniPortScreen;
import com.brarenia.Utils.QuantityIndicator;
import com.brarenia.Utils.ResourceTrackerTooltipComponent;
import com.brarenia.customRender.BrareNiaBlockEntityRenderer;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.AbstractBrareNiaEntity;
import com.brarenia.neoforge.Blocks;
import com.brarenia.neoforge.BrareNiaBlock;
import com.brarenia.neoforge.BrareNiaBlockContainerMenu;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaGeometry;
import com.brarenia.neoforge.BrareNiaItemContainerMenu;
import com.brarenia.neoforge.BrareNiaModelLoader;
import com.brarenia.neoforge.BrareNiaScreen;
import com.brarenia.neoforge.KeyMappings;
import com.brarenia.neoforge.Menus;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.OmniResourceSlot;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.neoforge.OmniTransferEffect;
import com.brarenia.neoforge.RequestOmniDataSync;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.neoforge.UpdateTracker;
import com.brarenia.start.GameHarness;
import com.brarenia.start.Start;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.RenderTypeGroup;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs H1-H11: the client side, started on the client dist. */
class ClientJobsTest {
    private static final Start GAME = GameHarness.startClient();
    private static final ItemResource COBBLE = ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE));
    private static final ItemResource DIRT = ItemResource.ofItemStack(new ItemStack(Items.DIRT));
    private static final MultiBufferSource BUFFERS = new MultiBufferSource() {
    };

    @AfterEach
    void disconnectClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.screen = null;
        minecraft.hitResult = null;
    }

    // H1
    @Test
    void menusOpenOnTheirScreensWithTheirWidgets() throws ReflectiveOperationException {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        LocalPlayer client = GameHarness.client(player);
        assertFalse(screens().containsKey(Menus.INSTANCE.getOmniFilterData()));

        player.setItemInHand(InteractionHand.MAIN_HAND, GameHarness.stack("omni_grid", 1));
        GameHarness.tick(2); // the grid gets its storage
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        BrareNiaScreen grid = assertInstanceOf(BrareNiaScreen.class, open(player, client));
        assertInstanceOf(BrareNiaItemContainerMenu.class, grid.getMenu());
        assertEquals(BrareNiaBlockItem.getOrCreate(player.getMainHandItem()), grid.getMenu().storageReference);
        assertTrue(grid.children().size() > 20, "the grid's buttons");
        for (int tab = BrareNiaScreen.CRAFTING_TAB; tab <= BrareNiaScreen.CORE_TAB; tab++) { // every tab draws
            grid.handleTabClick(tab);
            drawHoveringEverywhere(grid);
        }
        grid.handleTabClick(BrareNiaScreen.COMMAND_TAB); // a command slot clicked: its transfer panel
        grid.SelectSlot((OmniResourceSlot) grid.getMenu().slots.stream().filter(OmniResourceSlot.class::isInstance)
                .findFirst().orElseThrow());
        for (ButtonCategory category : ButtonCategory.values()) {
            grid.handleTabClick(category.ordinal());
            drawHoveringEverywhere(grid);
        }

        BlockPos gridPos = EventJobsTest.place(player, GameHarness.stack("omni_grid", 1), new BlockPos(2, 64, 0));
        lookAt(client, gridPos);
        Platform.INSTANCE.getMenuOpener().openMenu(player, (MenuProvider) player.level().getBlockEntity(gridPos));
        BrareNiaScreen placed = assertInstanceOf(BrareNiaScreen.class, open(player, client));
        assertInstanceOf(BrareNiaBlockContainerMenu.class, placed.getMenu());
        assertEquals(((AbstractBrareNiaEntity) player.level().getBlockEntity(gridPos)).getStorageReference(),
                placed.getMenu().storageReference, "the client found the grid it looks at");
        assertTrue(placed.children().size() > 20);

        BlockPos port = new BlockPos(4, 64, 0);
        ProxyJobsTest.place(player, "omni_port_proxy", port);
        ProxyJobsTest.use(player, ItemStack.EMPTY, port, Direction.UP);
        OmniPortScreen portScreen = assertInstanceOf(OmniPortScreen.class, open(player, client));
        assertInstanceOf(OmniPortContainerMenu.class, portScreen.getMenu());
        assertEquals(9, portScreen.getMenu().getResourceSlots().size());

        BlockPos chest = new BlockPos(6, 64, 0);
        player.level().setBlock(chest, Blocks.INSTANCE.getResourceChestBlock().defaultBlockState(), 3);
        ProxyJobsTest.use(player, ItemStack.EMPTY, chest, Direction.UP);
        ResourceChestScreen chestScreen = assertInstanceOf(ResourceChestScreen.class, open(player, client));
        assertInstanceOf(ResourceChestContainerMenu.class, chestScreen.getMenu());
        assertEquals(9, chestScreen.getMenu().getResourceSlots().size());
        for (Screen screen : List.of(portScreen, chestScreen)) { // the redstone side button is there, not drawn
            drawHoveringEverywhere(screen);
            assertInstanceOf(RedstoneModeSideButtonWidget.class, screen.children().get(0));
            assertTrue(renderables(screen).isEmpty());
        }
    }

    // H2
    @Test
    void openGridKeyOpensTheCarriedGridThroughItsPacket() {
        KeyMapping key = post(new RegisterKeyMappingsEvent()).getMappings().get(0);
        assertSame(key, KeyMappings.INSTANCE.getOpenPortableCraftingGrid());
        assertTrue(key.isUnbound());
        ServerPlayer player = GameHarness.player(0, 64, 20);
        LocalPlayer client = GameHarness.client(player);

        key.setDown(true); // nothing carried: the press is used up, nothing opens
        key.setDown(false);
        NeoForge.EVENT_BUS.post(new InputEvent.Key());
        assertSame(player.inventoryMenu, player.containerMenu);

        player.getInventory().setItem(7, GameHarness.stack("omni_grid", 1));
        GameHarness.tick(2);
        client.getInventory().setItem(7, player.getInventory().getItem(7).copy());
        key.setDown(true);
        NeoForge.EVENT_BUS.post(new InputEvent.Key());
        assertInstanceOf(BrareNiaItemContainerMenu.class, player.containerMenu, "the server opened the carried grid");
        assertFalse(key.consumeClick());
    }

    // H5
    @Test
    void heldGridIsDrawnByItsRendererWhichRecordsWhereTheHandIs() {
        BlockEntityWithoutLevelRenderer renderer = post(new RegisterClientExtensionsEvent()).getItemExtensions()
                .get(GameHarness.stack("omni_grid", 1).getItem()).getCustomRenderer();
        assertSame(QuantityIndicator.getINSTANCE(), renderer);
        QuantityIndicator.mhPos = null;
        QuantityIndicator.ohPos = null;
        PoseStack pose = new PoseStack();
        renderer.renderByItem(GameHarness.stack("omni_grid", 1), ItemDisplayContext.GROUND, pose, BUFFERS, 0, 0);
        assertNull(QuantityIndicator.mhPos);
        renderer.renderByItem(GameHarness.stack("omni_grid", 1), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, pose, BUFFERS, 0, 0);
        renderer.renderByItem(GameHarness.stack("omni_grid", 1), ItemDisplayContext.FIRST_PERSON_LEFT_HAND, pose, BUFFERS, 0, 0);
        // The right hand's grid sits right of the screen's middle, the left one's left of it.
        assertTrue(QuantityIndicator.mhPos.x > Minecraft.getInstance().getWindow().getGuiScaledWidth() / 2f
                && QuantityIndicator.ohPos.x < QuantityIndicator.mhPos.x,
                QuantityIndicator.mhPos + " " + QuantityIndicator.ohPos);
        assertEquals(new Matrix4f(), pose.last().pose(), "the pose is left as it was");
    }

    // H3 (with B18's monitor sending the counts)
    @Test
    void hudListsTheMonitoredCountsBesideTheHandAndForADistantGrid() throws InterruptedException {
        ServerPlayer player = GameHarness.player(0, 64, 40);
        LocalPlayer client = GameHarness.client(player);
        ItemStack grid = chargedGrid(player, "omni_monitor_core");
        GridSetup.proxy(grid).getOrCreateStorage().insert(COBBLE, 640, Action.EXECUTE, Actor.EMPTY);
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        ((AbstractBrareNiaContainerMenu) player.containerMenu).trackedContainer.set(1, new ResourceAmount(COBBLE, 1));
        player.closeContainer();
        GameHarness.tick(20);
        UUID ref = BrareNiaBlockItem.getOrCreate(grid);
        assertEquals(COBBLE, UpdateTracker.CLIENT_TRACKERS.get(ref).resource(1).orElseThrow());
        assertEquals(640, UpdateTracker.CLIENT_TRACKERS.get(ref).count(1));

        client.setItemInHand(InteractionHand.MAIN_HAND, grid.copy());
        QuantityIndicator.getINSTANCE().renderByItem(client.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                new PoseStack(), BUFFERS, 0, 0);
        assertTrue(hud().texts.isEmpty(), "not in the first half second");
        Thread.sleep(550);
        RecordingGraphics hand = hud();
        assertEquals(List.of("640"), hand.texts);

        client.walkDist = 1; // walking with a grid: no view bobbing, restored on stopping
        hud();
        assertFalse(Minecraft.getInstance().options.bobView().get());
        client.walkDistO = 1;
        hud();
        assertTrue(Minecraft.getInstance().options.bobView().get());

        BlockPos far = EventJobsTest.place(player, grid, new BlockPos(7, 64, 40));
        client.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        lookAt(client, far);
        RecordingGraphics distant = hud();
        assertEquals(List.of("640"), distant.texts);
        assertEquals(List.of(Items.COBBLESTONE), distant.items.stream().map(ItemStack::getItem).toList());
    }

    // H4
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void blockFaceShowsTheMonitoredCountsAndABoundRemoteQueuesEffects() throws ReflectiveOperationException {
        ServerPlayer player = GameHarness.player(0, 64, 60);
        LocalPlayer client = GameHarness.client(player);
        BlockPos pos = EventJobsTest.place(player, GameHarness.stack("omni_grid", 1), new BlockPos(2, 64, 60));
        lookAt(client, pos);
        AbstractBrareNiaEntity grid = (AbstractBrareNiaEntity) client.level().getBlockEntity(pos);
        BlockEntityRenderer renderer = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context())
                .get(grid.getType());
        assertInstanceOf(BrareNiaBlockEntityRenderer.class, renderer);
        Platform.INSTANCE.sendPacketToClient(player, new UpdateTracker(grid.getStorageReference(),
                new PlatformResourceKey[] {COBBLE, null, DIRT, null}, new long[] {640, 0, 0, 0}));

        RecordingFont font = new RecordingFont();
        Field field = Minecraft.class.getDeclaredField("font");
        field.setAccessible(true);
        Font original = (Font) field.get(Minecraft.getInstance());
        field.set(Minecraft.getInstance(), font);
        PoseStack pose = new PoseStack();
        OmniTransferEffect.clientEffects.clear();
        try {
            renderer.render(grid, 0, pose, BUFFERS, 0, 0);
        } finally {
            field.set(Minecraft.getInstance(), original);
        }
        assertEquals(List.of("640"), font.texts, "an empty count draws no label");
        assertEquals(new Matrix4f(), pose.last().pose());
        assertTrue(OmniTransferEffect.clientEffects.isEmpty());

        ItemStack remote = GameHarness.stack("omni_proxy_remote", 1);
        remote.set(DataComponents.INSTANCE.getStorageReference(), grid.getStorageReference());
        client.setItemInHand(InteractionHand.MAIN_HAND, remote);
        renderer.render(grid, 0, pose, BUFFERS, 0, 0); // game time 0: every 10th tick queues one
        assertEquals(1, OmniTransferEffect.clientEffects.size());
        assertEquals(pos, OmniTransferEffect.clientEffects.get(0).blockPos);
        assertEquals(grid.customModel, OmniTransferEffect.clientEffects.get(0).color);
        OmniTransferEffect.clientEffects.clear();
    }

    // H6
    @Test
    void colourModelLoaderBakesTheBaseModelOfEachColour() {
        Map<ResourceLocation, IGeometryLoader<?>> loaders = post(new ModelEvent.RegisterGeometryLoaders()).getLoaders();
        assertInstanceOf(BrareNiaModelLoader.class, loaders.get(ModUtil.OmniIdentifier("omni_grid_loader")));
        BrareNiaGeometry geometry = assertInstanceOf(BrareNiaGeometry.class,
                loaders.get(ModUtil.OmniIdentifier("omni_grid")).read(new JsonObject(), null));
        List<ResourceLocation> resolved = new ArrayList<>();
        geometry.resolveParents(id -> {
            resolved.add(id);
            return getter -> { };
        }, null);
        assertEquals(23, new HashSet<>(resolved).size());

        // The host bakes each base model; here each gets one quad that names it (missing art: no texture).
        Map<BakedQuad, ResourceLocation> baked = new HashMap<>();
        ModelBaker baker = (id, state) -> {
            BakedQuad quad = new BakedQuad(new int[32], -1, Direction.NORTH, null, true);
            baked.put(quad, id);
            return new SimpleBakedModel.Builder(false, false, false, ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY)
                    .addUnculledFace(quad).build(RenderTypeGroup.EMPTY);
        };
        BakedModel model = geometry.bake(null, baker, material -> null, null, ItemOverrides.EMPTY);
        BlockState lightBlue = Blocks.INSTANCE.getBrareNiaBlock().defaultBlockState()
                .setValue(BrareNiaBlock.CUSTOM_MODEL_DATA, 3);
        List<BakedQuad> block = model.getQuads(lightBlue, null, RandomSource.create(), ModelData.EMPTY, null);
        assertEquals(ModUtil.OmniIdentifier("block/omni_grid/base_light_blue"), baked.get(block.get(0)));

        ItemStack red = GameHarness.stack("omni_grid", 1);
        red.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(14));
        BakedModel item = model.getOverrides().resolve(model, red, null, null, 0);
        assertTrue(item.isCustomRenderer(), "drawn by the item's renderer (H5)");
        assertEquals(ModUtil.OmniIdentifier("block/omni_grid/base_red"),
                baked.get(item.getQuads(null, null, RandomSource.create()).get(0)));
    }

    // H7
    @Test
    void transferEffectsAppearWhereACommandMovedResourcesAndFadeAway() throws InterruptedException {
        ServerPlayer player = GameHarness.player(0, 64, 80);
        LocalPlayer client = GameHarness.client(player);
        ItemStack grid = chargedGrid(player);
        OmniStorageProxy proxy = GridSetup.proxy(grid);
        BlockPos chest = new BlockPos(3, 64, 80);
        OmniTransferEffect.clientEffects.clear();
        proxy.VisibleEffect(player.level(), chest, true); // as a command that moved resources there
        proxy.VisibleEffect(player.level(), chest, false); // the same block again: one effect, updated
        assertEquals(1, OmniTransferEffect.clientEffects.size());
        OmniTransferEffect effect = OmniTransferEffect.clientEffects.get(0);
        assertEquals(chest, effect.blockPos);
        assertFalse(effect.active);
        assertEquals((byte) proxy.color, effect.color);

        client.setItemInHand(InteractionHand.MAIN_HAND, grid.copy()); // its block targets (none set) are outlined too
        assertNotNull(BrareNiaBlockItem.CLIENT_BLOCK_TARGETS.get(BrareNiaBlockItem.getOrCreate(grid)));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack()));
        assertEquals(1, effect.time, "aged once");
        Thread.sleep(1100); // effects age at most once a second
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack()));
        assertTrue(OmniTransferEffect.clientEffects.isEmpty());
    }

    // H8 (with B12's looting on the server)
    @Test
    void armedLootingCancelsTheChestScreenAndTheGridLootsTheChest() {
        ServerPlayer player = GameHarness.player(0, 64, 100);
        LocalPlayer client = GameHarness.client(player);
        ItemStack grid = chargedGrid(player, "omni_looting_core");
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        PacketDistributor.sendToServer(new UpdateCommand(0, new OmniCommand(0, OmniResourceAction.LOOTING.ordinal(),
                OmniResourceDirection.NONE.ordinal(), false, false)));
        open(player, client);
        client.closeContainer();
        player.closeContainer();
        assertTrue(BrareNiaBlockItem.stopClient.get(BrareNiaBlockItem.getOrCreate(grid)), "looting is armed");

        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        assertTrue(openChest(player, client, chest).isCanceled(), "no chest screen");
        OptionsScreen options = new OptionsScreen(null, Minecraft.getInstance().options);
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(options)).isCanceled(), "only chest screens");
        GameHarness.tick(1);
        assertEquals(5, EventJobsTest.stored(grid, Items.COBBLESTONE));
        assertTrue(chest.getItem(0).isEmpty());
        assertSame(player.inventoryMenu, player.containerMenu, "the chest was closed");

        client.setHealth(0); // dying disarms it
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        assertFalse(openChest(player, client, chest).isCanceled());
        GameHarness.tick(1);
        assertEquals(5, chest.getItem(0).getCount());
    }

    // H9 (with C10's block picker on the server)
    @Test
    void middleClickAsksTheServerForThePickedBlocksItem() {
        ServerPlayer player = GameHarness.player(0, 64, 120);
        LocalPlayer client = GameHarness.client(player);
        ItemStack grid = chargedGrid(player, "omni_block_picker");
        GridSetup.proxy(grid).getOrCreateStorage().insert(COBBLE, 10, Action.EXECUTE, Actor.EMPTY);
        player.getInventory().setItem(5, grid);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPos pos = new BlockPos(2, 64, 120);
        player.level().setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState());
        lookAt(client, pos);

        Minecraft.getInstance().hitResult = BlockHitResult.miss(Vec3.atCenterOf(pos), Direction.UP, pos);
        click(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
        Minecraft.getInstance().hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        client.containerMenu = new ChestMenu(null, 1, new SimpleContainer(27)); // a screen is open
        click(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
        assertTrue(player.getMainHandItem().isEmpty());

        client.containerMenu = client.inventoryMenu;
        click(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
        assertEquals(1, player.getMainHandItem().getCount(), "the picked block's item, from storage");
        assertEquals(Items.COBBLESTONE, player.getMainHandItem().getItem());
        assertEquals(9, EventJobsTest.stored(grid, Items.COBBLESTONE));
    }

    // H10 (with the monitor's counts as the server sends them)
    @Test
    void gridTooltipListsTheMonitoredCounts() {
        ServerPlayer player = GameHarness.player(0, 64, 140);
        GameHarness.client(player);
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        GameHarness.tick(2);
        UUID ref = BrareNiaBlockItem.getOrCreate(grid);
        Function<TooltipComponent, ClientTooltipComponent> factory = post(new RegisterClientTooltipComponentFactoriesEvent())
                .getFactories().get(ResourceTrackerTooltipComponent.class);
        assertInstanceOf(HelpTooltipComponent.class, grid.getItem().getTooltipImage(grid).orElseThrow(), "nothing monitored");

        Platform.INSTANCE.sendPacketToClient(player, new UpdateTracker(ref,
                new PlatformResourceKey[] {null, COBBLE, null, DIRT}, new long[] {0, 640, 0, 1234567}));
        ClientTooltipComponent tooltip = factory.apply(grid.getItem().getTooltipImage(grid).orElseThrow());
        assertEquals(24, tooltip.getHeight(), "one row of monitored resources");
        RecordingGraphics graphics = new RecordingGraphics();
        tooltip.renderImage(Minecraft.getInstance().font, 0, 0, graphics);
        assertEquals(List.of("640", "1234567"), graphics.texts);
    }

    // H11
    @Test
    void configButtonOpensTheConfigScreenOfTheModsConfig() {
        IConfigScreenFactory factory = GAME.container.getExtensionPoint(IConfigScreenFactory.class);
        Screen screen = assertInstanceOf(ConfigurationScreen.class,
                factory.createScreen(GAME.container, new OptionsScreen(null, Minecraft.getInstance().options)));
        assertEquals("brarenia", screen.getTitle().getString());
        assertNotNull(GAME.container.getConfig(ModConfig.Type.COMMON));
    }

    // ---- helpers ----

    /** A charged grid in the player's hand (hotbar slot 0) with a disk and the given cores or utilities. */
    private static ItemStack chargedGrid(ServerPlayer player, Object... installs) {
        ItemStack grid = EventJobsTest.grid(player, installs);
        grid.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(Integer.MAX_VALUE, false);
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND); // opening it takes in the energy
        player.closeContainer();
        GameHarness.tick(12); // a first processing tick: the grid knows its owner
        return grid;
    }

    /** The server opens the chest; the client builds its menu and asks whether the chest screen may open. */
    private static ScreenEvent.Opening openChest(ServerPlayer player, LocalPlayer client, SimpleContainer chest) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChestMenu(null, id, chest),
                Component.literal("Chest")));
        ChestMenu menu = new ChestMenu(null, player.containerMenu.containerId, new SimpleContainer(27));
        client.containerMenu = menu;
        return NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(
                new ContainerScreen(menu, client.getInventory(), Component.literal("Chest"))));
    }

    private static void click(int button) {
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS));
    }

    /** Draws nothing, but keeps the texts drawn in the world. */
    private static final class RecordingFont extends Font {
        final List<String> texts = new ArrayList<>();

        @Override
        public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                               MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
            texts.add(text);
            return super.drawInBatch(text, x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
        }
    }

    /** Draws nothing, but keeps what the mod asked to draw. */
    private static final class RecordingGraphics extends GuiGraphics {
        final List<String> texts = new ArrayList<>();
        final List<ItemStack> items = new ArrayList<>();

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            if ((color & 0xFFFFFF) == 0xFFFFFF) { // the text itself, not its shadow
                texts.add(text);
            }
            return super.drawString(font, text, x, y, color, dropShadow);
        }

        @Override
        public void renderItem(ItemStack stack, int x, int y) {
            items.add(stack);
        }
    }

    private static RecordingGraphics hud() {
        RecordingGraphics graphics = new RecordingGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics;
    }

    private static <E extends Event> E post(E event) {
        GAME.modBus.post(event);
        return event;
    }

    /** Draws the screen with the mouse over every part of it, then ticks it. */
    private static void drawHoveringEverywhere(Screen screen) {
        for (int x = 0; x < screen.width; x += 6) {
            for (int y = 0; y < screen.height; y += 6) {
                screen.render(new GuiGraphics(), x, y, 0);
            }
        }
        screen.tick();
    }

    private static List<?> renderables(Screen screen) throws ReflectiveOperationException {
        Field field = Screen.class.getDeclaredField("renderables");
        field.setAccessible(true);
        return (List<?>) field.get(screen);
    }

    /** The screen constructors the mod binds to menu types (the host posts the event once more). */
    private static Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens() {
        return post(new RegisterMenuScreensEvent()).getScreens();
    }

    /** The client receives the block (and its block entity's data) and its player looks at it. */
    private static void lookAt(LocalPlayer client, BlockPos pos) {
        Level server = GAME.level();
        client.level().setBlock(pos, server.getBlockState(pos), 3);
        BlockEntity be = server.getBlockEntity(pos);
        if (be != null) {
            client.level().getBlockEntity(pos).handleUpdateTag(be.getUpdateTag(server.registryAccess()), server.registryAccess());
        }
        client.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
    }

    /**
     * What the client does when the server opened a menu: its copy of the inventory, its menu built from the
     * extra data, then the screen bound to the menu type, shown, drawn once and ticked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Screen open(ServerPlayer player, LocalPlayer client) {
        AbstractContainerMenu opened = player.containerMenu;
        client.containerMenu = client.inventoryMenu; // the previous container was closed
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            client.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        client.getInventory().selected = player.getInventory().selected;
        AbstractContainerMenu menu = opened.getType().create(opened.containerId, client.getInventory(), player.getOpenedMenuData());
        MenuScreens.ScreenConstructor constructor = screens().get(opened.getType());
        assertNotNull(constructor, "no screen for " + opened.getType());
        Screen screen = (Screen) constructor.create(menu, client.getInventory(), Component.literal("Title"));
        client.containerMenu = menu;
        if (menu instanceof AbstractBrareNiaContainerMenu) {
            // Packets arrive at once here: the answer to the sync request the menu sent while being built
            // reaches the client once this menu is open, as it does in the game.
            PacketDistributor.sendToServer(new RequestOmniDataSync());
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.screen = screen;
        screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        screen.render(new GuiGraphics(), 10, 10, 0);
        screen.tick();
        return screen;
    }
}
