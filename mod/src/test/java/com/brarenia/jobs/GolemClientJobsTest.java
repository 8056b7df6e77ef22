/*
 * These client-dist tests cover the golem screen and the golem renderer. The first places a golem
 * on the server, puts a chip into its menu and opens the same menu on a client built by hand. It
 * then clicks the screen's plus button and checks the chip on the server golem. The second posts
 * the renderer and layer registration events on the mod bus, bakes the layers and builds the
 * renderer. It then renders a tier-3 golem. The client helpers write to the Minecraft singleton,
 * and the after-each hook clears it again.
 */
package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.brarenia.RefinedGolem.GolemConfigurationButton;
import com.brarenia.RefinedGolem.GolemContainerMenu;
import com.brarenia.RefinedGolem.GolemScreen;
import com.brarenia.RefinedGolem.StorageGolem;
import com.brarenia.RefinedGolem.StorageGolemModel;
import com.brarenia.RefinedGolem.StorageGolemRenderer;
import com.brarenia.Utils.ModEntityAttributes;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.Menus;
import com.brarenia.start.GameHarness;
import com.brarenia.start.Start;
import com.mojang.blaze3d.vertex.PoseStack;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs F7 (the golem screen and its widgets) and H12 (golem rendering) on the client dist. */
class GolemClientJobsTest {
    /**
     * GAME's mod bus is the bus the registration events are posted on.
     */
    private static final Start GAME = GameHarness.startClient();

    @AfterEach
    void disconnectClient() {
        // client() and openOnClient set these singleton fields, so they are cleared after each
        // test to keep one test's level, player and screen from reaching the next.
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().screen = null;
    }

    @Test
    void golemScreenOpensOnTheGolemsMenuAndItsPlusButtonRaisesTheChipsRuns() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        StorageGolem golem = placeGolem(player, new BlockPos(0, 64, 2));
        GolemContainerMenu serverMenu = openGolem(player, golem);
        // With the chip carried, a left PICKUP click on the first chip slot places the chip there.
        serverMenu.setCarried(GameHarness.stack("golem_logistics_chip", 1));
        serverMenu.clicked(serverMenu.chipSlotList.get(0).index, 0, ClickType.PICKUP, player);

        LocalPlayer client = client(player, golem);
        GolemScreen screen = assertInstanceOf(GolemScreen.class, openOnClient(player, client));
        GolemContainerMenu clientMenu = screen.getMenu();
        assertEquals(golem.getId(), clientMenu.golem.getId());
        // The client menu has three chip slots.
        assertEquals(3, clientMenu.chipSlotList.size());
        // The host's menu sync hands the client the chip slots' contents.
        for (int i = 0; i < clientMenu.chipSlotList.size(); i++) {
            // Each server slot's stack is copied, so the client holds its own stacks.
            clientMenu.chipSlotList.get(i).set(serverMenu.chipSlotList.get(i).getItem().copy());
        }
        List<GolemConfigurationButton> buttons = screen.children().stream()
                .filter(GolemConfigurationButton.class::isInstance).map(GolemConfigurationButton.class::cast).toList();
        // The six buttons are a pair under each of the three chip slots.
        assertEquals(6, buttons.size(), "a minus and a plus button under each chip slot");

