/*
 * Bootstraps the mod on NeoForge: the constructor registers the common config, attaches
 * registration, capability, payload and creative-tab handlers to the mod bus and gameplay handlers
 * to the game bus, and fills DeferredRegisters through ForgeRegistryCallback. Gameplay handlers
 * reach Omni Grid storages through BrareNiaBlockItem.GLOBAL_STORAGES, keyed by the storage UUID
 * held on each grid stack. Block-break deposits run in two steps: onBlockBreak queues a task in
 * delayedTasks under a future level-tick count, and onServerTick later runs it, setting
 * depositExcluded just before runDeposit. Curios attributes, listeners and items exist only when
 * Curios is loaded.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.RefinedGolem.GolemChipItem;
import com.brarenia.RefinedGolem.GolemContainerMenu;
import com.brarenia.RefinedGolem.GolemPortBlockEntity;
import com.brarenia.RefinedGolem.HeldGolemItem;
import com.brarenia.RefinedGolem.StorageGolem;
import com.brarenia.RefinedGolem.TwoIntPacket;
import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.StorageProxy.ChipAIType;
import com.brarenia.StorageProxy.DispenserSyncPacket;
import com.brarenia.StorageProxy.OmniDispenser;
import com.brarenia.StorageProxy.OmniPort;
import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.OmniProxyBlockItem;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.StorageProxy.OmniStorageProxyBlockEntity;
import com.brarenia.StorageProxy.ResourceChestBlockEntity;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.StorageProxy.ToolTippedBlockItem;
import com.brarenia.StorageProxy.ToolTippedSimpleItem;
import com.brarenia.Utils.CoreCartridgeRecipeSerializer;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.CurioStatsPacket;
import com.brarenia.Utils.HubDestination;
import com.brarenia.Utils.LootBundleItem;
import com.brarenia.Utils.ModEntityAttributes;
import com.brarenia.Utils.ModEntityDataSerializers;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniBackupKey;
import com.brarenia.Utils.OmniOverclockerItem;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniProxyDisk;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.OmniVoider;
import com.brarenia.Utils.PresetItem;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.brarenia.customRender.OmniClientBlockPacket;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.content.DirectRegistryCallback;
import com.refinedmods.refinedstorage.common.content.RegistryCallback;
import com.refinedmods.refinedstorage.common.support.SimpleItem;
import com.refinedmods.refinedstorage.common.support.packet.PacketHandler;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeDestinations;
import com.refinedmods.refinedstorage.neoforge.api.RefinedStorageNeoForgeApi;
import com.refinedmods.refinedstorage.neoforge.support.energy.EnergyStorageAdapter;
import com.refinedmods.refinedstorage.neoforge.support.resource.ResourceContainerFluidHandlerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;

/**
 * NeoForge builds one instance of this class when it loads the mod with id brarenia, handing it
 * the mod event bus and container. Every registration and listener is attached from the
 * constructor, so instance fields such as rateLimiter and depositExcluded live for the whole game
 * session.
 */
