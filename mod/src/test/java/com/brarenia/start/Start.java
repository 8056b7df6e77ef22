/*
 * Loads the mod in one JVM: it sets the dist and which mods count as loaded, constructs
 * ModInitializer on a new mod bus, and posts registration, attribute, capability, payload,
 * client-only and creative tab events in a fixed order. After that it creates a server and posts
 * its starting and started events on the NeoForge bus. The returned Start keeps the bus,
 * container, server and two of the posted events, so callers can inspect or extend what was
 * registered. main boots according to its flags, prints what the brarenia namespace registered,
 * and stops the server.
 */
package com.brarenia.start;

import java.util.ArrayList;
import java.util.List;

import com.brarenia.neoforge.ModInitializer;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The host's part, for a run outside the game: builds the stand-in game, constructs the mod's {@code @Mod}
 * class with a real event bus and posts the host's events in the host's order. Tests start from {@link #boot}.
 * Arguments: {@code curios} starts it with Curios loaded, {@code client} on the client dist.
 */
public final class Start {
    public final IEventBus modBus;
    public final ModContainer container;
    public final MinecraftServer server;
    public final BuildCreativeModeTabContentsEvent creativeTab;
    /**
     * Kept after the boot so that later code, such as GameHarness.chest, can register more block
     * capabilities on the same event.
     */
    public final RegisterCapabilitiesEvent capabilities;

    private Start(IEventBus modBus, ModContainer container, MinecraftServer server,
                  BuildCreativeModeTabContentsEvent creativeTab, RegisterCapabilitiesEvent capabilities) {
        this.modBus = modBus;
        this.container = container;
        this.server = server;
        this.creativeTab = creativeTab;
        this.capabilities = capabilities;
    }

    /**
     * The server's overworld is the level that players and blocks are placed in.
     */
    public ServerLevel level() {
        return server.overworld();
    }

    /** Loads the mod as the host does and starts a server with one level. */
    public static Start boot(boolean curios, Dist dist) {
        // Set before the mod is constructed, so any dist check made during construction or in the
        // events below sees the requested dist.
        FMLEnvironment.dist = dist;
        // Refined Storage is always marked as loaded, and Curios only when asked. Refined Types is
        // not touched here.
        ModList.get().setLoaded("refinedstorage", true);
        ModList.get().setLoaded("curios", curios);

        // boot itself does not guard against a second call; each call builds a new bus and
        // container.
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("brarenia");
        // The instance is not kept, so it only takes effect through the bus and container it was
        // given.
        new ModInitializer(modBus, container);

        // Registries: blocks first, then items, then every other registry.
        List<Registry<?>> registries = new ArrayList<>();
        // Blocks and then items go first, because block items refer to their blocks. The contains
        // check keeps those two from being posted a second time in the loop.
        registries.add(BuiltInRegistries.BLOCK);
        registries.add(BuiltInRegistries.ITEM);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!registries.contains(registry)) {
                registries.add(registry);
            }
        }
        for (Registry<?> registry : registries) {
            // One RegisterEvent is posted for each registry, in the order of the list.
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new EntityAttributeCreationEvent());
        // Player attributes are only modified when Curios is loaded. StartTest relies on this when
        // it expects no brarenia attributes without Curios.
        if (curios) {
            modBus.post(new EntityAttributeModificationEvent(List.of(EntityType.PLAYER)));
        }
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        // The client-only events are posted only on the client dist, and client setup runs last
        // among them.
        if (dist == Dist.CLIENT) {
            // The client's own registration events, then its setup.
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            modBus.post(keys);
            modBus.post(new RegisterClientExtensionsEvent());
            modBus.post(new RegisterClientTooltipComponentFactoriesEvent());
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            modBus.post(renderers);
            modBus.post(new ModelEvent.RegisterGeometryLoaders());
            RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
            modBus.post(screens);
            modBus.post(new FMLClientSetupEvent());
            // Prints counts from the events kept above, as a quick check that client registration
            // ran.
            System.out.println("client: " + screens.getScreens().size() + " menu screens, " + keys.getMappings().size()
                    + " key mappings, " + renderers.getRenderers().size() + " entity renderers");
        }
        // The tab event is keyed to Refined Storage's creative tab id, so it gathers the mod's
        // contributions to that tab.
        BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(
                ResourceKey.create(Registries.CREATIVE_MODE_TAB, RefinedStorageApi.INSTANCE.getCreativeModeTabId()));
        modBus.post(tab);

        // The server is created with empty registry access, only after every mod bus event has
        // been posted.
        MinecraftServer server = new MinecraftServer(RegistryAccess.EMPTY);
        // The server lifecycle events go on the game bus, not the mod bus, starting before
        // started.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Start(modBus, container, server, tab, capabilities);
    }

    /** Stops the server as the host does. */
    public void stop() {
        // Only the stopping event is posted. The server is not ticked or closed here.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void main(String[] args) {
        List<String> flags = List.of(args);
        // The flags can come in any order, and any other argument is ignored. With no arguments it
        // boots the dedicated server dist without Curios.
        Start start = boot(flags.contains("curios"), flags.contains("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            print(registry);
        }
        // Lists the registered payload ids for each direction the registrar knows.
        for (PayloadRegistrar.Flow flow : PayloadRegistrar.Flow.values()) {
            System.out.println("payloads " + flow + ": " + PayloadRegistrar.registered(flow));
        }
        System.out.println("capabilities: " + start.capabilities.getRegistered());
        System.out.println("creative tab: " + start.creativeTab.getEntries().size() + " stacks");
        start.stop();
        System.out.println("server stopped");
    }

    /**
     * Keeps only brarenia ids, sorted by their full string. A registry that has none is not
     * printed.
     */
    private static <T> void print(Registry<T> registry) {
        List<ResourceLocation> ids = registry.keySet().stream()
                .filter(id -> id.getNamespace().equals("brarenia")).sorted(
                        java.util.Comparator.comparing(ResourceLocation::toString)).toList();
        if (!ids.isEmpty()) {
            System.out.println(registry.key().location() + " (" + ids.size() + "): " + ids);
        }
    }
}