        // The first slot's right-hand button adds a run.
        GolemConfigurationButton plus = buttons.subList(0, 2).stream()
                .max(Comparator.comparingInt(GolemConfigurationButton::getX)).orElseThrow();
        // The click lands 1 pixel inside the button.
        assertTrue(screen.mouseClicked(plus.getX() + 1, plus.getY() + 1, 0));
        // After one plus click, the chip in slot 0 of the server golem's aiContainer holds an omni
        // mode of 2.
        assertEquals(2, golem.aiContainer.getItem(0).get(DataComponents.INSTANCE.getOmniMode()));
        // The render has no assertion; it must only complete without an exception while the cursor
        // is over the button.
        screen.render(new GuiGraphics(), plus.getX() + 1, plus.getY() + 1, 0);
    }

    @Test
    void clientStartRegistersTheGolemRendererAndItsModelLayer() {
        // Both events are posted on the mod bus, and the returned events hold what the client
        // start registered.
        EntityRenderersEvent.RegisterLayerDefinitions layers = GAME.modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        EntityRenderersEvent.RegisterRenderers renderers = GAME.modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider<?> provider = renderers.getRenderers().get(ModEntityAttributes.STORAGE_GOLEM.get());
        assertNotNull(provider);
        Map<ModelLayerLocation, LayerDefinition> baked = new HashMap<>();
        // Each layer supplier is baked, and the baked layers become the roots of the model set
        // that the renderer context reads.
        layers.getLayers().forEach((location, definition) -> baked.put(location, definition.get()));
        EntityModelSet models = new EntityModelSet();
        models.setRoots(baked);
        StorageGolemRenderer renderer = assertInstanceOf(StorageGolemRenderer.class,
                provider.create(new EntityRendererProvider.Context(models)));
        assertInstanceOf(StorageGolemModel.class, renderer.getModel());

        // A tier-3 golem carrying cobblestone, as its synced data says while it delivers.
        ServerPlayer player = GameHarness.player(100, 64, 0);
        StorageGolem golem = placeGolem(player, new BlockPos(100, 64, 2));
        golem.setTier(3);
        // The synced data is set directly as it would be while the golem delivers, so that the
        // renderer has a carried resource to draw.
        golem.getEntityData().set(StorageGolem.IS_CARRYING, true);
        golem.getEntityData().set(StorageGolem.CARRIED_RESOURCE, Optional.of(new ItemResource(Items.COBBLESTONE)));
        // The texture path follows the tier, here 3.
        assertEquals("brarenia:textures/entity/golem_tier_3.png", renderer.getTextureLocation(golem).toString());
        renderer.render(golem, 0, 0, new PoseStack(), new net.minecraft.client.renderer.MultiBufferSource() {
        }, 0);
    }

    // ---- helpers ----

    private static StorageGolem placeGolem(ServerPlayer player, BlockPos pos) {
        // The golem item is used on the top face of the block under pos while the player sneaks.
        // The golem is then looked up in the box around pos grown by 1, and get(0) throws if none
        // spawned.
        ItemStack held = GameHarness.stack("refined_golem_1", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(true);
        held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false)));
        player.setShiftKeyDown(false);
        return player.level().getEntitiesOfClass(StorageGolem.class, new AABB(pos).inflate(1)).get(0);
    }

    private static GolemContainerMenu openGolem(ServerPlayer player, StorageGolem golem) {
        // The main hand is emptied before the interaction, which opens the golem's menu.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        golem.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        return assertInstanceOf(GolemContainerMenu.class, player.containerMenu);
    }

    /** The local client's own player, in the client's copy of the level that also holds the golem's copy. */
    private static LocalPlayer client(ServerPlayer player, StorageGolem golem) {
        Minecraft minecraft = Minecraft.getInstance();
        // A new client level shares the server level's registry access, so that entity creation
        // and the menu data can be read on the client side.
        minecraft.level = new ClientLevel(Level.OVERWORLD, player.level().registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile());
        StorageGolem copy = ModEntityAttributes.STORAGE_GOLEM.get().create(minecraft.level);
        // The copy takes the server golem's entity id, so the client menu can find it by that id.
        copy.setId(golem.getId());
        copy.moveTo(golem.getX(), golem.getY(), golem.getZ());
        minecraft.level.addFreshEntity(copy);
        return minecraft.player;
    }

    /** What the client does when the server opened a menu: builds its menu from the extra data, then the screen bound to the menu type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static GolemScreen openOnClient(ServerPlayer player, LocalPlayer client) {
        Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens =
                GAME.modBus.post(new RegisterMenuScreensEvent()).getScreens();
        MenuType<?> type = player.containerMenu.getType();
        assertEquals(Menus.INSTANCE.getGolemContainerMenu(), type);
        // The client menu is built from the extra data the server wrote when it opened the menu,
        // under the same container id.
        GolemContainerMenu menu = (GolemContainerMenu) type.create(player.containerMenu.containerId,
                client.getInventory(), player.getOpenedMenuData());
        MenuScreens.ScreenConstructor constructor = screens.get(type);
        assertNotNull(constructor, "no screen for the golem menu");
        GolemScreen screen = (GolemScreen) constructor.create(menu, client.getInventory(), Component.literal("Refined Golem"));
        // The built menu becomes the client player's open menu, and the screen on the singleton is
        // the one returned.
        client.containerMenu = menu;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.screen = screen;
        // init runs with the window's scaled size, which builds the screen's widgets, including
        // the chip buttons.
        screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        return screen;
    }
}