@Mod("brarenia")
public class ModInitializer extends AbstractModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModInitializer.class);
    /**
     * Each DeferredRegister only collects entries under the brarenia namespace. Nothing reaches
     * the game registry until its register(eventBus) call in the matching helper below attaches it
     * to the mod bus.
     */
    private final DeferredRegister<Item> itemRegistry = DeferredRegister.create(BuiltInRegistries.ITEM, "brarenia");
    private final DeferredRegister<MenuType<?>> menuTypeRegistry = DeferredRegister.create(BuiltInRegistries.MENU, "brarenia");
    private final DeferredRegister<Block> blockRegistry = DeferredRegister.create(BuiltInRegistries.BLOCK, "brarenia");
    private final DeferredRegister<RecipeSerializer<?>> recipeSerializerRegistry = DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER, "brarenia");
    /**
     * ATTRIBUTES is attached to the mod bus only inside the Curios check in the constructor. So
     * HEALTH_REGEN and ORE_LUCK are registered, and their holders usable, only when Curios is
     * loaded. The handlers that read them are wired under the same check.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "brarenia");
    /**
     * Both attributes default to 0 and are clamped to the range 0 to 1024. setSyncable(true) makes
     * the server send their values to the client, so client-side displays see the same numbers.
     */
    public static final DeferredHolder<Attribute, Attribute> HEALTH_REGEN = ATTRIBUTES.register("health_regen", () -> new RangedAttribute("attribute.brarenia.health_regen", 0, 0.0, 1024).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> ORE_LUCK = ATTRIBUTES.register("ore_luck", () -> new RangedAttribute("attribute.brarenia.ore_luck", 0, 0.0, 1024).setSyncable(true));

    /**
     * Guava's RateLimiter at 0.4 permits per second grants one permit every 2.5 seconds.
     * onLeftClickBlock uses the non-blocking tryAcquire, so extra clicks inside that window are
     * dropped rather than delayed. The limiter is a single instance field, so every player's
     * remote-target clicks draw on the same budget.
     */
    private final RateLimiter rateLimiter = RateLimiter.create(0.4);
    private final DeferredRegister<BlockEntityType<?>> blockEntityTypeRegistry = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "brarenia");
    /**
     * Maps each of the sixteen vanilla dyes to the chat colour used by onAnvilUpdate. Chat
     * formatting has no orange, brown or pink, so orange uses GOLD, brown uses DARK_RED, and
     * magenta and pink share LIGHT_PURPLE. Map.ofEntries rejects duplicate keys, so listing a dye
     * twice fails when the class loads.
     */
    private static final Map<Item, ChatFormatting> DYE_COLORS = Map.ofEntries(
            Map.entry(net.minecraft.world.item.Items.WHITE_DYE, ChatFormatting.WHITE),
            Map.entry(net.minecraft.world.item.Items.LIGHT_GRAY_DYE, ChatFormatting.GRAY),
            Map.entry(net.minecraft.world.item.Items.GRAY_DYE, ChatFormatting.DARK_GRAY),
            Map.entry(net.minecraft.world.item.Items.BLACK_DYE, ChatFormatting.BLACK),
            Map.entry(net.minecraft.world.item.Items.RED_DYE, ChatFormatting.RED),
            Map.entry(net.minecraft.world.item.Items.ORANGE_DYE, ChatFormatting.GOLD),
            Map.entry(net.minecraft.world.item.Items.YELLOW_DYE, ChatFormatting.YELLOW),
            Map.entry(net.minecraft.world.item.Items.BROWN_DYE, ChatFormatting.DARK_RED),
            Map.entry(net.minecraft.world.item.Items.LIME_DYE, ChatFormatting.GREEN),
            Map.entry(net.minecraft.world.item.Items.GREEN_DYE, ChatFormatting.DARK_GREEN),
            Map.entry(net.minecraft.world.item.Items.LIGHT_BLUE_DYE, ChatFormatting.AQUA),
            Map.entry(net.minecraft.world.item.Items.CYAN_DYE, ChatFormatting.DARK_AQUA),
            Map.entry(net.minecraft.world.item.Items.BLUE_DYE, ChatFormatting.BLUE),
            Map.entry(net.minecraft.world.item.Items.PURPLE_DYE, ChatFormatting.DARK_PURPLE),
            Map.entry(net.minecraft.world.item.Items.MAGENTA_DYE, ChatFormatting.LIGHT_PURPLE),
            Map.entry(net.minecraft.world.item.Items.PINK_DYE, ChatFormatting.LIGHT_PURPLE)
    );


    /**
     * Adapts Refined Storage's registry callback to a DeferredRegister. Only the path of the id is
     * used, so every entry lands in the register's own namespace, brarenia.
     */
    private record ForgeRegistryCallback<T> (DeferredRegister<T> registry) implements RegistryCallback<T> {
        @Override
        public <R extends T> Supplier<R> register(final ResourceLocation id, final Supplier<R> value) {
            return registry.register(id.getPath(), value);
        }
    }

    /**
     * Holds the data component types queued by registerDataComponents, which also attaches it to
     * the mod bus.
     */
    private final DeferredRegister<DataComponentType<?>> dataComponentTypeRegistry = DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, "brarenia");

    /**
     * One provider set is shared by registerBlocks and registerBlockEntities, so blocks and their
     * block entity types are built from the same constructors. The six providers are passed by
     * position, so their order has to follow the BlockEntityProviders constructor.
     */
    private static final BlockEntityProviders BLOCK_ENTITY_PROVIDERS = new BlockEntityProviders(
            BrareNiaBlockEntity::createNormal,
            OmniStorageProxyBlockEntity::createNormal,
            OmniPort::createNormal,
            OmniDispenser::create,
            ResourceChestBlockEntity::new,GolemPortBlockEntity::new
    );


    /**
     * Mod-bus handler, attached only when Curios is loaded. It adds ORE_LUCK and HEALTH_REGEN to
     * the player entity type, so getAttributeValue and curio modifiers have an attribute instance
     * to act on. The add is skipped when the event does not list the player type.
     */
    @SubscribeEvent
    public void onEntityAttributeModify(final EntityAttributeModificationEvent event){
        if(event.getTypes().contains(EntityType.PLAYER)) {
           event.add(EntityType.PLAYER, ORE_LUCK);
            event.add(EntityType.PLAYER, HEALTH_REGEN);
        }

    }
    /**
     * Registers the RESOURCE_OPT serializer in vanilla's EntityDataSerializers table so that
     * synched entity data of that type can be encoded. It has to have run before any entity
     * defining such data is synced.
     */
    public static void registerGolemDataSync(){
        EntityDataSerializers.registerSerializer(ModEntityDataSerializers.RESOURCE_OPT.get());
    }


    /**
     * Runs once at mod load and attaches every listener and DeferredRegister before any registry
     * or lifecycle event fires. Those events only reach handlers already on a bus. Handlers on
     * eventBus receive mod lifecycle and registration events; handlers on NeoForge.EVENT_BUS
     * receive in-game events.
     */
    public ModInitializer(final IEventBus eventBus, final ModContainer modContainer) {
        final ConfigImpl config = new ConfigImpl();
        // The config is registered as COMMON, so one spec applies on both client and server. Its
        // values are read through Platform.getConfig() by validateRemote, onCurioAttributes,
        // onServerStarted and others.
        modContainer.registerConfig(ModConfig.Type.COMMON, config.getSpec());

        // Installs the supplier behind Platform.getConfig(). It is set first so that every handler
        // registered afterwards can reach the config.
        Platform.setConfigProvider(() -> config);

        NeoForge.EVENT_BUS.addListener(this::onLeftClickBlock);


        // Client-only handlers are attached only on the physical client, so a dedicated server
        // never loads ClientModInitializer or the client classes it refers to. Mod-bus entries
        // cover screens, key mappings, models and renderers; game-bus entries cover world
        // rendering, HUD, input and client ticks. The config screen extension gives the mod list
        // an editor for the COMMON config registered above.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            eventBus.addListener(ClientModInitializer::onRegisterMenuScreens);
            eventBus.addListener(ClientModInitializer::onRegisterKeyMappings);
            eventBus.addListener(ClientModInitializer::onRegisterCustomModels);
            eventBus.addListener(ClientModInitializer::registerLoaders);
            eventBus.addListener(ClientModInitializer::onClientSetup);
            eventBus.addListener(ClientModInitializer::onEntityRenderSetup);
            eventBus.addListener(ClientModInitializer::registerLayers);
            eventBus.addListener(ClientModInitializer::onRegisterClientExtensions);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onRenderWorld);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onScreenOpening);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onRenderHud);
            modContainer.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
            eventBus.addListener(ClientModInitializer::registerTooltipExtensions);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onMouseInput);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onKeyInput);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onClientTick);


        }

        // All Curios-dependent pieces sit behind one isLoaded check. onCurioAttributes names a
        // Curios event class. onBlockBreakWithCurios and onEntityAttributeModify use ORE_LUCK and
        // HEALTH_REGEN, which are only registered when ATTRIBUTES is attached here.
        if(ModList.get().isLoaded("curios")){
            NeoForge.EVENT_BUS.addListener(this::onCurioAttributes);
            NeoForge.EVENT_BUS.addListener(this::onBlockBreakWithCurios);
            eventBus.addListener(this::onEntityAttributeModify);
            ATTRIBUTES.register(eventBus);


        }

        // The entity register and the ModEntityAttributes::onAttributes listener below are
        // attached whether or not Curios is present.
        ModEntityAttributes.ENTITIES.register(eventBus);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);

        NeoForge.EVENT_BUS.addListener(this::onServerStarted);

        // Content registration only fills DeferredRegisters. The suppliers passed in run later,
        // when NeoForge fires each RegisterEvent.
        registerContent(eventBus);


        registerRecipeSerializers(eventBus);

        // onAnvilUpdate is static, so it is attached by class reference rather than through this.
        NeoForge.EVENT_BUS.addListener(ModInitializer::onAnvilUpdate);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        eventBus.addListener(this::onRegister);
        eventBus.addListener(this::registerCapabilities);
        eventBus.addListener(this::registerCreativeModeTabListener);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onCrafted);
        NeoForge.EVENT_BUS.addListener(this::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(this::onMobDrops);
        ModEntityDataSerializers.SERIALIZERS.register(eventBus);
        eventBus.addListener(ModEntityAttributes::onAttributes);
        NeoForge.EVENT_BUS.addListener(this::onItemSpawn);
        NeoForge.EVENT_BUS.addListener(this::onExplosionDetonate);
        // Payload registration is a mod-bus event, so registerPackets goes on eventBus even though
        // the payloads are used in play.
        eventBus.addListener(this::registerPackets);

    }

    /**
     * The order here only fixes which register is attached first. Blocks, items and block entity
     * types are built later by their suppliers during the registry events. Item suppliers can call
     * Blocks.INSTANCE getters because NeoForge fires the block registry before the item registry.
     */
    private void registerContent(final IEventBus eventBus) {
        registerBlocks(eventBus);
        registerItems(eventBus);
        registerBlockEntities(eventBus);
        registerMenus(eventBus);
        registerDataComponents(eventBus);
    }

    /**
     * Routes the shared serializer registration through recipeSerializerRegistry, then attaches it
     * to the mod bus so both serializers exist before recipes are loaded.
     */
    private void registerRecipeSerializers(final IEventBus eventBus) {
        this.registerRecipeSerializers(new ForgeRegistryCallback<>(recipeSerializerRegistry));
        recipeSerializerRegistry.register(eventBus);
    }

    /**
     * Registers the grid and cartridge crafting serializers under the brarenia namespace. Recipe
     * data selects a serializer by these ids.
     */
    protected final void registerRecipeSerializers(final RegistryCallback<RecipeSerializer<?>> callback) {
        callback.register(ModUtil.OmniIdentifier("omni_grid_assemble"), BrareNiaRecipeSerializer::new);
        callback.register(ModUtil.OmniIdentifier("core_cartridge_assemble"), CoreCartridgeRecipeSerializer::new);
    }
    /**
     * When an Omni Grid block item is crafted, carries the storage reference, custom name and
     * block entity data over from a grid item among the crafting inputs. The result therefore
     * keeps the same storage UUID and the same GLOBAL_STORAGES entry. The three components are
     * copied from each matching input in slot order, so with two grids in the inputs, the later
     * slot's values end up on the result.
     */
    public void onCrafted(PlayerEvent.ItemCraftedEvent event){
        ItemStack s = event.getCrafting();
        Player player = event.getEntity();

        // Any other crafted item is left untouched.
        if (!(s.getItem() instanceof BrareNiaBlockItem)){
            return;
        }

        for (int i = 0; i < event.getInventory().getContainerSize(); i++) {
            ItemStack itemStack = event.getInventory().getItem(i);
            if (itemStack.getItem() instanceof BrareNiaBlockItem) {
                s.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), itemStack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, itemStack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME));
                s.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA, itemStack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA));

            }
        }


    }

    /**
     * Clears VirtualContainerUtil.disabledSaving, which onServerStopping sets after its final
     * save. The flag is static, so without this reset it would carry into the next server started
     * in the same game session, such as reopening a singleplayer world.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event){
        VirtualContainerUtil.disabledSaving = false;

    }
    /**
     * Before shutdown, saves every storage in GLOBAL_STORAGES, then sets disabledSaving. The flag
     * is set only after the loop, so these final saves run before it takes effect.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event){
        // Every save uses the overworld level, whatever dimension each grid was in.
        ServerLevel serverLevel = event.getServer().overworld();

        for (OmniStorageProxy prox : BrareNiaBlockItem.GLOBAL_STORAGES.values()){
            VirtualContainerUtil.SaveProxxyInfo(prox.id, serverLevel);

        }
        VirtualContainerUtil.disabledSaving = true;

    }

    /**
     * Returns the Omni Grid block entity that a remote item may use, or null when access is
     * refused. It resolves the grid's level and position from the proxy. It needs a ServerPlayer,
     * a running server, a loaded level and an AbstractBrareNiaBlockEntity at that position. Then
     * either PROXY_ACCESSOR grants access from anywhere, or the player must be in the same level
     * and within range of the block's centre.
     */
    @Nullable
    public static AbstractBrareNiaBlockEntity<?> validateRemote(OmniStorageProxy proxy, Player player){
        // A null proxy or a client-side player gives null. Callers show this the same way as out
        // of range.
        if (proxy == null || !(player instanceof ServerPlayer serverPlayer)){
            return null;
        }
        MinecraftServer server = serverPlayer.getServer();
        if (server == null){
            return null;
        }
        // getLevel returns null for a dimension key the server does not have.
        ServerLevel targetLevel = server.getLevel(proxy.levelKey);
        if (targetLevel == null){
            return null;
        }
        // Anything other than a grid block entity at the stored position, including no block
        // entity at all, ends in the final return null.
        BlockEntity be = targetLevel.getBlockEntity(proxy.blockPos);
        if (be instanceof AbstractBrareNiaBlockEntity<?> grid){
            // PROXY_ACCESSOR skips both the dimension check and the distance limit.
            if (proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
                return grid;
            }
            // Without the accessor the player must be in the grid's own level, since a distance
            // between different levels has no meaning.
            if (player.level() != targetLevel){
                return null;
            }
            // Range in blocks is the configured base plus a per-upgrade extra multiplied by
            // proxy.getRange(). For example, base 32, extra 16 and a getRange() of 2 give 64
            // blocks, so maxDistanceSq is 4096.
            int baseRange = Platform.getConfig().getBrareNia().getProxyBaseRange();
            int bonusRange = Platform.getConfig().getBrareNia().getProxyExtraRangePerUpgrade() * proxy.getRange();
            int maxRange = baseRange + bonusRange;
            // Casting to double before squaring keeps a large configured range from overflowing
            // int.
            double maxDistanceSq = (double) maxRange * maxRange;

            // Distance is taken to the block's centre (+0.5 on each axis) and compared squared,
            // which avoids a square root. A player exactly at the limit still passes, since only a
            // greater value fails.
            double playerDistanceSq = player.distanceToSqr(
                    proxy.blockPos.getX() + 0.5,
                    proxy.blockPos.getY() + 0.5,
                    proxy.blockPos.getZ() + 0.5
            );

            if (playerDistanceSq > maxDistanceSq) {
                return null;
            }

            return grid;

        }
        return null;

    }

    /**
     * Shift-left-clicking a block that has a block entity stores or removes a block target. Core
     * cartridges (UtilityBundle) and Golem chips keep a single target in their link component.
     * Omni Grid items and remote items edit the grid's shared blockTargets array, either toggling
     * an entry with the same position and face or filling the first free slot. Runs on the server
     * only.
     */
    @SubscribeEvent
    public void onLeftClickBlock(final PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide){
            return;
        }
        Player player = event.getEntity();

        // Without sneaking, the click is left to vanilla and other mods.
        if (!player.isShiftKeyDown()) {
            return;
        }

        BlockPos pos = event.getPos();
        Direction face = event.getFace();
        BlockState state = event.getLevel().getBlockState(pos);

        // Checked before the event is cancelled, so a player who may not interact with this block
        // still gets ordinary left-click behaviour.
        if (!InteractionUtils.canInteractWithBlock(player, player.level(), pos, face)) {
            return;
        }
        ItemStack serverHeld = player.getInventory().getSelected();

        // Only these four held item classes are handled. Anything else returns with the event
        // uncancelled.
        if (!(serverHeld.getItem() instanceof BrareNiaBlockItem) && !(serverHeld.getItem() instanceof OmniProxyRemoteItem)
                && !(serverHeld.getItem() instanceof UtilityBundle) && !(serverHeld.getItem() instanceof GolemChipItem)) {
            return;
        }
        // Cancelled before the block entity check, so clicking a plain block with one of these
        // items does nothing rather than hitting or breaking it.
        event.setCanceled(true);

        // Targets must be blocks with a block entity. Other blocks end the click here with the
        // event already cancelled.
        BlockEntity be = event.getLevel().getBlockEntity(pos);
        if (be == null){
            return;
        }


        ItemStack held = serverHeld;

        // Cartridge and chip path: stores the clicked block's item, position, face and dimension
        // in the link component. Clicking the stored position on the same face clears it; any
        // other block or face replaces it. The true argument shows each message above the hotbar
        // instead of in chat.
        if ((serverHeld.getItem() instanceof UtilityBundle) || (serverHeld.getItem() instanceof GolemChipItem)){
            DataComponentType<OmniBlockTarget> comp = DataComponents.INSTANCE.getLink();
            OmniBlockTarget existing = held.get(comp);

            OmniBlockTarget clicked = new OmniBlockTarget(
                    state.getBlock().asItem(),
                    pos,face ,
                    player.level().dimension()
            );
            if (existing != null) {
                boolean samePos = existing.getPosition().equals(pos);
                boolean sameFace = existing.getDirection() == face;

                if (samePos && sameFace) {
                    held.remove(comp);
                    player.displayClientMessage(Component.literal("Removed stored block target.")
                            .withStyle(ChatFormatting.YELLOW), true);
                } else {
                    held.set(comp, clicked);
                    player.displayClientMessage(Component.literal("Replaced stored target: " +  pos.toShortString())
                            .withStyle(ChatFormatting.GREEN), true);
                }
            } else {
                held.set(comp, clicked);
                player.displayClientMessage(Component.literal("Stored block target: " +  pos.toShortString())
                        .withStyle(ChatFormatting.GREEN), true);
            }

            event.setCanceled(true);
            return;
        }

        // Looks up the grid storage by the held stack's storage-reference UUID. A UUID with no
        // loaded storage gives null.
        OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        AbstractBrareNiaBlockEntity abs = null;
        // Remote items must reach the grid block itself. validateRemote also returns null when
        // proxxy is null, so that case shows the out-of-range message too. abs stays null for Omni
        // Grid items, which carry their storage directly.
        if (serverHeld.getItem() instanceof OmniProxyRemoteItem){
            abs = validateRemote(proxxy, player);
            if (abs == null){
                player.displayClientMessage(Component.literal("Omni Grid out of range!").withStyle(ChatFormatting.RED), true);
                return;
            }
        }


        // For Omni Grid items, a missing storage or missing cached command data ends the click
        // silently; the event is already cancelled.
        if (proxxy == null){
            return;
        }
        OmniCommandData data = proxxy.getCachedData();
        if (data == null){
            return;

        }
        // Number of slots searched: 8 normally, 12 with REMOTE_BOOSTER. Only the first max entries
        // of blockTargets are read or written. Targets left at indices 8 to 11 after the booster
        // is removed are neither matched nor overwritten.
        int max = 8;
        if (proxxy.utilityTypes.contains(UtilityType.REMOTE_BOOSTER)){
            max = 12;
        }

        // The permit is taken before the core check, so a click without the Remote core still uses
        // up the 2.5-second window.
        if (!rateLimiter.tryAcquire()){
            return;
        }
        // Both adding and removing targets need the Remote core.
        if (!data.isCoreInstalled(CoreTypes.REMOTE)) {
            player.displayClientMessage(Component.literal("Missing Omni Remote Core!").withStyle(ChatFormatting.RED), true);
            return;
        }

        // First pass toggles. A target with the same position and face in any searched slot is
        // cleared and the method returns, so a second click on the same face removes what the
        // first click added. Example: max is 8 and index 3 holds the clicked chest's north face;
        // blockTargets[3] becomes null and no slot is filled.
        for (int i = 0; i < max; i++) {
            OmniBlockTarget existing = data.blockTargets[i];
            if (
                    existing != null &&
                            existing.getPosition().equals(pos) &&
                            existing.getDirection() == face) {
                data.blockTargets[i] = null;
                player.displayClientMessage(
                        Component.literal("Removed block target [" + pos + " " + face + "]")
                                .withStyle(ChatFormatting.YELLOW),
                        false
                );
                // uuid is the same key that proxxy was looked up by.
                UUID uuid = serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                // A remote item only updates the grid block entity: the client gets the new target
                // list, the controller is refreshed from data, and the block entity is marked for
                // saving. The Omni Grid item path instead saves the storage itself, writes the
                // held stack back to its slot, resyncs it to the client and marks the storage
                // dirty.
                if (serverHeld.getItem() instanceof OmniProxyRemoteItem){
                    if (abs != null) {
                        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(proxxy.id, proxxy.getCachedData().blockTargets));
                        abs.updateOmniController(data);
                        abs.markDataDirty();
                    }
                }
                else {
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(uuid, data.blockTargets));
                    VirtualContainerUtil.SaveProxxyInfo(proxxy.id, event.getLevel());
                    // Writing the same stack back into the selected slot, then sending that slot
                    // directly, makes the client show the changed item without waiting for the
                    // next menu sync.
                    player.getInventory().setItem(player.getInventory().selected, serverHeld);
                    syncHeldSlotNow((ServerPlayer) player);
                    // The storage is marked dirty so the removed target is dropped from its tasks.
                    proxxy.setDirty(true);
                }

                event.setCanceled(true);
                return;
            }
        }

        // Second pass: the first empty searched slot receives the new target, and the message
        // numbers slots from 1, so index 0 shows as slot 1. If every searched slot is filled, the
        // loop ends without a change and the final message is shown.
        for (int i = 0; i < max; i++) {
            if (data.blockTargets[i] == null) {
                data.blockTargets[i] = new OmniBlockTarget(
                        state.getBlock().asItem(),
                        pos,
                        face,
                        player.level().dimension()
                );
                player.displayClientMessage(
                        Component.literal(
                                        "Added " + state.getBlock().asItem().getName(serverHeld).getString() +
                                        " at " + pos + " " + face + " to block target slot " + (i + 1)
                                )
                                .withStyle(ChatFormatting.GREEN),
                        false
                );
                UUID uuid = serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());

                // The remote item path mirrors the removal case and returns early, so the grid
                // item's save and slot resync below are skipped.
                if (serverHeld.getItem() instanceof OmniProxyRemoteItem){
                    if (abs != null) {
                        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(proxxy.id, proxxy.getCachedData().blockTargets));
                        abs.updateOmniController(data);
                        abs.markDataDirty();
                    }
                    return;
                }
                // For an Omni Grid item, the storage is saved at once, the inventory is flagged
                // changed and broadcast, and the held slot is also pushed directly with
                // syncHeldSlotNow.
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(uuid, data.blockTargets));
                VirtualContainerUtil.SaveProxxyInfo(proxxy.id, event.getLevel());
                player.getInventory().setItem(player.getInventory().selected, serverHeld);
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                syncHeldSlotNow((ServerPlayer) player);

                proxxy.setDirty(true);
                event.setCanceled(true);
                return;
            }
        }


            // Reached only when no searched slot was free. The event is already cancelled.
            player.displayClientMessage(
                    Component.literal("No empty block target slots available!")
                            .withStyle(ChatFormatting.RED),
                    false
            );

    }
    /**
     * Sends the main-hand stack to its owner as a single slot update in the player's inventory
     * menu, using that menu's container id and current state id.
     */
    private static void syncHeldSlotNow(final ServerPlayer sp) {
        int containerId = sp.inventoryMenu.containerId;
        int stateId = sp.inventoryMenu.getStateId();
        // Inventory menu slots 36 to 44 are the hotbar, so hotbar index 0 maps to slot 36 and
        // index 8 to slot 44.
        int slotInContainer = sp.getInventory().selected + 36; // hotbar index as slot id within inventoryMenu

        ItemStack held = sp.getMainHandItem();

        sp.connection.send(new ClientboundContainerSetSlotPacket(containerId, stateId, slotInContainer, held));
    }

    /**
     * Vanilla's 3D data value: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
     */
    public static int toNumber(Direction dir){
        return dir.get3DDataValue();

    }
    public static boolean isPatchouliInstalled() {
        return ModList.get().isLoaded("patchouli");
    }

    /**
     * Builds the callback around itemRegistry, queues every item, then attaches the register to
     * the mod bus, as the other register helpers do.
     */
    private void registerItems(final IEventBus eventBus) {
        final RegistryCallback<Item> callback = new ForgeRegistryCallback<>(itemRegistry);
        registerCustomItems(callback);
        itemRegistry.register(eventBus);
    }

    /**
     * Each Items.INSTANCE setter receives the supplier that callback.register returns. The Items
     * getters therefore resolve only after the item registry event has run, and the item objects
     * themselves are built inside that event.
     */
    private void registerCustomItems(final RegistryCallback<Item> callback) {
        Items.INSTANCE.setBrareNia(callback.register(ContentIds.omni_grid, () -> new BrareNiaBlockItem(Blocks.INSTANCE.getBrareNiaBlock()) {
        }));
        Items.INSTANCE.setOmniProxyBlock(callback.register(ModUtil.OmniIdentifier("omni_storage_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getStorageProxyBlock(), new Item.Properties(), BlockEntities.INSTANCE::getOmniProxxy, Component.literal("Grants a RS2 network access to an Omni Grids storage. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setProxyController(callback.register(ModUtil.OmniIdentifier("omni_controller_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getStorageProxyController(), new Item.Properties(), BlockEntities.INSTANCE::getOmniProxxy, Component.literal("Creates a RS2 network with access to an Omni Grids storage. Energy is drained from linked Omni Grid. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setProxyDepositItem(callback.register(ModUtil.OmniIdentifier("omni_deposit_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getProxyDepositBlock(), new Item.Properties(), BlockEntities.INSTANCE::getProxyDeposit, Component.literal("Items and fluids inserted into this are deposited into the linked Omni Grid. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setOmniPort(callback.register( ModUtil.OmniIdentifier("omni_port_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniPort(), new Item.Properties(), BlockEntities.INSTANCE::getOmniPort, Component.literal("Configured items and fluid can be extracted from the linked Omni Grid. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setOmniPortAdvanced(callback.register( ModUtil.OmniIdentifier("omni_port_proxy_advanced"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniPortAdvanced(), new Item.Properties(), BlockEntities.INSTANCE::getOmniPort, Component.literal("An upgraded Omni Port variant that can be configured independently on each side."))));
        Items.INSTANCE.setOmniHub(callback.register(ModUtil.OmniIdentifier("omni_hub_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniHub(), new Item.Properties(), BlockEntities.INSTANCE::getOmniPort, Component.literal("Combines the functions of an Omni Port and Omni Deposit"))));
        Items.INSTANCE.setOmniHubAdvanced(callback.register(ModUtil.OmniIdentifier("omni_hub_proxy_advanced"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniHubAdvanced(), new Item.Properties(), BlockEntities.INSTANCE::getOmniPort, Component.literal("Combines the functions of an Advanced Omni Port and Omni Deposit"))));
        Items.INSTANCE.setResourceChest(callback.register(ModUtil.OmniIdentifier("omni_resource_chest"), () -> new BlockItem(Blocks.INSTANCE.getResourceChestBlock(), new Item.Properties())));
        Items.INSTANCE.setGolemPortItem(callback.register(ModUtil.OmniIdentifier("omni_golem_interface"), () -> new ToolTippedBlockItem(Component.literal("Refined Golems can interact with an Omni Grids storage through this. Right-click with an Omni Grid to link"), Blocks.INSTANCE.getGolemPort())));
        Items.INSTANCE.setFakeBrareNia(callback.register(ModUtil.OmniIdentifier("fake_omni_grid"), SimpleItem::new));
        // The regulator overrides shouldCauseReequipAnimation to return false, so the held item
        // does not replay the equip animation when its stack data changes in hand.
        Items.INSTANCE.setOmniRegulator(callback.register(ModUtil.OmniIdentifier("omni_regulator"), () -> new OmniRegulator(RefinedStorageApi.INSTANCE.getUpgradeRegistry()) {
            @java.lang.Override
            public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
                return false;
            }
        }));
        Items.INSTANCE.setBlankGolemChip(callback.register(ModUtil.OmniIdentifier("blank_golem_chip"), () -> new ToolTippedSimpleItem(Component.literal("Base crafting component for Golem Chips \n\nGolem Chips can be placed in a Refined Golem to give it instructions"))));
        Items.INSTANCE.setGolemInsertChip(callback.register(ModUtil.OmniIdentifier("golem_logistics_chip"), () -> new GolemChipItem(ChipAIType.INSERT, "Send a set of resources", "When all resources specified by this chip are available in storage, deliver them to the target")));
        Items.INSTANCE.setGolemExtractChip(callback.register(ModUtil.OmniIdentifier("golem_extract"), () -> new GolemChipItem(ChipAIType.EXTRACT, "Take resources from a location", "Take resources from the destination and send them to a Golem Node")));
        Items.INSTANCE.setGolemUpgrade(callback.register(ModUtil.OmniIdentifier("golem_upgrade"), () -> new ToolTippedSimpleItem(Component.literal("Allows Quartz Enriched Copper Golems can take resources from this block."))));
        // HeldGolemItem tiers 1 to 6 are stored under refined_golem_1 to refined_golem_6 and
        // handed to the copper through netherite setters.
        Items.INSTANCE.setHeldGolemCopper(callback.register(ModUtil.OmniIdentifier("refined_golem_1"), () -> new HeldGolemItem(1)));
        Items.INSTANCE.setHeldGolemIron(callback.register(ModUtil.OmniIdentifier("refined_golem_2"), () -> new HeldGolemItem(2)));
        Items.INSTANCE.setHeldGolemGold(callback.register(ModUtil.OmniIdentifier("refined_golem_3"), () -> new HeldGolemItem(3)));
        Items.INSTANCE.setHeldGolemDiamond(callback.register(ModUtil.OmniIdentifier("refined_golem_4"), () -> new HeldGolemItem(4)));
        Items.INSTANCE.setHeldGolemEmerald(callback.register(ModUtil.OmniIdentifier("refined_golem_5"), () -> new HeldGolemItem(5)));
        Items.INSTANCE.setHeldGolemNetherite(callback.register(ModUtil.OmniIdentifier("refined_golem_6"), () -> new HeldGolemItem(6)));
        Items.INSTANCE.setOmniDeco(callback.register(ModUtil.OmniIdentifier("omni_decoration"), SimpleItem::new));
        Items.INSTANCE.setOmniEnergy(callback.register(ContentIds.OMNI_ENERGY_UPGRADE, EnergyUpgrade::new));
        Items.INSTANCE.setRawCommandProcessor(callback.register(ModUtil.OmniIdentifier("raw_command_processor"), SimpleItem::new));
        Items.INSTANCE.setCommandProcessor(callback.register(ModUtil.OmniIdentifier("command_processor"), SimpleItem::new));
        Items.INSTANCE.setPrecisionCore(callback.register(ModUtil.OmniIdentifier("precision_core"), SimpleItem::new));
        Items.INSTANCE.setOmniBackupCard(callback.register(ModUtil.OmniIdentifier("omni_backup_card"), OmniBackupKey::new));
        Items.INSTANCE.setRawAuxiliaryProcessor(callback.register(ModUtil.OmniIdentifier("raw_auxiliary_processor"), SimpleItem::new));
        Items.INSTANCE.setAuxiliaryProcessor(callback.register(ModUtil.OmniIdentifier("auxiliary_processor"), SimpleItem::new));
        Items.INSTANCE.setOmniOverclocker(callback.register(ModUtil.OmniIdentifier("omni_overclocker"), OmniOverclockerItem::new));
        Items.INSTANCE.setOmniOverclockerPlus(callback.register(ModUtil.OmniIdentifier("omni_overclocker_plus"), OmniOverclockerPlusItem::new));
        Items.INSTANCE.setOmniPresetItem(callback.register(ModUtil.OmniIdentifier("omni_preset"), PresetItem::new));
        Items.INSTANCE.setOmniProxyDisk(callback.register(ModUtil.OmniIdentifier("omni_proxy_disk"), OmniProxyDisk::new));
        Items.INSTANCE.setOmniProxyRemote(callback.register(ModUtil.OmniIdentifier("omni_proxy_remote"), OmniProxyRemoteItem::new));
        Items.INSTANCE.setOmniVoider(callback.register(ModUtil.OmniIdentifier("omni_void_core"), OmniVoider::new));
        Items.INSTANCE.setOmniProxy(callback.register(ModUtil.OmniIdentifier("omni_proxy"), () -> new ToolTippedSimpleItem(Component.literal("Crafting component for Omni Proxy blocks and items.\n\nOmni Proxys are used to grant automation and RS2 networks access to an Omni Grids storage remotely."))));
        Items.INSTANCE.setUtilityBundleTier1(callback.register(ModUtil.OmniIdentifier("core_cartridge_1"), () -> new UtilityBundle(3)));
        Items.INSTANCE.setUtilityBundleTier2(callback.register(ModUtil.OmniIdentifier("core_cartridge_2"), () -> new UtilityBundle(6)));
        Items.INSTANCE.setUtilityBundleTier3(callback.register(ModUtil.OmniIdentifier("core_cartridge_3"), () -> new UtilityBundle(10)));
        Items.INSTANCE.setUtilityBundleTier4(callback.register(ModUtil.OmniIdentifier("core_cartridge_4"), () -> new UtilityBundle(15)));
        Items.INSTANCE.setUtilityBundleTier5(callback.register(ModUtil.OmniIdentifier("core_cartridge_5"), () -> new UtilityBundle(30)));

        // The three housings use CoreTypes.NONE. The cores below each carry the CoreTypes value
        // that grid features test for, such as REMOTE, which onLeftClickBlock checks through
        // isCoreInstalled.
        this.registerCoreItem(callback, CoreTypes.NONE, "precision_core_housing", "Omni Core Component","Crafting component for specialized Omni Cores", Items.INSTANCE::setPrecisionCoreHousing);
        this.registerCoreItem(callback, CoreTypes.NONE, "command_core_housing", "Omni Core Component","Crafting component for Command Omni Cores",Items.INSTANCE::setCommandCoreHousing);
        this.registerCoreItem(callback, CoreTypes.NONE, "operation_core_housing", "Omni Core Component","Crafting component for Advanced Omni Cores",Items.INSTANCE::setOperationCoreHousing);

        this.registerCoreItem(callback, CoreTypes.REMOTE, "omni_remote_core", "Enables use of Remote Block Targets", "Allows you to shift left-click containers with the Omni Grid, adding an option to push/pull items remotely between the Omni Grid storage and the container. Chunk claim protected, cannot take from containers the user does not have permission to take from.", Items.INSTANCE::setOmniRemoteCore);
        this.registerCoreItem(callback, CoreTypes.PROVIDE, "omni_provide_core", "Enables use of the Provide Action", "While placed, allows automation to pull the configured item/fluid from the Omni Grid at the selected side.", Items.INSTANCE::setOmniProvideCore);
        this.registerCoreItem(callback, CoreTypes.DEPOSITING, "omni_deposit_core", "Allows automations to insert items/fluid", "While placed, other automation can insert/fluid into the Omni Grids storage directly.", Items.INSTANCE::setOmniInterfacerCore);
        this.registerCoreItem(callback, CoreTypes.DISK_DRIVE, "omni_disk_core", "Greatly improves Omni Grid storage capabilities", "Increases the maximum disk slots to 8 and can connect to RS2 networks while placed or via Omni Storage Proxy.",Items.INSTANCE::setOmniDiskDriveCore);
        this.registerCoreItem(callback, CoreTypes.INVERTED, "omni_inverted_core", "Enables inverting filter.", "Omni Grid command filters can now have filtering logic inverted, affecting resources that do not meet the criteria instead.",Items.INSTANCE::setInvertedCore);
        this.registerCoreItem(callback, CoreTypes.PUSH, "omni_push_core", "Enables use of the Push Action", "Moves items from the Omni Grid\u2019s storage to the target.",Items.INSTANCE::setOmniPushCore);

        this.registerCoreItem(callback, CoreTypes.NONE, "omni_utility_housing", "Crafting component for Omni Utility items and cores","Utility items can be placed in an Omni Grids Utility slots to add useful effects. Additionally, utility cores can be bundled together in a Core Cartridge",Items.INSTANCE::setOmniUtilityShell);
        this.registerCoreItem(callback, CoreTypes.PULL, "omni_pull_core", "Enables use of the Pull Action", "Takes items from the target and places them in the Omni Grid\u2019s storage.",Items.INSTANCE::setOmniPullCore);
        this.registerCoreItem(callback, CoreTypes.LINK, "omni_link_core", "Enables use of link mode when using block targets", "When enabled, block targets can transfer between all connected blocks of the same type, rather than just the target block.",Items.INSTANCE::setLinkCore);
        this.registerCoreItem(callback, CoreTypes.COLLECT, "omni_collect_core", "Enables use of the Collect Action", "Picks up nearby dropped items automatically.",Items.INSTANCE::setOmniCollectCore);
        this.registerCoreItem(callback, CoreTypes.SEARCH, "omni_search_core", "Enables use of the Search Action", "Searches nearby containers for items and inserts them into storage. Chunk claim protected; cannot take from containers the user lacks permission for.",Items.INSTANCE::setOmniSearchCore);
        this.registerCoreItem(callback, CoreTypes.PLAYER, "omni_player_core", "Enables use of Player Targeting", "When configured with a pull/push action and in the player\u2019s inventory or Curios slot, the Omni Grid can automatically move items to and from the player\u2019s inventory. You can choose between different parts of your inventory, or a container item in your inventory or curios slot such as a backpack",Items.INSTANCE::setOmniPlayerCore);
        this.registerCoreItem(callback, CoreTypes.FURNACE, "omni_furnace_core", "Digital Furnace", "Adds a Digital Furnace to the Omni Grid \n\u2022 The Digital Furnace can be configured to automatically take and smelt items from storage\n\u2022 Requires burnable items for fuel. Utility slots also accept smelting processing patterns and use the Digital Furnace when needed",Items.INSTANCE::setOmniFurnaceCore);
        this.registerCoreItem(callback, CoreTypes.LOOTING, "omni_looting_core", "Enables use of auto-looting", "When a command is configured to auto-loot, automatically transfers items from any vanilla or Lootr chest the player opens to the Omni Grids storage. Filters can restrict what is taken from the chest. Excellent for looting.",Items.INSTANCE::setOmniLootingCore);
        this.registerCoreItem(callback, CoreTypes.BLACKLIST, "omni_blacklist_core", "Enables use of the Blacklist Action", "While the Omni Grid is placed, prevents automation from inserting the filtered item in the target direction.",Items.INSTANCE::setOmniBlacklistCore);
        this.registerCoreItem(callback, CoreTypes.EXTERNAL_STORAGE, "omni_external_core", "Enables use of the External Storage Action", "While the Omni Grid is placed, treats the container or fluid tank in the configured direction as external storage \u2014 its contents become part of the grid and can be used for push commands.",Items.INSTANCE::setOmniExternalCore);
        this.registerCoreItem(callback, CoreTypes.BASIC_CRAFTING, "omni_craft_core", "Enables use of the Simple Crafting Action", "Perform basic crafting operations such as 3x3/2x2 compression. \n If the autocrafting core is installed, can request autocrafting the configured resource whenever possible and block items from being used by brute-force crafting",Items.INSTANCE::setOmniCraftCore);
        this.registerCoreItem(callback, CoreTypes.REGULATE, "omni_regulate_core", "Enables use of the Regulate Action", "Keeps the target\u2019s item count equal to the selected value. Pulls items when above the limit and pushes items when below it.",Items.INSTANCE::setOmniRegulateCore);
        this.registerCoreItem(callback, CoreTypes.AUTOCRAFTING, "omni_autocrafting_core", "Adds Autocrafting functionality", "Allows the Omni Grid to use Refined Storage 2 crafting and stonecutter patterns. Insert patterns into utility slots and request crafting tasks. \n\nEnables Brute-force Crafting, which autocrafts missing ingredients when using JEI/EMI",Items.INSTANCE::setOmniAutocraftingCore);
        this.registerCoreItem(callback, CoreTypes.FILTER, "omni_precision_core", "Allows advanced filtering options", "Actions can be configured to affect not just specific items but all items from the same mod, tag, or with similar components.",Items.INSTANCE::setOmniPrecisionCore);
        this.registerCoreItem(callback, CoreTypes.MONITOR, "omni_monitor_core", "Enables resource monitoring", "Drag up to four different resources into the slots right of the utility slots. The Omni Grid will display their counts on screen.",Items.INSTANCE::setOmniMonitorCore);
        // Utility items, including the Curios-only ones, are queued after the core items.
        this.registerOptionalCustomItems(callback);





    }



    /**
     * Builds a fresh list of six default stacks on each call, so callers get their own stacks. It
     * reads Items.INSTANCE getters, so it only works once item registration has finished.
     */
    public static List<ItemStack> createLootBundleContents(){
        List<ItemStack> loot = new ArrayList<>();
        loot.add(Items.INSTANCE.getModifiedIndicator().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniDeco().getDefaultInstance());
        loot.add(Items.INSTANCE.getCommandCoreHousing().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniUtilityHousing().getDefaultInstance());
        loot.add(Items.INSTANCE.getPrecisionCoreHousing().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniPresetItem().getDefaultInstance());
        return loot;
    }

    /**
     * When any server player logs out, saves every storage in GLOBAL_STORAGES, not only grids held
     * by that player, using the level that player was in.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent playerLoggedOutEvent){
        Player player = playerLoggedOutEvent.getEntity();
        if (player instanceof ServerPlayer sp){
            Iterator<Map.Entry<UUID, OmniStorageProxy>> iterator = BrareNiaBlockItem.GLOBAL_STORAGES.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, OmniStorageProxy> entry = iterator.next();
                VirtualContainerUtil.SaveProxxyInfo(entry.getKey(), sp.level());
            }
        }


    }
    /**
     * Queues the utility items. Grid code checks for their UtilityType values: PROXY_ACCESSOR in
     * validateRemote, REMOTE_BOOSTER in onLeftClickBlock, and DURABLE in onExplosionDetonate and
     * onItemSpawn. The five Curios cores exist only with Curios loaded, matching the attributes
     * they feed, and all five share one description string.
     */
    private void registerOptionalCustomItems(RegistryCallback<Item> callback){

        Config.BrareNiaEntry proxyRule = Platform.getConfig().getBrareNia();

        this.registerUtilityItem(callback, UtilityType.XP_HANLDER, "omni_xp_handler","Adds special XP handling logic to commands when configured with a fluid XP","Collect - Picks up XP orbs and deposits them as the configured XP fluid. \nPush/Pull - Targeting the player can transfer XP between the player and storage when configured to a XP fluid. \nRegulate - Targeting the player keeps them at a specific level\nXP fluid can be withdrawn from storage as XP directly", Items.INSTANCE::setOmniXpHandlerCore);
        this.registerUtilityItem(callback, UtilityType.ENERGY_BREAKER,"omni_energy_breaker","Slows processes if the system is stressed rather than consuming more energy", "If the Omni Grids system stress surpasses 20%, slows processes rather than increasing energy consumption", Items.INSTANCE::setEnergyBreaker);
        this.registerUtilityItem(callback, UtilityType.PROXY_ACCESSOR, "omni_proxy_accessor", "Removes the range limit on storage proxy's", "Omni Proxy Blocks and Items linked to this Omni Grid ignore range limits and across dimensions as long as both ends are loaded", Items.INSTANCE::setProxyAccessor);
        this.registerUtilityItem(callback, UtilityType.XP_LIQUIFIER, "omni_xp_liquifier", "Liquifies furnace XP it would have given to the player", "When the Digital Furnace smelts an item and would award XP, it deposits fluid XP into storage instead. Requires a fluid disk installed and atleast one mod with fluid XP",Items.INSTANCE::setXpCore);
        this.registerUtilityItem(callback, UtilityType.BLOCK_PICKER,"omni_block_picker","Block picker can interact with Omni Grids storage","Pick block inserts the selected item into storage.\nTakes picked block from storage.\nIf picked block is already held, gives a full stack.",Items.INSTANCE::setPickBlockCore);

        this.registerUtilityItem(callback, UtilityType.LIMITER, "omni_utility_limiter", "Restricts task execution to only when the Omni Grid is equipped.", "While the Omni Grid is in item form, only runs commands if the Omni Grid equipped in either the main-hand or off-hand slot.", Items.INSTANCE::setOmniLimiterUtility);
        this.registerUtilityItem(callback, UtilityType.LIMITER_INVERTED, "omni_utility_limiter_inverted", "Restricts task execution to only when the Omni Grid is not equipped.", "While the Omni Grid is in item form, only runs commands if the Omni Grid not equipped in the main-hand or off-hand slot.", Items.INSTANCE::setOmniLimiterInverted);
        this.registerUtilityItem(callback, UtilityType.COBBLE_GENERATOR,"omni_cobble_generator","Provides infinite cobblestone","Cobblestone taken from the grid will never run out.\nUses cobblestone from disks first.\nConsumes FE when digitally generating cobblestone.",Items.INSTANCE::setOmniCobbleGenerator);
        this.registerUtilityItem(callback, UtilityType.BULK_SMELTING,"omni_bulk_core","Digital Furnace smelts in bulk", "When the Digital Furnace is smelting large quantities\neach operation smelts four times as\nmany items but takes twice as long.",Items.INSTANCE::setOmniBulkSmeltingCore);
        this.registerUtilityItem(callback, UtilityType.WATER_SOURCE,"omni_water_generator","Provides infinite water", "Water pulled from the grid never depletes.\nUses stored water from fluid disks first.\nConsumes FE when synthesizing additional water." ,Items.INSTANCE::setOmniWaterSource);
        this.registerUtilityItem(callback, UtilityType.MOB_DEPOSIT,"omni_loot_deposit","Deposits mob drops automatically","Any mob drops collected by the player are automatically routed into Omni Grid storage.\nConsumes FE for every item deposited.\nItem form only.",Items.INSTANCE::setOmniLootDepositor);
        this.registerUtilityItem(callback, UtilityType.NOTIFIER,"omni_modified","Pretty Colors!","Resources in the Omni Grids storage are highlighted if they were modified by a command since the last time you opened it. The color varies command.",Items.INSTANCE::setModifiedIndicator);
        this.registerUtilityItem(callback, UtilityType.DURABLE, "omni_shield","Makes the Omni Grid extremely durable","Block form is nearly immune to explosions. Dropped item cant be destroyed by lava, fire, or explosions. \n\nCan be placed in a Refined Golems upgrade slot to make them invulnerable",Items.INSTANCE::setOmniProtectionModule);
        this.registerUtilityItem(callback, UtilityType.ORE_DEPOSIT,"omni_quarry_deposit","Deposits mined blocks automatically","Blocks broken by the player are sent directly into Omni Grid storage. \nConsumes FE per deposited block.\nItem form only.",Items.INSTANCE::setOmniOreDepositor);
        this.registerUtilityItem(callback, UtilityType.ENERGY_HANDLER, "omni_energy_handler","Enables Energy Disks to extend the Omni Grid\u2019s energy usage","When the Omni Grid\u2019s internal energy buffer is full, excess energy is redirected into Energy Disks.\nWhen performing tasks, energy stored in Energy Disks is consumed before internal energy.",Items.INSTANCE::setOmniEnergyHandler);
        this.registerUtilityItem(callback, UtilityType.CAMP_FIRE,"omni_campfire","Campfire-style cooking", "Digital Furnace cooks food with no fuel cost, but grants no experience.",Items.INSTANCE::setOmniCampfireModule);
        this.registerUtilityItem(callback, UtilityType.FIRE_EXTINGUISHER,"omni_fire_extinguisher","Automatically extinguishes fire","Uses stored water to extinguish the player.\nConverts lava to obsidian or cobblestone. Costs FE per activation and converted block",Items.INSTANCE::setOmniFireExtinguisher);
        this.registerUtilityItem(callback, UtilityType.CONSTRUCTOR,"omni_constructor_utility","Automatically place blocks next to you", "While in item form, configuring a push action with a block item and direction will automatically place blocks next to you relative to the configured direction.",Items.INSTANCE::setOmniConstructorUtility);
        this.registerUtilityItem(callback, UtilityType.REMOTE_BOOSTER,"omni_remote_utility","Increases remote block target slots","Allows the Omni Grid to remember up to an additional 4 remote block target locations and increases the range when handling remote block targets",Items.INSTANCE::setRemoteBooster);
        this.registerUtilityItem(callback, UtilityType.SPONGE,"omni_sponge","Absorbs nearby fluids when placed","Pulls 1000mb per source block into storage.\nRadius increases with range upgrades.\nConsumes FE per absorbed block.", Items.INSTANCE::setOmniSpongeSimulator);
        this.registerUtilityItem(callback, UtilityType.CREATIVE,"omni_creative","Creative","Omni Grid has infinite energy, furnace fuel, and maximum processing speed \nActs as Durable, Cobble and Water Printer, and every Curios Core",Items.INSTANCE::setCreativeCore);
        if (ModList.get().isLoaded("curios")) {
            String desc = "Provides bonuses while in a Curios slot.\nPower scales with installed cores and upgrades.\nOmni Grids can only benefit from one Curios core at a time.";
            this.registerUtilityItem(callback, UtilityType.CURIOS_1, "omni_curios_1", "Armor Boost", desc, Items.INSTANCE::setOmniCuriosCore1);
            this.registerUtilityItem(callback, UtilityType.CURIOS_2, "omni_curios_2", "Mining Boost", desc, Items.INSTANCE::setOmniCuriosCore2);
            this.registerUtilityItem(callback, UtilityType.CURIOS_3, "omni_curios_3", "Attack Boost", desc, Items.INSTANCE::setOmniCuriosCore3);
            this.registerUtilityItem(callback, UtilityType.CURIOS_4, "omni_curios_4", "Movement Boost", desc, Items.INSTANCE::setOmniCuriosCore4);
            this.registerUtilityItem(callback, UtilityType.CURIOS_5, "omni_curios_5", "Health Boost", desc, Items.INSTANCE::setOmniCuriosCore5);
        }

        // The loot bundle is registered whether or not Curios is loaded.
        Items.INSTANCE.setLootBundle(callback.register(ModUtil.OmniIdentifier("loot_bundle"), LootBundleItem::new));
    }

    /**
     * Returns the strongest Curios tier among the installed utilities. It checks from CREATIVE (6)
     * down to CURIOS_1 (1), so the first match wins. Example: a list with CURIOS_2 and CURIOS_4
     * returns 4, and a list with none of them returns 0. onCurioAttributes skips tiers of 0 or
     * less and treats 6 as creative.
     */
    public static short getHighestCuriosTier(List<UtilityType> utilities){
        short tier = 0;
        if (utilities.contains(UtilityType.CREATIVE)){
            return 6;
        }
        if (utilities.contains(UtilityType.CURIOS_5)){
            return 5;
        }
        if (utilities.contains(UtilityType.CURIOS_4)){
            return 4;
        }
        if (utilities.contains(UtilityType.CURIOS_3)){
            return 3;
        }
        if (utilities.contains(UtilityType.CURIOS_2)){
            return 2;
        }
        if (utilities.contains(UtilityType.CURIOS_1)){
            return 1;
        }
        return tier;
    }

    /**
     * Adds attribute bonuses for a Curios-slotted stack that carries CurioStats. stats.type()
     * selects one bonus group by tier: 1 armor, 2 mining, 3 attack, 4 movement, 5 health. Tier 6
     * is creative and applies all five. The base values t, s and u are each multiplied by the
     * configured curiosPowerMultiplier before use.
     */
    @SubscribeEvent
    public void onCurioAttributes(final CurioAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.has(DataComponents.INSTANCE.getCuriosData())){
            return;
        }
        CurioStats stats = stack.get(DataComponents.INSTANCE.getCuriosData());
        if (stats == null){
            return;
        }
        int tier = stats.type();
        if (tier <= 0) {
            return;
        }
        boolean creative = (tier == 6);
        double total = stats.t();
        double totalStrong = stats.s();
        double upgrades = stats.u();

        // Example: with multiplier 0.5 and t = 20, total becomes 10, so tier 1 adds 10 × 0.1 = 1.0
        // armor.
        double scale = Platform.getConfig().getBrareNia().curiosPowerMultiplier();
        total *= scale;
        totalStrong *= scale;
        upgrades *= scale;

        if (tier == 1 || creative) {
            event.addModifier(
                    Attributes.ARMOR,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_armor"), total * 0.1F, AttributeModifier.Operation.ADD_VALUE)
            );
            event.addModifier(
                    Attributes.ARMOR_TOUGHNESS,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_armor"), totalStrong * 0.1F, AttributeModifier.Operation.ADD_VALUE)
            );
        }
        if (tier == 2 || creative) {
            event.addModifier(
                    Attributes.MINING_EFFICIENCY,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_efficiency"), total * 0.2F, AttributeModifier.Operation.ADD_VALUE)
            );
            // onBlockBreakWithCurios reads ore luck as a percentage. With s = 5, u = 12 and
            // multiplier 1, this gives 5 × 2 + 12 / 6 = 12, a 12% chance per drop stack.
            event.addModifier(
                    ORE_LUCK,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_ore"), totalStrong * 2 + upgrades / 6, AttributeModifier.Operation.ADD_VALUE)
            );
        }
        // Attack damage uses ADD_MULTIPLIED_TOTAL, so the value is a fraction. t = 40 and u = 8
        // give 0.2 + 0.01 = 0.21, about 21% more damage on the final total.
        if (tier == 3 || creative) {
            event.addModifier(
                    Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_damage"), total * 0.005F + upgrades * 0.005F / 4, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            );
            event.addModifier(
                    Attributes.ATTACK_SPEED,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_speed"), totalStrong * 0.025F, AttributeModifier.Operation.ADD_VALUE)
            );
        }
        if (tier == 4 || creative) {
            event.addModifier(
                    Attributes.MOVEMENT_SPEED,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_speed"), totalStrong * 0.0025F, AttributeModifier.Operation.ADD_VALUE)
            );

            // Fall damage uses a negative ADD_MULTIPLIED_BASE. u = 16 gives −0.2, lowering the
            // base fall damage multiplier by 20%.
            event.addModifier(
                    Attributes.FALL_DAMAGE_MULTIPLIER,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_speed"), -upgrades * 0.0125F, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));

            event.addModifier(
                    Attributes.JUMP_STRENGTH,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_speed"), total * 0.0125F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            );
        }
        // The regen bonus is (u + 2t) / 10, so u = 6 and t = 12 give 3.0 HEALTH_REGEN. Max health
        // rises by s as a flat amount.
        if (tier == 5 || creative) {
            double bonus = upgrades + total * 2;
            event.addModifier(
                    HEALTH_REGEN,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_regen"), bonus / 10, AttributeModifier.Operation.ADD_VALUE)
            );

            event.addModifier(
                    Attributes.MAX_HEALTH,
                    new AttributeModifier(ModUtil.OmniIdentifier("curio_bonus_health"), totalStrong, AttributeModifier.Operation.ADD_VALUE)
            );
        }
    }


    /**
     * Keeps Omni Grid blocks whose storage has DURABLE or CREATIVE out of an explosion by removing
     * their positions from the affected list before blocks are destroyed. Other blocks in the
     * list, and grids with no loaded storage, are destroyed as usual.
     */
    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event){
        Level level = event.getLevel();
        if (level.isClientSide()){
            return;
        }
        // Removal goes through the iterator, since removing from the list inside a for-each would
        // throw ConcurrentModificationException.
        Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator();

        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            BlockState state = level.getBlockState(pos);
            // The block class is tested first, so the block entity is only looked up for Omni Grid
            // blocks.
            if (!(state.getBlock() instanceof BrareNiaBlock)){
                continue;
            }
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AbstractBrareNiaBlockEntity<?> omni){
                OmniStorageProxy prox = omni.proxxy;
                if (prox == null){
                    continue;
                }
                if (prox.utilityTypes.contains(UtilityType.DURABLE) || prox.utilityTypes.contains(UtilityType.CREATIVE)){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * When an Omni Grid item entity joins a level and its storage UUID is in GLOBAL_STORAGES,
     * DURABLE or CREATIVE makes it invulnerable and puts out any fire. Every such drop also marks
     * its storage dirty.
     */
    @SubscribeEvent
    public void onItemSpawn(EntityJoinLevelEvent event){
        if (event.getEntity() instanceof ItemEntity itemEntity){
            ItemStack stack = itemEntity.getItem();
            if (!(stack.getItem() instanceof BrareNiaBlockItem)){
                return;
            }
            // Items without a storage reference, or whose storage is not loaded, stay ordinary
            // drops.
            if (!stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())){
                return;
            }
            if (!BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))){
                return;
            }
            OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
            if (proxxy.utilityTypes.contains(UtilityType.DURABLE) || proxxy.utilityTypes.contains(UtilityType.CREATIVE)){
                itemEntity.setInvulnerable(true);
                itemEntity.setRemainingFireTicks(0);
                itemEntity.extinguishFire();
            }
            proxxy.setDirty(true);
        }
    }


    /**
     * Queues one CoreItem under the brarenia id and hands its supplier to the matching
     * Items.INSTANCE setter, which is how each core getter is filled.
     */
    public void registerCoreItem(final RegistryCallback<Item> callback, CoreTypes coreType, final String id, String title, String description, Consumer<Supplier<Item>> acceptor){
        acceptor.accept(callback.register(ModUtil.OmniIdentifier(id), () -> new CoreItem(coreType, title, description)));

    }

    /**
     * Same as registerCoreItem, but builds an OmniUtilityItem bound to a UtilityType.
     */
    public void registerUtilityItem(final RegistryCallback<Item> callback, UtilityType utilityType,final String id, String title, String description, Consumer<Supplier<Item>> acceptor){
        acceptor.accept(callback.register( ModUtil.OmniIdentifier(id), () -> new OmniUtilityItem(utilityType, title, description)));

    }

    /**
     * The common c:ores block tag. Only blocks in it can give ore-luck extra drops.
     */
    private static final TagKey<Block> ORES_TAG =
            TagKey.create(Registries.BLOCK, ResourceLocation.tryBuild("c","ores"));
    /**
     * Ore luck: when a player breaks a block tagged c:ores, each stack of a fresh drop roll is
     * duplicated with a chance equal to ORE_LUCK percent, capped at 100%. The extra stacks pop at
     * the block in the same tick.
     */
    @SubscribeEvent
    public void onBlockBreakWithCurios(final BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Breaks without a player get no bonus.
        if (player == null) return;

        BlockState state = event.getState();
        Level level = (Level) event.getLevel();

        if (!state.is(ORES_TAG)) return;

        double oreLuck = player.getAttributeValue(ORE_LUCK);
        // A player with no Curios ore bonus has ORE_LUCK 0 and returns here.
        if (oreLuck <= 0) return;

        // Example: ORE_LUCK 12 gives a chance of 0.12. A value of 150 is capped to 1.0, so every
        // stack gets a copy.
        double chance = Math.min(100, Math.max(0, oreLuck)) / 100.0;
        ItemStack tool = player.getMainHandItem();
        // A break that yields no drops of its own gets no extra drops either.
        if (player.isCreative() || (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state))) return;

        // Block.getDrops rolls the loot again with the held tool, so tool enchantments apply to
        // this roll, and it can differ from the drops vanilla spawns. No block entity is passed.
        List<ItemStack> baseDrops = Block.getDrops(
                state,
                (net.minecraft.server.level.ServerLevel) level,
                event.getPos(),
                null,
                player,
                tool
        );

        if (baseDrops.isEmpty()) return;
        for (ItemStack drop : baseDrops) {
            if (drop.isEmpty()) continue;

            if (level.random.nextDouble() < chance) {
                // The copy takes only the item and the count of the rolled stack.
                ItemStack extra = new ItemStack(drop.getItem(), drop.getCount());
                Block.popResource(level, event.getPos(), extra);
            }
        }
    }

    /**
     * Starts the ORE_DEPOSIT flow for a real server-side player. If any storage in GLOBAL_STORAGES
     * is eligible for that player under OmniDepositerPatchHelper, the block's drops are gathered a
     * couple of level ticks later by runDeposit.
     */
    @SubscribeEvent
    public void onBlockBreak(final BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (player == null || player.level().isClientSide()) {
            return;
        }
        // FakePlayer breaks, as used by automation, never feed the deposit.
        if (player instanceof FakePlayer) {
            return;
        }

        // anyMatch stops at the first eligible storage. Which grid receives the items is decided
        // later by TransferUtils.
        boolean hasOreDeposit = BrareNiaBlockItem.GLOBAL_STORAGES.values()
                .stream()
                .anyMatch(proxy -> OmniDepositerPatchHelper.isEligible(player, proxy, UtilityType.ORE_DEPOSIT));
        if (!hasOreDeposit) {
            return;
        }

        Level level = player.level();
        BlockPos pos = event.getPos();

        scheduleDelayedDeposit(level, pos, player.getUUID());
    }

    // drops are collected a couple of ticks later, once the broken block has spawned them
    private void scheduleDelayedDeposit(Level level, BlockPos pos, UUID playerId) {
        // Example: a break during level tick 100 queues its task under key 102, which onServerTick
        // runs when currentTick reaches 102.
        int runAt = currentTick + 2;
        // Item entities already near the block before this tick are not its drops and stay in the
        // world. Extra drops spawned in this tick (such as ore luck's) are still collected.
        List<ItemEntity> existing = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5), e -> e.getAge() > 0);

        // Several breaks in the same tick share one list under that key. Each closure holds its
        // own snapshot and assigns depositExcluded immediately before runDeposit, because
        // runDeposit reads the field rather than taking the list as a parameter.
        delayedTasks.computeIfAbsent(runAt, k -> new ArrayList<>()).add(() -> {
            depositExcluded = existing;
            runDeposit(level, pos, playerId);
        });
    }

    private record Scheduled(ServerPlayer player, int remainingTicks, Runnable action) {}

    /**
     * Item entities that were near the broken block before it broke. The running deposit skips
     * them.
     */
    private List<ItemEntity> depositExcluded = List.of();

    private static int TICK_COUNTER = 0;

    /**
     * Pending deposit tasks, keyed by the currentTick value at which they run.
     * scheduleDelayedDeposit fills it; onServerTick and clearStaleTasks empty it.
     */
    private static final Map<Integer, List<Runnable>> delayedTasks = new HashMap<>();

    /**
     * Level-tick counter shared by scheduling and execution. It is static, so it keeps counting
     * across server restarts within one game session.
     */
    private static int currentTick = 0;

    private static final List<Scheduled> TASKS = new ArrayList<>();

    /**
     * Advances the tick counter, drops stale tasks, then runs the tasks queued for exactly this
     * tick.
     */
    @SubscribeEvent
    public void onServerTick(final LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide()) return;

        // LevelTickEvent.Post fires once for each loaded server level every server tick. So
        // currentTick counts level ticks, and with several levels loaded it advances several times
        // per server tick.
        currentTick++;


        // Stale entries are cleared before the due ones are taken, using the new counter value.
        clearStaleTasks(currentTick);

        // remove takes the list out of the map before its tasks run, so each task runs once.
        List<Runnable> tasks = delayedTasks.remove(currentTick);
        if (tasks != null) {
            for (Runnable r : tasks) {
                r.run();
            }
        }
    }

    /**
     * Drops queued entries more than 10 ticks behind. At currentTick 50, keys below 40 are removed
     * and key 40 survives.
     */
    private static void clearStaleTasks(int currentTick) {
        delayedTasks.entrySet().removeIf(entry -> entry.getKey() < currentTick - 10);
    }


    /**
     * Gathers item entities near the broken block, except the pre-break snapshot in
     * depositExcluded. It sends copies of their stacks to the breaking player's grids under
     * ORE_DEPOSIT, discards every gathered entity, and drops whatever was not stored back at the
     * block.
     */
    private void runDeposit(Level level, BlockPos pos, UUID playerId) {

        // Only a ServerLevel holds the entities to collect, and getPlayerByUUID is called on it
        // below.
        if (!(level instanceof ServerLevel server)) return;

        // new AABB(pos).inflate(1.5) is a 4 × 4 × 4 box centred on the block. For pos (10, 64,
        // 10), x and z run from 8.5 to 12.5 and y from 62.5 to 66.5.
        List<ItemEntity> items = server.getEntitiesOfClass(
                ItemEntity.class,
                new AABB(pos).inflate(1.5),
                ent -> !depositExcluded.contains(ent)
        );

        if (items.isEmpty()) return;

        // Copies are sent, so the entities keep their own stacks until they are discarded below.
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemEntity ent : items) {
            stacks.add(ent.getItem().copy());
        }

        // Level.getPlayerByUUID searches only the players in this level. A player who logged off
        // or changed dimension gives null, and the items stay on the ground.
        ServerPlayer player = (ServerPlayer) server.getPlayerByUUID(playerId);
        if (player == null) return; // player logged off


        // depositToPlayerOmniGrids returns what it could not store, and that list alone decides
        // what goes back into the world.
        List<ItemStack> leftovers =
                TransferUtils.depositToPlayerOmniGrids(player, stacks, UtilityType.ORE_DEPOSIT);

        // Every item entity collected above is discarded. Only the leftovers are dropped again
        // below.
        for (ItemEntity ent : items) {
            ent.discard(); // destroy original block drops
        }

        // Leftovers drop at the block's minimum corner coordinates, plus the random offset that
        // Containers.dropItemStack applies.
        for (ItemStack left : leftovers) {
            if (!left.isEmpty()) {
                Containers.dropItemStack(
                        level,
                        pos.getX(), pos.getY(), pos.getZ(),
                        left
                );
            }
        }
    }



    /**
     * Routes mob loot into the killer's Omni Grids under MOB_DEPOSIT. Only kills whose damage
     * source resolves to a real player count. The event's drops are emptied so that none spawn
     * from the event, and everything TransferUtils hands back is dropped at the mob's block
     * position.
     */
    @SubscribeEvent
    public void onMobDrops(final LivingDropsEvent event) {

        LivingEntity entity = event.getEntity();
        Entity source = event.getSource().getEntity();

        // getEntity is the causing entity, so a kill by a player's projectile also counts.
        if (!(source instanceof Player player)) return;

        if (player instanceof FakePlayer) return; // block fake players

        Level level = entity.level();
        if (level.isClientSide) return;

        // The stacks are taken as they are, not copied. Their item entities are removed from the
        // event right after.
        List<ItemStack> drops = new ArrayList<>();
        for (ItemEntity itemEntity : event.getDrops()) {
            drops.add(itemEntity.getItem());
        }
        // Once cleared, the loot reaches the world again only through the leftovers returned
        // below.
        event.getDrops().clear();

        List<ItemStack> leftovers =
                TransferUtils.depositToPlayerOmniGrids(player, drops, UtilityType.MOB_DEPOSIT);

        BlockPos pos = entity.blockPosition();

        for (ItemStack stack : leftovers) {
            if (!stack.isEmpty()) {
                Containers.dropItemStack(
                        level,
                        pos.getX(), pos.getY(), pos.getZ(),
                        stack
                );
            }
        }
    }

    /**
     * Registers the mod's menu types. Each IMenuTypeExtension factory runs on the client and
     * decodes the menu-opening buffer. The reads here fix the order in which the opening data must
     * be written.
     */
    private void registerMenus(final IEventBus eventBus) {
        // The block and item grid menus decode the same BrareNiaMenuData codec and differ only in
        // the menu class built.
        Menus.INSTANCE.setPortableCraftingGridBlock(new ForgeRegistryCallback<>(menuTypeRegistry).register( ModUtil.OmniIdentifier("omni_grid_block"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            BrareNiaMenuData data = BrareNiaMenuData.STREAM_CODEC.decode(buf);
            return new BrareNiaBlockContainerMenu(syncId, inv, data);
        })));
        Menus.INSTANCE.setPortableCraftingGridItem(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_grid_item"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            BrareNiaMenuData data = BrareNiaMenuData.STREAM_CODEC.decode(buf);
            return new BrareNiaItemContainerMenu(syncId, inv, data);
        })));


        // The id omni_port_proxy also names an item. Menus and items are separate registries, so
        // the ids do not clash.
        Menus.INSTANCE.setOmniProxyRemote(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_port_proxy"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            ResourceContainerData data = ResourceContainerData.STREAM_CODEC.decode(buf);
            return new OmniPortContainerMenu(syncId, inv, data);
        })));
        Menus.INSTANCE.setResourceChestContainerMenu(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_resource_chest"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            ResourceContainerData data = ResourceContainerData.STREAM_CODEC.decode(buf);
            return new ResourceChestContainerMenu(syncId, inv, data);
        })));


        Menus.INSTANCE.setOmniFilterData(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_filter_data"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            ResourceContainerData data = ResourceContainerData.STREAM_CODEC.decode(buf);
            Component component;
            // After the container data comes one int. 0 opens the removal filter; any other value
            // opens the Golem batch filter and passes true as the mode flag.
            int i = buf.readInt();
            if (i == 0) {
                 component = Component.literal("Remove this resource from an Omni Grids storage");

            }
            else {
                component = Component.literal("The Refined Golem transfers resources in batches. Configure the amount of each resource per batch. \n Warning: Resource amounts are limited by Golem tier");

            }
            return new ResourceFilterContainerMenu(syncId, inv, data, i != 0, component);
        })));
        Menus.INSTANCE.setGolemContainerMenu(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_golem_data"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {

            // The Golem menu reads the entity id first and then the container data. The entity is
            // looked up in the client player's level and cast to StorageGolem.
            int entityId = buf.readInt();
            net.minecraft.world.entity.Entity e = inv.player.level().getEntity(entityId);

            return new GolemContainerMenu(
                    syncId,
                    inv,
                    (StorageGolem) e,
                    ResourceContainerData.STREAM_CODEC.decode(buf)
            );
        })));
        menuTypeRegistry.register(eventBus);
    }
    /**
     * Returns container data of nine Optional.empty() entries, one per slot.
     */
    public static ResourceContainerData empty9() {
        List<Optional<ResourceAmount>> list = new ArrayList<>();
        for (int i = 0; i < 9; ++i) {
            list.add(Optional.empty());
        }
        return new ResourceContainerData(list);
    }
    /**
     * Adds the mod's items only to Refined Storage's creative tab, using the tab id its API
     * reports. Other tabs are left unchanged.
     */
    private void registerCreativeModeTabListener(final BuildCreativeModeTabContentsEvent e) {
        final ResourceKey<CreativeModeTab> creativeModeTab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                RefinedStorageApi.INSTANCE.getCreativeModeTabId());
        if (!e.getTabKey().equals(creativeModeTab)) {
            return;
        }
        CreativeModeTabItems.addItems(e::accept);
    }

    /**
     * On server start, removes the recipes for features the config turns off. Curios recipes are
     * removed when Curios is absent or curiosEnabled is false.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event){
        Config.BrareNiaEntry proxyRule = Platform.getConfig().getBrareNia();
        RecipeManager manager = event.getServer().getRecipeManager();

        disable(manager, "cobble_utility", !proxyRule.cobblePrinterEnabled());
        disable(manager, "water_utility", !proxyRule.waterPrinterEnabled());
        disable(manager, "loot_utility", !proxyRule.lootEnabled());
        disable(manager, "quarry_utility", !proxyRule.depositEnabled());
        disable(manager, "fire_utility", !proxyRule.fireExtEnabled());
        disable(manager, "sponge_utility", !proxyRule.spongeEnabled());
        disable(manager, "omni_limiter_utility", !proxyRule.constructorCoreEnabled());
        disable(manager, "omni_overclocker", !proxyRule.overclockerEnabled());
        disable(manager, "omni_overclocker_plus", !proxyRule.overclockerPlusEnabled());
        disable(manager, "omni_proxy_accessor", !proxyRule.getProxyAccessor());
        boolean curiosEnabled = ModList.get().isLoaded("curios") && proxyRule.curiosEnabled();
        disable(manager, "curios_armor", !curiosEnabled);
        disable(manager, "curios_mining", !curiosEnabled);
        disable(manager, "curios_damage", !curiosEnabled);
        disable(manager, "curios_health", !curiosEnabled);
        disable(manager, "curios_boots", !curiosEnabled);


    }
    /**
     * Removes one brarenia recipe from the running RecipeManager. It returns early when the
     * feature is enabled or no recipe has that id. Otherwise it rebuilds the recipe list without
     * that id and passes it to replaceRecipes.
     */
    private static void disable(RecipeManager manager, String path, boolean disabled) {
        if (!disabled){
            return;
        }
        ResourceLocation id = ModUtil.OmniIdentifier(path);
        if (manager.byKey(id).isEmpty()){
            return;
        }
        for (int i = 0; i < 9; i++) {
            manager.byKey(id).get().value().getIngredients().set(i,Ingredient.of(ItemStack.EMPTY));
        }
        Collection<RecipeHolder<?>> recipes = manager.getRecipes();
        List<RecipeHolder<?>> filtered = new ArrayList<>();
        for (RecipeHolder<?> r : recipes) {
            if (!r.id().equals(id)) {
                filtered.add(r);
            }
        }
        manager.replaceRecipes(filtered);

    }


    private static RecipeHolder<?> makeDisabled(ResourceLocation id) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ShapelessRecipe empty = new ShapelessRecipe(
                "none",
                CraftingBookCategory.MISC,
                ItemStack.EMPTY,
                ingredients
        );
        return new RecipeHolder<>(id, empty);
    }

    /**
     * Builds each BlockEntityType from a provider and the set of blocks allowed to hold it. The
     * data fixer type passed is null.
     */
    private void registerBlockEntities(final IEventBus eventBus) {
        final RegistryCallback<BlockEntityType<?>> callback = new ForgeRegistryCallback<>(blockEntityTypeRegistry);

        this.registerBlockEntities(callback, new BlockEntityTypeFactory() {
            @Override
            public <T extends BlockEntity> BlockEntityType<T> create(final BlockEntityProvider<T> factory, final Block... allowedBlocks) {
                return new BlockEntityType<>(factory::create, new HashSet<>(Arrays.asList(allowedBlocks)), null);
            }
        }, BLOCK_ENTITY_PROVIDERS);
        blockEntityTypeRegistry.register(eventBus);
    }

    /**
     * Queues the data component types through the shared registration code and attaches their
     * register to the mod bus.
     */
    @SubscribeEvent
    private void registerDataComponents(final IEventBus eventBus) {
        final RegistryCallback<DataComponentType<?>> callback = new ForgeRegistryCallback<>(dataComponentTypeRegistry);
        registerDataComponents(callback);
        dataComponentTypeRegistry.register(eventBus);
    }



    /**
     * RegisterEvent fires once per registry, and register runs the lambda only for the loot
     * function type registry. The lambda writes straight into BuiltInRegistries.LOOT_FUNCTION_TYPE
     * through DirectRegistryCallback rather than a DeferredRegister.
     */
    @SubscribeEvent
    public void onRegister(final RegisterEvent e) {
        e.register(Registries.LOOT_FUNCTION_TYPE,
                helper -> registerLootFunctions(new DirectRegistryCallback<>(BuiltInRegistries.LOOT_FUNCTION_TYPE)));
    }

    /**
     * Backs the item-handler capability of Omni Grid items. getOrCreate yields the stack's storage
     * UUID, and the storage loaded under it is returned, or null when none is loaded.
     */
    public static IItemHandler getProxxy(ItemStack itemStack){
        UUID id = BrareNiaBlockItem.getOrCreate(itemStack);
        return BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
    }

    /**
     * Runs after registration, so the Items and BlockEntities getters resolve here. It first sets
     * upgrade slot limits, then exposes item, fluid and energy capabilities for the grid, deposit
     * proxy, ports and resource chest. Last, it registers Refined Storage's network node container
     * provider for the grid and the storage proxy.
     */
    private void registerCapabilities(final RegisterCapabilitiesEvent event) {

        // The Omni Grid accepts up to 3 each of speed, stack, range and Omni energy upgrades.
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia())
                .add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia())
                .add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia())
                .add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia())
                .add(Items.INSTANCE.getOmniEnergy(), 3);

        // The golem upgrade fits once into Refined Storage interfaces and once into
        // HubDestination.
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(UpgradeDestinations.INTERFACE)
                .add(Items.INSTANCE.getGolemUpgrade(), 1);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(new HubDestination())
                .add(Items.INSTANCE.getGolemUpgrade(), 1);

        // Only the copper golem item gets upgrade limits here: 3 speed, 1 stack, 3 range and 1
        // protection module.
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getHeldGolemCopper())
                .add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getHeldGolemCopper())
                .add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), 1);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getHeldGolemCopper())
                .add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getHeldGolemCopper())
                .add(Items.INSTANCE.getOmniProtectionModule(), 1);

        // The queried side is passed through to the grid block entity's own handler lookup.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getBrareNia(),
                (blockEntity, side) -> blockEntity.getItemHandler(side));
        event.registerItem(Capabilities.ItemHandler.ITEM, (stack, context) ->  getProxxy(stack), Items.INSTANCE.getBrareNia());



        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BlockEntities.INSTANCE.getBrareNia(),
                (blockEntity, side) -> new EnergyStorageAdapter(
                        blockEntity.getEnergyStorage()
                )
        );


        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getBrareNia(),
                (blockEntity, side) -> blockEntity.getFluidHandler(side)
        );

        // Each query builds a new EnergyStorageAdapter around storage created from the stack.
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, ctx) -> new EnergyStorageAdapter(BrareNiaBlockItem.createEnergyStorage(stack)),
                Items.INSTANCE.getBrareNia()
        );


        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getProxyDeposit(),
                (blockEntity, side) -> blockEntity.getHandler(side));

        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getProxyDeposit(),
                (blockEntity, side) -> blockEntity.getHandler(side));
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BlockEntities.INSTANCE.getProxyDeposit(),
                (blockEntity, side) -> blockEntity.getHandler(side)
        );

        // All three port capabilities (item, fluid and energy) come from the same getSuper(side)
        // call.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getOmniPort(),
                (blockEntity, side) -> blockEntity.getSuper(side)
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getOmniPort(),
                (blockEntity, side) -> blockEntity.getSuper(side)
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BlockEntities.INSTANCE.getOmniPort(),
                (blockEntity, side) -> blockEntity.getSuper(side)
        );
        // The resource chest exposes its exported resources to item automation as a vanilla
        // container wrapped in InvWrapper, and its resource container to fluid automation through
        // an adapter.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getResourceChest(),
                (blockEntity, side) -> new InvWrapper(blockEntity.getExportedResourcesAsContainer())
        );

        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getResourceChest(),
                (blockEntity, side) -> new ResourceContainerFluidHandlerAdapter(blockEntity.resourceContainer)
        );

        // Lets Refined Storage networks find the node container inside grid and storage proxy
        // blocks.
        registerNetworkNodeContainerProvider(event, BlockEntities.INSTANCE.getBrareNia());
        registerNetworkNodeContainerProvider(event, BlockEntities.INSTANCE.getOmniProxxy());
    }

    /**
     * Registers Refined Storage's network-node provider capability for one block entity type,
     * returning the block entity's container provider for every side.
     */
    private void registerNetworkNodeContainerProvider(final RegisterCapabilitiesEvent event,
                                                      final BlockEntityType<? extends AbstractNetworkNodeContainerBlockEntity<?>> type) {
        event.registerBlockEntity(
                RefinedStorageNeoForgeApi.INSTANCE.getNetworkNodeContainerProviderCapability(),
                type,
                (blockEntity, side) -> blockEntity.getContainerProvider()
        );
    }

    /**
     * Dyes an Omni Grid item's name in the anvil. With a mapped dye on the right, the output is a
     * copy of the left stack. Its name is the typed rename, or the current name when the field is
     * empty, in the dye's colour and without italics, for 1 level and one dye. Any other
     * right-hand item, or a non-grid left item, leaves the anvil to vanilla.
     */
    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        // ---- Omni naming anvil recolor by dye ----
        if (left.getItem() instanceof BrareNiaBlockItem && !right.isEmpty()) {
            ChatFormatting color = DYE_COLORS.get(right.getItem());
            if (color == null) return;

            ItemStack output = left.copy();
            String rename = event.getName();

            // Example: a grid named Main, red dye and an empty rename field give a red, upright
            // Main.
            MutableComponent base =
                    (rename != null && !rename.isEmpty())
                            ? Component.literal(rename)
                            : left.getHoverName().copy();

            MutableComponent colored = base
                    .withStyle(color)
                    .withStyle(style -> style.withItalic(false)); // removes italics

            // The colour is stored in CUSTOM_NAME as part of the component's style, so it stays
            // with the item.
            output.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, colored);

            event.setOutput(output);
            // setCost takes a long here, and 1L is one level. setMaterialCost(1) uses up one dye
            // from the right slot.
            event.setCost(1L);
            event.setMaterialCost(1);
        }
    }

    /**
     * Runs once on the mod bus. The string passed to registrar is the version that registrar
     * attaches to every payload it registers.
     */
    @SubscribeEvent
    public void registerPackets(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("refinedstorage");
        registerClientToServerPackets(registrar);
    }

    /**
     * Registers payloads in both directions: playToServer entries are handled on the server,
     * playToClient entries on the client. Handlers shaped like Refined Storage's PacketHandler go
     * through wrapHandler; the others take the NeoForge context directly.
     */
    private static void registerClientToServerPackets(PayloadRegistrar registrar) {
        registrar.playToServer(ItemTransferPacket.PACKET_TYPE, ItemTransferPacket.STREAM_CODEC,
                wrapHandler(ItemTransferPacket::handle));
        registrar.playToServer(ResourceContainerPacket.PACKET_TYPE, ResourceContainerPacket.STREAM_CODEC,
                wrapHandler(ResourceContainerPacket::handle));
        registrar.playToServer(SyncTabPacket.PACKET_TYPE, SyncTabPacket.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));
        registrar.playToServer(CraftingGridRecipeTransferPacket.PACKET_TYPE, CraftingGridRecipeTransferPacket.STREAM_CODEC,
                wrapHandler(CraftingGridRecipeTransferPacket::handle));
        registrar.playToServer(StopServerMenuPacket.PACKET_TYPE, StopServerMenuPacket.STREAM_CODEC,
                wrapHandler(StopServerMenuPacket::handle));
        registrar.playToServer(CraftingGridClearPacket.PACKET_TYPE, CraftingGridClearPacket.STREAM_CODEC,
                wrapHandler(CraftingGridClearPacket::handle));
        registrar.playToServer(CoreStatePacket.PACKET_TYPE, CoreStatePacket.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));
        registrar.playToServer(ClearTargetData.PACKET_TYPE, ClearTargetData.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));

        registrar.playToServer(UpdateCrafterPatternsPacket.PACKET_TYPE, UpdateCrafterPatternsPacket.STREAM_CODEC,
                wrapHandler(UpdateCrafterPatternsPacket::handle));
        registrar.playToServer(DisableCommandPacket.PACKET_TYPE, DisableCommandPacket.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));

        registrar.playToServer(CraftingGridSpreadPacket.PACKET_TYPE, CraftingGridSpreadPacket.STREAM_CODEC,
                wrapHandler(CraftingGridSpreadPacket::handle));
        registrar.playToServer(CraftingGridBalancePacket.PACKET_TYPE, CraftingGridBalancePacket.STREAM_CODEC,
                wrapHandler(CraftingGridBalancePacket::handle));

        registrar.playToServer(RequestOmniDataSync.PACKET_TYPE, RequestOmniDataSync.STREAM_CODEC,
                wrapHandler(RequestOmniDataSync::handle));
        registrar.playToClient(OmniClientBlockPacket.PACKET_TYPE, OmniClientBlockPacket.STREAM_CODEC,
                wrapHandler(OmniClientBlockPacket::handle));
        registrar.playToClient(UpdateCommandData.PACKET_TYPE, UpdateCommandData.STREAM_CODEC,
                wrapHandler(UpdateCommandData::handle));
        registrar.playToServer(UpdateUpgrades.PACKET_TYPE, UpdateUpgrades.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));
        registrar.playToServer(UpdateFurnace.PACKET_TYPE, UpdateFurnace.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));
        registrar.playToServer(UpdateCommand.PACKET_TYPE, UpdateCommand.STREAM_CODEC, UpdateCommand::handle);
        registrar.playToServer(TwoIntPacket.PACKET_TYPE, TwoIntPacket.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));
        registrar.playToServer(PickBlockRequest.PACKET_TYPE, PickBlockRequest.STREAM_CODEC, (packet, context) -> packet.handle(packet, context));
        registrar.playToClient(CurioStatsPacket.PACKET_TYPE, CurioStatsPacket.STREAM_CODEC,
                wrapHandler(CurioStatsPacket::handle));

        registrar.playToClient(OmniEffectPacket.PACKET_TYPE, OmniEffectPacket.STREAM_CODEC,
                wrapHandler(OmniEffectPacket::handle));

        registrar.playToClient(UpdateTracker.PACKET_TYPE, UpdateTracker.STREAM_CODEC,
                wrapHandler(UpdateTracker::handle));
        registrar.playToClient(DispenserSyncPacket.PACKET_TYPE, DispenserSyncPacket.STREAM_CODEC,
                wrapHandler(DispenserSyncPacket::handle));
        registrar.playToClient(AutocraftingInfoPacket.PACKET_TYPE, AutocraftingInfoPacket.STREAM_CODEC,
                AutocraftingInfoPacket::handle
        );
    }

    /**
     * Casts a ray from the player's eyes along the look direction for range blocks. It hits block
     * outline shapes and passes through fluids. A miss still returns a BlockHitResult, of type
     * MISS.
     */
    public static BlockHitResult getLookedAtBlock(Player player, double range){
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        return  player.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));
    }


    /**
     * Registers the blocks using the shared provider set and attaches the block register to the
     * mod bus.
     */
    private void registerBlocks(final IEventBus eventBus) {
        final RegistryCallback<Block> callback = new ForgeRegistryCallback<>(blockRegistry);
        registerBlocks(callback, BLOCK_ENTITY_PROVIDERS);
        blockRegistry.register(eventBus);
    }

    /**
     * Adapts Refined Storage's PacketHandler to NeoForge's IPayloadHandler. The player is passed
     * as a supplier bound to the context, so the handler fetches it only when it needs it.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> wrapHandler(final PacketHandler<T> handler) {
        return (payload, playPayloadContext) -> handler.handle(payload, playPayloadContext::player);
    }
}
