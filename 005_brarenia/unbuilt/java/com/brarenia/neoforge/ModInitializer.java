/*
 * Boots the brarenia mod on NeoForge: the constructor registers the common config, adds client
 * listeners only on the client, fills deferred registers for blocks, items, block entities, menus,
 * data components and recipe serializers, and subscribes the gameplay handlers. Most handlers go
 * through BrareNiaBlockItem.GLOBAL_STORAGES, the map from a grid's storage UUID to its
 * OmniItemProxxy. Block breaks feed a delayed-task map that the level tick handler drains two
 * steps later to pull drops into the player's grids. Other handlers edit block targets, apply
 * Curios bonuses, protect durable grids, recolor names on the anvil, strip disabled recipes and
 * register capabilities and payloads.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.StorageProxy.DispenserSyncPacket;
import com.brarenia.StorageProxy.OmniDispenser;
import com.brarenia.StorageProxy.OmniPort;
import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.OmniProxyBlockItem;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.StorageProxy.OmniStorageProxyBlockEntity;
import com.brarenia.StorageProxy.ResourceChestBlockEntity;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;
import com.brarenia.StorageProxy.ToolTippedSimpleItem;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.CurioStatsPacket;
import com.brarenia.Utils.LootBundleItem;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniBackupKey;
import com.brarenia.Utils.OmniOverclockerItem;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniProxyDisk;
import com.brarenia.Utils.OmniUtilityItem;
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
import com.refinedmods.refinedstorage.common.support.FilteredContainer;
import com.refinedmods.refinedstorage.common.support.SimpleItem;
import com.refinedmods.refinedstorage.common.support.packet.PacketHandler;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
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
 * NeoForge constructs one instance of this class per launch and passes it the mod event bus and
 * container. Instance fields such as the deferred registers, the rate limiter and depositExcluded
 * therefore exist once and are shared by every player and level.
 */
@Mod(value = "brarenia")
public class ModInitializer extends AbstractModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModInitializer.class);
    /**
     * Each deferred register collects suppliers under the "brarenia" namespace. Nothing is created
     * until the register is attached to the mod bus and its registry event fires, which is why all
     * content methods are called from the constructor.
     */
    private final DeferredRegister<Item> itemRegistry = DeferredRegister.create(BuiltInRegistries.ITEM, "brarenia");
    private final DeferredRegister<MenuType<?>> menuTypeRegistry = DeferredRegister.create(BuiltInRegistries.MENU, "brarenia");
    private final DeferredRegister<Block> blockRegistry = DeferredRegister.create(BuiltInRegistries.BLOCK, "brarenia");
    private final DeferredRegister<RecipeSerializer<?>> recipeSerializerRegistry = DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER, "brarenia");
    /**
     * Public and static so other code can reach the two attributes below. This register is
     * attached to the mod bus only when Curios is loaded, so the holders are bound, and the
     * attributes added to players, only in that case.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "brarenia");
    /**
     * RangedAttribute with default 0, clamped to 0..1024, and marked syncable so its value is sent
     * to clients. The first argument is the translation key for its display name.
     */
    public static final DeferredHolder<Attribute, Attribute> HEALTH_REGEN = ATTRIBUTES.register("health_regen", () -> new RangedAttribute("attribute.brarenia.health_regen", 0.0, 0.0, 1024.0).setSyncable(true));
    /**
     * Same range and syncing as HEALTH_REGEN. onBlockBreakWithCurios reads it as a percentage
     * chance, so any value above 100 acts the same as 100.
     */
    public static final DeferredHolder<Attribute, Attribute> ORE_LUCK = ATTRIBUTES.register("ore_luck", () -> new RangedAttribute("attribute.brarenia.ore_luck", 0.0, 0.0, 1024.0).setSyncable(true));
    /**
     * Guava limiter handing out 0.4 permits per second, one every 2.5 seconds. onLeftClickBlock
     * asks with tryAcquire, which never blocks; a click that finds no permit is dropped without a
     * message. As an instance field, this one limiter is shared by all players.
     */
    private final RateLimiter rateLimiter = RateLimiter.create(0.4);
    private final DeferredRegister<BlockEntityType<?>> blockEntityTypeRegistry = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "brarenia");


    /**
     * Dyes accepted by onAnvilUpdate and the chat color each applies to a grid's name. Sixteen
     * dyes map onto fifteen colors: magenta and pink both give LIGHT_PURPLE, orange gives GOLD and
     * brown gives DARK_RED. Map.ofEntries builds an unmodifiable map, and get returns null for any
     * other item, which onAnvilUpdate reads as "not a dye".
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


    private final DeferredRegister<DataComponentType<?>> dataComponentTypeRegistry = DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, "brarenia");
    /**
     * One set of block entity factories handed to both registerBlocks and registerBlockEntities,
     * so a block and the block entity type it hosts are built from the same provider.
     */
    private static final BlockEntityProviders BLOCK_ENTITY_PROVIDERS = new BlockEntityProviders(
            BrareNiaBlockEntity::createNormal,
            OmniStorageProxyBlockEntity::createNormal,
            OmniPort::createNormal,
            OmniDispenser::create,
            ResourceChestBlockEntity::new
    );

    private static int TICK_COUNTER = 0;

    /**
     * Block tag "c:ores", the shared convention tag for ore blocks. onBlockBreakWithCurios uses it
     * to decide which broken blocks may roll extra drops.
     */
    private static final TagKey<Block> ORES_TAG =
            TagKey.create(
                    Registries.BLOCK,
                    ResourceLocation.tryBuild("c", "ores")
            );

    /**
     * Deposit tasks keyed by the currentTick value at which they run. scheduleDelayedDeposit adds
     * to it from the block break handler; onServerTick prunes it and removes and runs the list for
     * the current step.
     */
    private static final Map<Integer, List<Runnable>> delayedTasks = new HashMap<>();
    /**
     * Advanced on every server-side LevelTickEvent.Post. That event fires once for each ticking level, so with
     * three levels loaded this counter moves three steps per game tick, and "two ticks later" is
     * measured in these steps.
     */
    private static int currentTick = 0;
    private static final List<Scheduled> TASKS = new ArrayList<>();
    /**
     * Item entities that were near the broken block before it broke. runDeposit skips them.
     */
    private List<ItemEntity> depositExcluded = List.of();

    /**
     * Every deferred register must receive its entries and be attached here, during construction,
     * because the registry events it listens for fire after mod construction. Listeners go to two
     * buses: eventBus is the mod bus for setup, registry, capability and payload events, while
     * NeoForge.EVENT_BUS carries game events such as ticks, breaks, clicks and drops.
     */
    public ModInitializer(IEventBus eventBus, ModContainer modContainer) {
        final var config = new ConfigImpl();
        modContainer.registerConfig(ModConfig.Type.COMMON, config.getSpec());
        // Handlers below read settings through Platform.getConfig(), which hands back this object
        // through the supplier installed here.
        Platform.setConfigProvider(() -> config);

        NeoForge.EVENT_BUS.addListener(this::onLeftClickBlock);
        // Client listeners are added only on the client distribution, so ClientModInitializer and
        // the client classes it uses are not touched on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            eventBus.addListener(ClientModInitializer::onRegisterMenuScreens);
            eventBus.addListener(ClientModInitializer::onRegisterKeyMappings);
            eventBus.addListener(ClientModInitializer::onRegisterCustomModels);
            eventBus.addListener(ClientModInitializer::registerLoaders);
            eventBus.addListener(ClientModInitializer::onClientSetup);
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

        // Curios-dependent handlers and the two custom attributes are wired only when the Curios
        // mod is present. Without it, onCurioAttributes, onBlockBreakWithCurios and
        // onEntityAttributeModify never run and ORE_LUCK and HEALTH_REGEN stay unregistered.
        if (ModList.get().isLoaded("curios")) {
            NeoForge.EVENT_BUS.addListener(this::onCurioAttributes);
            NeoForge.EVENT_BUS.addListener(this::onBlockBreakWithCurios);
            eventBus.addListener(this::onEntityAttributeModify);
            ATTRIBUTES.register(eventBus);
        }

        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);

        registerContent(eventBus);
        registerRecipeSerializers(eventBus);
        // onAnvilUpdate is static, so it is added as a static method reference; the other handlers
        // are bound to this instance.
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
        NeoForge.EVENT_BUS.addListener(this::onItemSpawn);
        NeoForge.EVENT_BUS.addListener(this::onExplosionDetonate);
        eventBus.addListener(this::registerPackets);
    }
    /**
     * Adds the two custom attributes to players, so player.getAttributeValue(ORE_LUCK) and the
     * Curios modifiers have an attribute instance to work on. The contains check limits the
     * additions to events whose type list includes the player.
     */
    @SubscribeEvent
    public void onEntityAttributeModify(EntityAttributeModificationEvent event)
    {
        if (event.getTypes().contains(EntityType.PLAYER))
        {
            event.add(EntityType.PLAYER, ORE_LUCK);
            event.add(EntityType.PLAYER, HEALTH_REGEN);
        }
    }
    /**
     * Runs the five content registrations; each fills its deferred register and then attaches it
     * to the mod bus. registerBlocks and registerBlockEntities draw on the same
     * BLOCK_ENTITY_PROVIDERS.
     */
    private void registerContent(IEventBus eventBus) {
        registerBlocks(eventBus);
        registerItems(eventBus);
        registerBlockEntities(eventBus);
        registerMenus(eventBus);
        registerDataComponents(eventBus);
    }

    /**
     * Entries are added through ForgeRegistryCallback before the register is attached; a deferred
     * register rejects new entries once its registry event has fired.
     */
    private void registerRecipeSerializers(IEventBus eventBus) {
        registerRecipeSerializers(new ForgeRegistryCallback<>(recipeSerializerRegistry));
        recipeSerializerRegistry.register(eventBus);
    }

    /**
     * Registers the "omni_grid_assemble" serializer, built lazily from BrareNiaRecipeSerializer's
     * constructor. It takes a generic RegistryCallback; the private overload above is what
     * supplies one here.
     */
    protected final void registerRecipeSerializers(RegistryCallback<RecipeSerializer<?>> callback) {
        callback.register(ModUtil.OmniIdentifier("omni_grid_assemble"), BrareNiaRecipeSerializer::new);
    }

    /**
     * Carries a grid's identity through crafting: when the result is an Omni Grid item, the
     * storage reference UUID, custom name and block entity data of each Omni Grid found in the
     * crafting inventory are written onto the result stack in place. The loop does not stop at the
     * first match, so with two grids in the grid the one in the later slot wins.
     */
    public void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        ItemStack crafted = event.getCrafting();
        Player player = event.getEntity();

        if (crafted.getItem() instanceof BrareNiaBlockItem) {


            // Walks every slot, including empty ones and non-grid items, which the instanceof test
            // skips.
            for (int i = 0; i < event.getInventory().getContainerSize(); i++) {
                ItemStack item = event.getInventory().getItem(i);
                if (item.getItem() instanceof BrareNiaBlockItem) {
                    crafted.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(),item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                    crafted.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, item.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME));
                    crafted.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA, item.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA));
                }
            }
        }
    }
    /**
     * Resets VirtualContainerUtil.disabledSaving, which onServerStopping sets to true after its
     * final saves, so a second server start in the same game session begins with the flag false
     * again.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        VirtualContainerUtil.disabledSaving = false;

    }
    /**
     * Saves every loaded grid proxy with the overworld as the level before shutdown.
     * SaveProxxyInfo skips UUIDs not found in GLOBAL_STORAGES and marks each saved proxy dirty.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().overworld();
        for (OmniItemProxxy prox: BrareNiaBlockItem.GLOBAL_STORAGES.values())
        {
            SaveProxxyInfo(prox.uuid, level);
        }
        // Set only after the loop, so the saves above run while the flag is still false.
        VirtualContainerUtil.disabledSaving = true;
    }


    /**
     * Resolves the grid block entity a proxy remote works on, or null when it cannot be used. Null
     * comes back for a null proxy, a non-server player, a missing server or level, or a position
     * that no longer holds an Omni Grid block entity. With PROXY_ACCESSOR installed the grid is
     * returned regardless of dimension and distance; otherwise the player must be in the same
     * level and within range.
     */
    @Nullable
    public static AbstractBrareNiaBlockEntity<?> validateRemote(OmniItemProxxy proxy, Player player) {
        if (proxy ==null) {
            return null;
        }

        if (player instanceof ServerPlayer serverPlayer) {

            // Resolve the target world (the Omni Grid's world)
            MinecraftServer server = serverPlayer.getServer();
            if (server == null) {
                return null;
            }
            ServerLevel targetLevel = server.getLevel(proxy.levelKey);
            if (targetLevel == null) {
                return null;
            }

            // Get the actual block entity in the correct world
            BlockEntity be = targetLevel.getBlockEntity(proxy.blockPos);
            if (be instanceof AbstractBrareNiaBlockEntity<?> grid) {
                if (proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
                    return grid;
                }
                if (player.level() != targetLevel) {
                    return null;
                }
                // Range grows linearly with range upgrades. Example: with a base of 64, 16 per
                // upgrade and proxy.getRange() returning 2, maxRange is 64 + 32 = 96 and
                // maxDistanceSq is 9216.
                int baseRange = Platform.getConfig().getBrareNia().getProxyBaseRange();
                int bonusRange = Platform.getConfig().getBrareNia().getProxyExtraRangePerUpgrade() * proxy.getRange();
                int maxRange = baseRange + bonusRange;
                // Cast to double before squaring so a large configured range cannot overflow int;
                // comparing squared values avoids a square root.
                double maxDistanceSq = (double) maxRange * maxRange;

                // Distance is measured to the center of the grid's block, hence the 0.5 offsets.
                // Only a strictly larger value fails, so a player exactly 96 blocks from that
                // center is still accepted in the example above.
                double playerDistanceSq = player.distanceToSqr(proxy.blockPos.getX() + 0.5, proxy.blockPos.getY() + 0.5, proxy.blockPos.getZ() + 0.5);
                if (playerDistanceSq > maxDistanceSq) {
                    return null;
                }

                return grid;
            }
        }
        return null;
    }


    /**
     * Shift-left-click handler that edits stored block targets. With a Utility Bundle it toggles
     * the single target kept on the bundle; with an Omni Grid item or a proxy remote it toggles an
     * entry in the grid's OmniCommandData.blockTargets array, sends the new array to the client
     * and persists it, either through the remote's grid block entity or in the held item's virtual
     * storage. Clicking a stored position and face removes it; anything else fills the first free
     * slot.
     */
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide) return; // server only
        Player player = event.getEntity();
        // Plain left clicks fall through to vanilla block breaking.
        if (!player.isShiftKeyDown()) return;

        BlockPos pos = event.getPos();
        Direction face = event.getFace();
        BlockState state = event.getLevel().getBlockState(pos);


        // Permission check for the clicked block and face; when it fails the event is left alone
        // and vanilla handling continues.
        if (!InteractionUtils.canInteractWithBlock(player, player.level(), pos, face)) {
            return;
        }

        // Only continue if holding an Omni Grid, a proxy remote or a utility bundle
        ItemStack serverHeld = player.getInventory().getSelected();
        if (!(serverHeld.getItem() instanceof BrareNiaBlockItem) && !(serverHeld.getItem() instanceof OmniProxyRemoteItem) && !(serverHeld.getItem() instanceof UtilityBundle)) return;
        // Cancelled as soon as a qualifying item is held and before the later checks, so a
        // refused, rate-limited or out-of-range click still does not start breaking the block.
        event.setCanceled(true);
        BlockEntity be = event.getLevel().getBlockEntity(pos);
        // Blocks without a block entity end here, Utility Bundles included, since this check comes
        // before the bundle branch.
        if (be == null) return;

        ItemStack held = serverHeld;
        // A bundle keeps one OmniBlockTarget in the link data component; no core, slot limit or
        // rate limit applies to it.
        if (held.getItem() instanceof UtilityBundle)
        {
            DataComponentType<OmniBlockTarget> comp = DataComponents.INSTANCE.getLink();
            OmniBlockTarget existing = held.get(comp);
            // Stores the block's item form with position and face; the face matters, so the same
            // block clicked on another side counts as a different target and replaces the stored
            // one.
            OmniBlockTarget clicked = new OmniBlockTarget(state.getBlock().asItem(), pos, face);

            if (existing != null) {
                boolean samePos = existing.getPosition().equals(pos);
                boolean sameFace = existing.getDirection() == face;

                if (samePos && sameFace) {
                    // Shift + left-clicking same block + face → remove
                    held.remove(comp);
                    player.displayClientMessage(
                            Component.literal("Removed stored block target.")
                                    .withStyle(ChatFormatting.YELLOW),
                            true
                    );
                } else {
                    // Different block/face → replace
                    held.set(comp, clicked);
                    player.displayClientMessage(
                            Component.literal("Replaced stored target: " + pos.toShortString())
                                    .withStyle(ChatFormatting.GREEN),
                            true
                    );
                }
            } else {
                // No existing target → store
                held.set(comp, clicked);
                player.displayClientMessage(
                        Component.literal("Stored block target: " + pos.toShortString())
                                .withStyle(ChatFormatting.GREEN),
                        true
                );
            }
            event.setCanceled(true);
            return;
        }
        // Looks up the proxy by the held stack's storage reference UUID; a UUID with no loaded
        // proxy yields null.
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        AbstractBrareNiaBlockEntity abs = null;
        // Only proxy remotes are range-checked. A remote whose proxy lookup failed also gets the
        // out-of-range message, because validateRemote returns null for a null proxy. For a held
        // grid, abs stays null.
        if (serverHeld.getItem() instanceof OmniProxyRemoteItem) {
            abs = validateRemote(proxxy, player);
            if (abs == null) {
                player.displayClientMessage(
                        Component.literal("Omni Grid out of range!")
                                .withStyle(ChatFormatting.RED),
                        true
                );
                return;
            }
        }
        // Reached with a null proxy only by grid items; remotes with a null proxy already returned
        // above.
        if (proxxy == null) return;
        OmniCommandData data = proxxy.getCachedData();
        if (data == null) return;
        // Number of target slots searched: 8 by default, 12 with REMOTE_BOOSTER. The loops index
        // blockTargets up to max - 1, so the array needs at least that many entries.
        int max = 8;
        if (proxxy.utilityTypes.contains(UtilityType.REMOTE_BOOSTER)) {
            max = 12;
        }
        // Checked after the cheap lookups and before any change; a click without a permit changes
        // nothing and shows no message, while the event stays cancelled.
        if (!rateLimiter.tryAcquire()) return;
        // The Remote core must be installed in the grid's data before any target can be added or
        // removed.
        if (!data.isCoreInstalled(CoreTypes.REMOTE))
        {
            player.displayClientMessage(
                    Component.literal("Missing Omni Remote Core!")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return;
        }

        // If this block is already registered, remove it
        for (int i = 0; i < max; i++) {
            // A match needs both position and face. Clearing leaves a null gap that the add loop
            // below fills first: with targets in slots 1 and 3, removing slot 1 makes the next
            // added target land in slot 1 again.
            OmniBlockTarget existing = data.blockTargets[i];
            if (existing != null && existing.getPosition().equals(pos) && existing.getDirection() == face) {
                data.blockTargets[i] = null;
                player.displayClientMessage(
                        Component.literal("Removed block target [" + pos + " " + face + "]")
                                .withStyle(ChatFormatting.YELLOW),
                        false
                );
                UUID uuid = serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                // server-side changes
                if (serverHeld.getItem() instanceof OmniProxyRemoteItem) {
                    // For a remote the data lives with the placed grid: the client gets the
                    // proxy's cached targets, the block entity's controller is updated from data
                    // and its data is marked dirty for saving.
                    if (abs!=null)
                    {
                        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(proxxy.uuid, proxxy.getCachedData().blockTargets));
                        abs.updateOmniController(data);
                        abs.markDataDirty();
                    }

                } else {
                    // For a held grid the data lives in the item: it is written to the virtual
                    // store for this stack, the stack is put back into the selected slot and that
                    // slot is resent at once, so the client sees the change without waiting for
                    // the next menu sync.
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(uuid, data.blockTargets));
                    VirtualContainerUtil.saveOmniDataToVirtual(data, serverHeld, event.getLevel());
                    player.getInventory().setItem(player.getInventory().selected, serverHeld);
                    syncHeldSlotNow((ServerPlayer) player);
                }
                event.setCanceled(true);

                return;
            }
        }

        // Otherwise, add it to the first empty slot
        for (int i = 0; i < max; i++) {
            if (data.blockTargets[i] == null) {
                // Same OmniBlockTarget shape as the bundle branch. The chat message numbers slots
                // from 1, so index 0 is reported as slot 1.
                data.blockTargets[i] = new OmniBlockTarget(state.getBlock().asItem(), pos, face);
                player.displayClientMessage(
                        Component.literal("Added " + state.getBlock().asItem().getName(serverHeld).getString()
                                        + " at " + pos + " " + face + " to block target slot " + (i + 1))
                                .withStyle(ChatFormatting.GREEN),
                        false
                );
                UUID uuid = serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());

                if (serverHeld.getItem() instanceof OmniProxyRemoteItem) {
                    // update remote block's controller
                    if (abs!=null)
                    {
                        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(proxxy.uuid, proxxy.getCachedData().blockTargets));
                        abs.updateOmniController(data);
                        abs.markDataDirty();
                    }

                } else {
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(uuid, data.blockTargets));
                    VirtualContainerUtil.saveOmniDataToVirtual(data, serverHeld, event.getLevel());
                    player.getInventory().setItem(player.getInventory().selected, serverHeld);
                    // Beyond the steps of the removal path, the add path also marks the inventory
                    // changed, broadcasts menu changes and flags the proxy dirty.
                    player.getInventory().setChanged();
                    player.inventoryMenu.broadcastChanges();
                    syncHeldSlotNow((ServerPlayer) player);
                    proxxy.setDirty(true);
                }

                event.setCanceled(true);
                return;
            }
        }
        // If all slots are taken
        player.displayClientMessage(
                Component.literal("No empty block target slots available!")
                        .withStyle(ChatFormatting.RED),
                false
        );
    }

    /**
     * Sends one slot update for the main-hand stack in the player's own inventory menu. In that
     * menu slots 36 to 44 are the hotbar, so hotbar index 0 maps to 36 and index 4 to 40. The
     * menu's current state id goes with the packet.
     */
    private static void syncHeldSlotNow(ServerPlayer sp) {
        int containerId = sp.inventoryMenu.containerId;
        int stateId = sp.inventoryMenu.getStateId();
        int slotInContainer = sp.getInventory().selected + 36; // hotbar starts at 36
        ItemStack held = sp.getMainHandItem();
        sp.connection.send(
                new ClientboundContainerSetSlotPacket(containerId, stateId, slotInContainer, held)
        );
    }

    /**
     * Vanilla 3D data value of the direction: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
     */
    public static int toNumber(Direction dir) {
        return dir.get3DDataValue();
    }

    public static boolean isPatchouliInstalled() {
        return ModList.get().isLoaded("patchouli");
    }
    /**
     * Adds every item entry through registerCustomItems, then attaches the item register to the
     * mod bus.
     */
    private void registerItems(IEventBus eventBus) {
        RegistryCallback<Item> callback = new ForgeRegistryCallback<>(itemRegistry);
        registerCustomItems(callback);
        itemRegistry.register(eventBus);
    }

    /**
     * Registers each item under a "brarenia" id and hands the returned supplier to the matching
     * Items.INSTANCE setter, which is how other code reaches the item later. Values are suppliers,
     * so item objects, and block lookups in their constructors such as
     * Blocks.INSTANCE.getBrareNiaBlock(), are evaluated only when the item registry event fires,
     * after blocks are registered.
     */
    private void registerCustomItems(RegistryCallback<Item> callback) {

        // Anonymous subclass of BrareNiaBlockItem with an empty body, so it behaves like the base
        // class.
        Items.INSTANCE.setBrareNia(callback.register(ContentIds.omni_grid, () -> new BrareNiaBlockItem(Blocks.INSTANCE.getBrareNiaBlock()) {

        }));
        // Proxy blocks share OmniProxyBlockItem and differ in block, block entity type supplier
        // and tooltip. Ports and hubs, basic and advanced, all use the OmniPort block entity type.
        Items.INSTANCE.setOmniProxyBlock(callback.register(ModUtil.OmniIdentifier("omni_storage_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getStorageProxyBlock(), new Item.Properties() ,BlockEntities.INSTANCE::getOmniProxxy,
                Component.literal("Grants a RS2 network access to an Omni Grids storage. Right-click this with an Omni Grid to link."))));

        Items.INSTANCE.setProxyController(callback.register(ModUtil.OmniIdentifier("omni_controller_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getStorageProxyController(), new Item.Properties(),BlockEntities.INSTANCE::getOmniProxxy,
                Component.literal("Creates a RS2 network with access to an Omni Grids storage. Energy is drained from linked Omni Grid. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setProxyDepositItem(callback.register(ModUtil.OmniIdentifier("omni_deposit_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getProxyDepositBlock(), new Item.Properties(),BlockEntities.INSTANCE::getProxyDeposit,
                Component.literal("Items and fluids inserted into this are deposited into the linked Omni Grid. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setOmniPort(callback.register(ModUtil.OmniIdentifier("omni_port_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniPort(), new Item.Properties(),BlockEntities.INSTANCE::getOmniPort,
                Component.literal("Configured items and fluid can be extracted from the linked Omni Grid. Right-click this with an Omni Grid to link."))));
        Items.INSTANCE.setOmniPortAdvanced(callback.register(ModUtil.OmniIdentifier("omni_port_proxy_advanced"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniPortAdvanced(), new Item.Properties(),BlockEntities.INSTANCE::getOmniPort,
                Component.literal("An upgraded Omni Port variant that can be configured independently on each side."))));
        Items.INSTANCE.setOmniHub(callback.register(ModUtil.OmniIdentifier("omni_hub_proxy"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniHub(), new Item.Properties(),BlockEntities.INSTANCE::getOmniPort,
                Component.literal("Combines the functions of an Omni Port and Omni Deposit"))));
        Items.INSTANCE.setOmniHubAdvanced(callback.register(ModUtil.OmniIdentifier("omni_hub_proxy_advanced"), () -> new OmniProxyBlockItem(Blocks.INSTANCE.getOmniHubAdvanced(), new Item.Properties(),BlockEntities.INSTANCE::getOmniPort,
                Component.literal("Combines the functions of an Advanced Omni Port and Omni Deposit"))));


        Items.INSTANCE.setFakeBrareNia(callback.register(ModUtil.OmniIdentifier("fake_omni_grid"), SimpleItem::new));
        // Upgrade item built on the Refined Storage upgrade registry. The override turns off the
        // re-equip animation, so the held item does not bob each time this stack's data changes.
        Items.INSTANCE.setOmniRegulator(callback.register(ModUtil.OmniIdentifier("omni_regulator"), () -> new OmniRegulator(RefinedStorageApi.INSTANCE.getUpgradeRegistry()) {
            @Override
            public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
                return false;
            }

        }));

        Items.INSTANCE.setOmniDeco(callback.register(ModUtil.OmniIdentifier("omni_decoration"), SimpleItem::new));
        Items.INSTANCE.setOmniEnergy(callback.register(ContentIds.OMNI_ENERGY_UPGRADE, EnergyUpgrade::new));
        Items.INSTANCE.setRawCommandProcessor(callback.register(ModUtil.OmniIdentifier("raw_command_processor"), SimpleItem::new));
        Items.INSTANCE.setCommandProcessor(callback.register(ModUtil.OmniIdentifier("command_processor"), SimpleItem::new));
        Items.INSTANCE.setPrecisionCore(callback.register(ModUtil.OmniIdentifier("precision_core"), SimpleItem::new));
        Items.INSTANCE.setOmniBackupCard(callback.register(ModUtil.OmniIdentifier("omni_backup_card"), OmniBackupKey::new));
        Items.INSTANCE.setRawAuxiliaryProcessor(callback.register(ModUtil.OmniIdentifier("raw_auxiliary_processor"), SimpleItem::new));
        Items.INSTANCE.setAuxiliaryProcessor(callback.register(ModUtil.OmniIdentifier("auxiliary_processor"), SimpleItem::new));
        Items.INSTANCE.setOmniOverclocker(callback.register(ModUtil.OmniIdentifier("omni_overclocker"), () -> new OmniOverclockerItem()));
        Items.INSTANCE.setOmniOverclockerPlus(callback.register(ModUtil.OmniIdentifier("omni_overclocker_plus"), () -> new OmniOverclockerPlusItem()));
        Items.INSTANCE.setOmniPresetItem(callback.register(ModUtil.OmniIdentifier("omni_preset"), () -> new PresetItem()));
        Items.INSTANCE.setOmniProxyDisk(callback.register(ModUtil.OmniIdentifier("omni_proxy_disk"), () -> new OmniProxyDisk()));
        Items.INSTANCE.setOmniProxyRemote(callback.register(ModUtil.OmniIdentifier("omni_proxy_remote"), () -> new OmniProxyRemoteItem()));

        Items.INSTANCE.setOmniProxy(callback.register(
                ModUtil.OmniIdentifier("omni_proxy"),
                () -> new ToolTippedSimpleItem(
                        Component.literal("Crafting component for Omni Proxy blocks and items.\n\n" +
                                "Omni Proxys are used to grant automation and RS2 " +
                                "networks access to an Omni Grids storage remotely.")
                )
        ));
        // Core Cartridge tiers 1 to 4 pass 3, 6, 10 and 15 to UtilityBundle.
        Items.INSTANCE.setUtilityBundleTier1(callback.register(ModUtil.OmniIdentifier("core_cartridge_1"), () -> new UtilityBundle(3)));
        Items.INSTANCE.setUtilityBundleTier2(callback.register(ModUtil.OmniIdentifier("core_cartridge_2"), () -> new UtilityBundle(6)));
        Items.INSTANCE.setUtilityBundleTier3(callback.register(ModUtil.OmniIdentifier("core_cartridge_3"), () -> new UtilityBundle(10)));
        Items.INSTANCE.setUtilityBundleTier4(callback.register(ModUtil.OmniIdentifier("core_cartridge_4"), () -> new UtilityBundle(15)));
        // Core items are built by registerCoreItem. Housings use CoreTypes.NONE; the others name
        // the core type whose feature they unlock, with a short title and a longer description as
        // tooltip text.
        registerCoreItem(callback, CoreTypes.NONE, "precision_core_housing", "Omni Core Component", "Crafting component for specialized Omni Cores", Items.INSTANCE::setPrecisionCoreHousing);
        registerCoreItem(callback, CoreTypes.NONE, "command_core_housing", "Omni Core Component", "Crafting component for Command Omni Cores", Items.INSTANCE::setCommandCoreHousing);
        registerCoreItem(callback, CoreTypes.NONE,"operation_core_housing", "Omni Core Component", "Crafting component for Advanced Omni Cores", Items.INSTANCE::setOperationCoreHousing);

        registerCoreItem(callback, CoreTypes.REMOTE,"omni_remote_core", "Enables use of Remote Block Targets", "Allows you to shift left-click containers with the " +
                "Omni Grid, adding an option to push/pull items remotely between the Omni Grid storage and the container. Chunk claim protected, cannot take from containers the user does not have permission to take from.", Items.INSTANCE::setOmniRemoteCore);
        registerCoreItem(callback, CoreTypes.PROVIDE, "omni_provide_core", "Enables use of the Provide Action", "While placed, allows automation to pull the configured item/fluid " +
                "from the Omni Grid at the selected side.", Items.INSTANCE::setOmniProvideCore);

        registerCoreItem(callback, CoreTypes.DEPOSITING, "omni_deposit_core", "Allows automations to insert items/fluid", "While placed, other automation can insert/fluid into the Omni Grids storage directly.", Items.INSTANCE::setOmniInterfacerCore);
        registerCoreItem(callback, CoreTypes.DISK_DRIVE, "omni_disk_core", "Greatly improves Omni Grid storage capabilities", "Increases the maximum disk slots to 8 and can connect to RS2 networks while placed or via Omni Storage Proxy.", Items.INSTANCE::setOmniDiskDriveCore);
        registerCoreItem(callback, CoreTypes.INVERTED, "omni_inverted_core", "Enables inverting filter.", "Omni Grid command filters can now have filtering logic inverted, affecting resources that do not meet the criteria instead.", Items.INSTANCE::setInvertedCore);
        registerCoreItem(callback, CoreTypes.PUSH,"omni_push_core", "Enables use of the Push Action", "Moves items from the Omni Grid’s storage to the target.", Items.INSTANCE::setOmniPushCore);
        registerCoreItem(callback, CoreTypes.NONE,"omni_utility_housing", "Crafting component for Omni Utility items and cores", "Utility items can be placed in an Omni Grids Utility slots to add useful effects. Additionally, utility cores can be bundled together in a Core Cartridge", Items.INSTANCE::setOmniUtilityShell);
        registerCoreItem(callback, CoreTypes.PULL, "omni_pull_core", "Enables use of the Pull Action", "Takes items from the target and places them in the Omni Grid’s storage.", Items.INSTANCE::setOmniPullCore);

        registerCoreItem(callback, CoreTypes.LINK, "omni_link_core", "Enables use of link mode when using block targets", "When enabled, block targets can transfer between all connected blocks of the same type, rather than just the target block.", Items.INSTANCE::setLinkCore);

        registerCoreItem(callback, CoreTypes.COLLECT,"omni_collect_core", "Enables use of the Collect Action", "Picks up nearby dropped items automatically.", Items.INSTANCE::setOmniCollectCore);

        registerCoreItem(callback, CoreTypes.SEARCH, "omni_search_core", "Enables use of the Search Action", "Searches nearby containers for items and inserts them into storage. Chunk claim protected; cannot take from containers the user lacks permission for.", Items.INSTANCE::setOmniSearchCore);
        registerCoreItem(callback, CoreTypes.PLAYER,"omni_player_core", "Enables use of Player Targeting", "When configured with a pull/push action and in the player’s inventory or Curios slot, the Omni Grid can automatically move items to and from the player’s inventory. You can choose between different parts of your inventory, or a container item in your inventory or curios slot such as a backpack", Items.INSTANCE::setOmniPlayerCore);
        registerCoreItem(callback, CoreTypes.FURNACE,"omni_furnace_core", "Digital Furnace", "Adds a Digital Furnace to the Omni Grid \n" +
                "• The Digital Furnace can be configured to automatically take and smelt items from storage\n" +
                "• Requires burnable items for fuel. Utility slots also accept smelting processing patterns and use the Digital Furnace when needed", Items.INSTANCE::setOmniFurnaceCore);
        registerCoreItem(callback, CoreTypes.LOOTING, "omni_looting_core", "Enables use of auto-looting", "When a command is configured to auto-loot, automatically transfers items from any vanilla or Lootr chest the player opens to the Omni Grids storage. Filters can restrict what is taken from the chest. Excellent for looting.", Items.INSTANCE::setOmniLootingCore);
        registerCoreItem(callback, CoreTypes.BLACKLIST,"omni_blacklist_core", "Enables use of the Blacklist Action", "While the Omni Grid is placed, prevents automation from inserting the filtered item in the target direction.", Items.INSTANCE::setOmniBlacklistCore);

        registerCoreItem(callback, CoreTypes.EXTERNAL_STORAGE,"omni_external_core", "Enables use of the External Storage Action", "While the Omni Grid is placed, treats the container or fluid tank in the configured direction as external storage — its contents become part of the grid and can be used for push commands.", Items.INSTANCE::setOmniExternalCore);
        registerCoreItem(callback, CoreTypes.BASIC_CRAFTING, "omni_craft_core", "Enables use of the Simple Crafting Action", "Perform basic crafting operations such as 3x3/2x2 compression. \n If the autocrafting core is installed, can request autocrafting the configured resource whenever possible and block items from being used by brute-force crafting", Items.INSTANCE::setOmniCraftCore);


        registerCoreItem(callback, CoreTypes.REGULATE,"omni_regulate_core", "Enables use of the Regulate Action", "Keeps the target’s item count equal to the selected value. Pulls items when above the limit and pushes items when below it.", Items.INSTANCE::setOmniRegulateCore);
        registerCoreItem(callback, CoreTypes.AUTOCRAFTING,"omni_autocrafting_core", "Adds Autocrafting functionality", "Allows the Omni Grid to use Refined Storage 2 crafting and stonecutter patterns. Insert patterns into utility slots and request crafting tasks. \n\n" +
                "Enables Brute-force Crafting, which autocrafts missing ingredients when using JEI/EMI", Items.INSTANCE::setOmniAutocraftingCore);
        registerCoreItem(
                callback,
                CoreTypes.FILTER,
                "omni_precision_core",
                "Allows advanced filtering options",
                "Actions can be configured to affect not just specific items but all items from the same mod, tag, or with similar components.",
                Items.INSTANCE::setOmniPrecisionCore
        );
        registerCoreItem(
                callback,
                CoreTypes.MONITOR,
                "omni_monitor_core",
                "Enables resource monitoring",
                "Drag up to four different resources into the slots right of the utility slots. The Omni Grid will display their counts on screen.",
                Items.INSTANCE::setOmniMonitorCore
        );


        // Utility items and the loot bundle are registered last; the Curios cores among them
        // depend on Curios being loaded.
        registerOptionalCustomItems(callback);
    }
    /**
     * Builds a new list of six default stacks on each call, so callers may change them freely. The
     * items are resolved through Items.INSTANCE, which works only after item registration.
     */
    public static List<ItemStack> createLootBundleContents() {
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
     * When a server player leaves, every proxy in GLOBAL_STORAGES is saved, not only those tied to
     * that player, with the leaving player's level passed for the save.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();

        // Ensure only on server side
        if (player instanceof ServerPlayer sp) {
            // The iterator is only read; each entry's key is the UUID handed to SaveProxxyInfo.
            Iterator<Map.Entry<UUID, OmniItemProxxy>> it = BrareNiaBlockItem.GLOBAL_STORAGES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, OmniItemProxxy> entry = it.next();
                SaveProxxyInfo(entry.getKey(), sp.level());
            }

        }
    }

    /**
     * Diagnostic aid that logs, at error level, the stack of each thread whose name marks it as a
     * render, server, client, network, fork-join or "BrareNia-" thread; others are skipped.
     * Thread.getAllStackTraces takes a snapshot, so a trace may already be stale when printed.
     */
    public static void dumpKeyThreads() {
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        for (var e : all.entrySet()) {
            var t = e.getKey();
            String name = t.getName();
            boolean key = name.equals("Render thread") ||
                    name.equals("Server thread") ||
                    name.startsWith("BrareNia-") ||
                    name.contains("ForkJoinPool") ||
                    name.contains("Netty") ||
                    name.contains("Client thread");
            if (!key) continue;

            LOGGER.error("=== THREAD {} | {} | {} ===", name, t.getState(), t.isDaemon() ? "daemon" : "user");
            for (var el : e.getValue()) {
                LOGGER.error("  at {}", el);
            }
        }
    }
    /**
     * Saves a given container together with the proxy's cached command data into the virtual store
     * under the proxy's UUID, then flags the proxy dirty. Nothing happens when no proxy is loaded
     * under the UUID or the level is not a ServerLevel, so calls on the client side do nothing.
     */
    public static void SaveProxxyInventory(UUID uuid, Level level, FilteredContainer fc)
    {
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
        if (proxxy != null) {
            if (level instanceof ServerLevel) {
                VirtualContainerUtil.saveVirtualInventoryAndOmniData(fc, proxxy.getCachedData(), proxxy.uuid, level);
                proxxy.setDirty(true);
            }
        }
    }

    /**
     * Like SaveProxxyInventory, but saves the proxy's own inventory. onServerStopping and
     * onPlayerLogout call it for every loaded proxy.
     */
    public static void SaveProxxyInfo(UUID uuid, Level level)
    {
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
        if (proxxy != null) {
            if (level instanceof ServerLevel ) {
                VirtualContainerUtil.saveVirtualInventoryAndOmniData(proxxy.getInventory(), proxxy.getCachedData(), proxxy.uuid, level);
                proxxy.setDirty(true);
            }
        }
    }
    /**
     * Registers the utility items through registerUtilityItem, the five Curios cores only when
     * Curios is loaded, and the loot bundle last. Registration here does not follow the feature
     * toggles in the config; onServerStarted removes recipes of disabled features instead.
     */
    private void registerOptionalCustomItems(RegistryCallback<Item> callback) {

        var cfg = Platform.getConfig().getBrareNia();
        registerUtilityItem(
                callback,
                UtilityType.XP_HANLDER,
                "omni_xp_handler",
                "Adds special XP handling logic to commands when configured with a fluid XP",
                "Collect - Picks up XP orbs and deposits them as the configured XP fluid. \n" +
                        "Push/Pull - Targeting the player can transfer XP between the player and storage when configured to a XP fluid. \n" +
                        "Regulate - Targeting the player keeps them at a specific level\n" +
                        "XP fluid can be withdrawn from storage as XP directly",
                Items.INSTANCE::setOmniXpHandlerCore
        );
        registerUtilityItem(
                callback,
                UtilityType.ENERGY_BREAKER,
                "omni_energy_breaker",
                "Slows processes if the system is stressed rather than consuming more energy",
                "If the Omni Grids system stress surpasses 20%, slows processes rather than increasing energy consumption",
                Items.INSTANCE::setEnergyBreaker
        );
        registerUtilityItem(
                callback,
                UtilityType.PROXY_ACCESSOR,
                "omni_proxy_accessor",
                "Removes the range limit on storage proxy's",
                "Omni Proxy Blocks and Items linked to this Omni Grid ignore range limits and across dimensions as long as both ends are loaded",
                Items.INSTANCE::setProxyAccessor
        );
        registerUtilityItem(
                callback,
                UtilityType.XP_LIQUIFIER,
                "omni_xp_liquifier",
                "Liquifies furnace XP it would have given to the player",
                "When the Digital Furnace smelts an item and would award XP, it deposits fluid XP into storage instead. Requires a fluid disk installed and atleast one mod with fluid XP",
                Items.INSTANCE::setXpCore
        );
        registerUtilityItem(
                callback,
                UtilityType.BLOCK_PICKER,
                "omni_block_picker",
                "Block picker can interact with Omni Grids storage",
                "Pick block inserts the selected item into storage.\n" +
                        "Takes picked block from storage.\n" +
                        "If picked block is already held, gives a full stack.",
                Items.INSTANCE::setPickBlockCore
        );

        registerUtilityItem(
                callback,
                UtilityType.LIMITER,
                "omni_utility_limiter",
                "Restricts task execution to only when the Omni Grid is equipped.",
                "While the Omni Grid is in item form, only runs commands if the Omni Grid equipped in either the main-hand or off-hand slot.",
                Items.INSTANCE::setOmniLimiterUtility
        );
        registerUtilityItem(
                callback,
                UtilityType.LIMITER_INVERTED,
                "omni_utility_limiter_inverted",
                "Restricts task execution to only when the Omni Grid is not equipped.",
                "While the Omni Grid is in item form, only runs commands if the Omni Grid not equipped in the main-hand or off-hand slot.",
                Items.INSTANCE::setOmniLimiterInverted
        );
        registerUtilityItem(
                callback,
                UtilityType.COBBLE_GENERATOR,
                "omni_cobble_generator",
                "Provides infinite cobblestone",
                "Cobblestone taken from the grid will never run out.\n" +
                        "Uses cobblestone from disks first.\n" +
                        "Consumes FE when digitally generating cobblestone.",
                Items.INSTANCE::setOmniCobbleGenerator
        );

        registerUtilityItem(
                callback,
                UtilityType.BULK_SMELTING,
                "omni_bulk_core",
                "Digital Furnace smelts in bulk",
                "When the Digital Furnace is smelting large quantities\n" +
                        "each operation smelts four times as\n" +
                        "many items but takes twice as long.",
                Items.INSTANCE::setOmniBulkSmeltingCore
        );

        registerUtilityItem(
                callback,
                UtilityType.WATER_SOURCE,
                "omni_water_generator",
                "Provides infinite water",
                "Water pulled from the grid never depletes.\n" +
                        "Uses stored water from fluid disks first.\n" +
                        "Consumes FE when synthesizing additional water.",
                Items.INSTANCE::setOmniWaterSource
        );

        registerUtilityItem(
                callback,
                UtilityType.MOB_DEPOSIT,
                "omni_loot_deposit",
                "Deposits mob drops automatically",
                "Any mob drops collected by the player are automatically routed into Omni Grid storage.\n" +
                        "Consumes FE for every item deposited.\n" +
                        "Item form only.",
                Items.INSTANCE::setOmniLootDepositor
        );

        registerUtilityItem(
                callback,
                UtilityType.NOTIFIER,
                "omni_modified",
                "Pretty Colors!",
                "Resources in the Omni Grids storage are highlighted if they were modified by a command since the last time you opened it. The color varies command.",
                Items.INSTANCE::setModifiedIndicator
        );
        registerUtilityItem(
                callback,
                UtilityType.DURABLE,
                "omni_shield",
                "Makes the Omni Grid extremely durable",
                "Block form is nearly immune to explosions. Dropped item cant be destroyed by lava, fire, or explosions.",
                Items.INSTANCE::setOmniProtectionModule
        );
        registerUtilityItem(
                callback,
                UtilityType.ORE_DEPOSIT,
                "omni_quarry_deposit",
                "Deposits mined blocks automatically",
                "Blocks broken by the player are sent directly into Omni Grid storage. \n" +
                        "Consumes FE per deposited block.\n" +
                        "Item form only.",
                Items.INSTANCE::setOmniOreDepositor
        );

        registerUtilityItem(
                callback,
                UtilityType.ENERGY_HANDLER,
                "omni_energy_handler",
                "Enables Energy Disks to extend the Omni Grid’s energy usage",
                "When the Omni Grid’s internal energy buffer is full, excess energy is redirected into Energy Disks.\n" +
                        "When performing tasks, energy stored in Energy Disks is consumed before internal energy.",
                Items.INSTANCE::setOmniEnergyHandler
        );

        registerUtilityItem(
                callback,
                UtilityType.CAMP_FIRE,
                "omni_campfire",
                "Campfire-style cooking",
                "Digital Furnace cooks food with no fuel cost, but grants no experience.",
                Items.INSTANCE::setOmniCampfireModule
        );

        registerUtilityItem(
                callback,
                UtilityType.FIRE_EXTINGUISHER,
                "omni_fire_extinguisher",
                "Automatically extinguishes fire",
                "Uses stored water to extinguish the player.\n" +
                        "Converts lava to obsidian or cobblestone. Costs FE per activation and converted block",
                Items.INSTANCE::setOmniFireExtinguisher
        );


        registerUtilityItem(
                callback,
                UtilityType.CONSTRUCTOR,
                "omni_constructor_utility",
                "Automatically place blocks next to you",
                "While in item form, configuring a push action with a block item and direction will automatically place blocks next to you relative to the configured direction.",
                Items.INSTANCE::setOmniConstructorUtility
        );
        registerUtilityItem(
                callback,
                UtilityType.REMOTE_BOOSTER,
                "omni_remote_utility",
                "Increases remote block target slots",
                "Allows the Omni Grid to remember up to an additional 4 remote block target locations and increases the range when handling remote block targets",
                Items.INSTANCE::setRemoteBooster
        );
        registerUtilityItem(
                callback,
                UtilityType.SPONGE,
                "omni_sponge",
                "Absorbs nearby fluids when placed",
                "Pulls 1000mb per source block into storage.\n" +
                        "Radius increases with range upgrades.\n" +
                        "Consumes FE per absorbed block.",
                Items.INSTANCE::setOmniSpongeSimulator
        );
        registerUtilityItem(
                callback,
                UtilityType.CREATIVE,
                "omni_creative",
                "Creative",
                "Omni Grid has infinite energy, furnace fuel, and maximum processing speed \nActs as Durable, Cobble and Water Printer, and every Curios Core",
                Items.INSTANCE::setCreativeCore
        );
        // Without Curios, the five Curios core setters are never called.
        if (ModList.get().isLoaded("curios"))
        {
            String desc = "Provides bonuses while in a Curios slot.\n" +
                    "Power scales with installed cores and upgrades.\n" +
                    "Omni Grids can only benefit from one Curios core at a time.";
            registerUtilityItem(
                    callback,
                    UtilityType.CURIOS_1,
                    "omni_curios_1",
                    "Armor Boost",
                    desc,
                    Items.INSTANCE::setOmniCuriosCore1
            );
            registerUtilityItem(
                    callback,
                    UtilityType.CURIOS_2,
                    "omni_curios_2",
                    "Mining Boost",
                    desc,
                    Items.INSTANCE::setOmniCuriosCore2
            );
            registerUtilityItem(
                    callback,
                    UtilityType.CURIOS_3,
                    "omni_curios_3",
                    "Attack Boost",
                    desc,
                    Items.INSTANCE::setOmniCuriosCore3
            );

            registerUtilityItem(
                    callback,
                    UtilityType.CURIOS_4,
                    "omni_curios_4",
                    "Movement Boost",
                    desc,
                    Items.INSTANCE::setOmniCuriosCore4
            );
            registerUtilityItem(
                    callback,
                    UtilityType.CURIOS_5,
                    "omni_curios_5",
                    "Health Boost",
                    desc,
                    Items.INSTANCE::setOmniCuriosCore5
            );
        }

        Items.INSTANCE.setLootBundle(callback.register(ModUtil.OmniIdentifier("loot_bundle"), () -> new LootBundleItem()));
    }


    /**
     * Maps installed utilities to one Curios tier, checking CREATIVE first and then CURIOS_5 down
     * to CURIOS_1; the first hit wins. Example: a list with CURIOS_2 and CURIOS_4 returns 4, a
     * list containing CREATIVE returns 6, and an empty list returns 0.
     */
    public static short getHighestCuriosTier(List<UtilityType> utilities)
    {
        short tier = 0;
        if (utilities.contains(UtilityType.CREATIVE))
        {
            return 6;
        }
        if (utilities.contains(UtilityType.CURIOS_5))
        {
            return 5;
        }
        if (utilities.contains(UtilityType.CURIOS_4))
        {
            return 4;
        }
        if (utilities.contains(UtilityType.CURIOS_3))
        {
            return 3;
        }
        if (utilities.contains(UtilityType.CURIOS_2))
        {
            return 2;
        }
        if (utilities.contains(UtilityType.CURIOS_1))
        {
            return 1;
        }
        return tier;

    }

    /**
     * Adds attribute modifiers to a Curios-slotted stack from its CurioStats component. Tier 1
     * gives armor, 2 mining, 3 attack, 4 movement and 5 health; tier 6 is creative and receives
     * all five groups. The three stat values are multiplied by the configured power multiplier
     * before use. Stacks without the component, or with tier 0 or below, get nothing.
     */
    @SubscribeEvent
    public void onCurioAttributes(CurioAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();

        if (!stack.has(DataComponents.INSTANCE.getCuriosData())) {
            return;
        }

        CurioStats stats = stack.get(DataComponents.INSTANCE.getCuriosData());
        if (stats == null) {
            return;
        }
        // Values 1 to 5 choose one group below, 6 turns all of them on, and 0 or below returns
        // here with no modifiers.
        int tier = stats.type();
        if (tier <= 0) {
            return;
        }
        // t = total modifier, s = strong modifiers, u = number of upgrades
        boolean creative = tier == 6;

        double total = stats.t();
        double totalStrong = stats.s();
        double upgrades = stats.u();
        // Example with t = 10, s = 4, u = 6 and a multiplier of 1: armor +1, toughness +0.4,
        // mining efficiency +2, ore luck 4*2 + 6/6 = 9, attack damage +5.75% of total, attack
        // speed +0.1, movement speed +0.01, fall damage -7.5% of base, jump strength +12.5% of
        // total, regeneration (6 + 20)/10 = 2.6 and max health +4. Small rounding comes from the
        // float literals.
        double scale = Platform.getConfig().getBrareNia().curiosPowerMultiplier();
        total*=scale;
        totalStrong*=scale;
        upgrades*=scale;

        // The armor and toughness modifiers share one id; modifier ids are kept per attribute, so
        // they do not replace each other. The same holds for the id reused across the tier 4
        // group.
        if (tier == 1 || creative) {
            event.addModifier(
                    Attributes.ARMOR,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_armor"),
                            total * 0.1f,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );

            event.addModifier(
                    Attributes.ARMOR_TOUGHNESS,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_armor"),
                            totalStrong * 0.1f,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
        }

        if (tier == 2 || creative) {
            event.addModifier(
                    Attributes.MINING_EFFICIENCY,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_efficiency"),
                            total * 0.20f,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
            // ORE_LUCK exists on players only when Curios is loaded, which is also the only case
            // in which this handler is registered.
            event.addModifier(
                    ORE_LUCK,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_ore"),
                            totalStrong * 2.0 + (upgrades / 6),
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
        }

        // Attack damage uses ADD_MULTIPLIED_TOTAL, so the value is a fraction of the final damage:
        // 0.0575 raises it by 5.75%.
        if (tier == 3 || creative) {
            event.addModifier(
                    Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_damage"),
                            (total * 0.005f) + (upgrades * 0.005f / 4.0),
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    )
            );
            event.addModifier(
                    Attributes.ATTACK_SPEED,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_speed"),
                            totalStrong * 0.025F,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
        }

        if (tier == 4 || creative) {
            event.addModifier(
                    Attributes.MOVEMENT_SPEED,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_speed"),
                            totalStrong * .0025f,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
            // Negative multiplier on the base value: each scaled upgrade takes 1.25% off fall
            // damage, so 80 scaled upgrades bring the multiplier to zero.
            event.addModifier(
                    Attributes.FALL_DAMAGE_MULTIPLIER,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_speed"),
                            -upgrades * 0.0125f,
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                    )
            );

            event.addModifier(
                    Attributes.JUMP_STRENGTH,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_speed"),
                            total * 0.0125f,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    )
            );
        }

        if (tier == 5 || creative) {
            // Regeneration grows with upgrades plus twice the total and is divided by ten below.
            double bonus = upgrades + (total * 2.0);
            event.addModifier(
                    HEALTH_REGEN,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_regen"),
                            bonus / 10.0,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );
            event.addModifier(
                    Attributes.MAX_HEALTH,
                    new AttributeModifier(
                            ModUtil.OmniIdentifier("curio_bonus_health"),
                            totalStrong,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );

        }
    }

    /**
     * Spares protected grids from explosions by removing their positions from the explosion's
     * affected block list before blocks are destroyed. A grid is spared when its proxy lists
     * DURABLE or CREATIVE; grids with no proxy stay in the list.
     */
    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.isClientSide()) return;

        // Explicit iterator because entries are removed during the walk; removing through the list
        // inside a for-each loop would throw ConcurrentModificationException.
        Iterator<BlockPos> it = event.getAffectedBlocks().iterator();

        while (it.hasNext()) {
            BlockPos pos = it.next();

            BlockState state = level.getBlockState(pos);
            // Cheap block-state check first, so only grid blocks pay for a block entity lookup.
            if (!(state.getBlock() instanceof BrareNiaBlock)) continue;

            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AbstractBrareNiaBlockEntity<?> omni) {
                OmniItemProxxy prox = omni.proxxy;
                if (prox == null) continue;

                // CREATIVE is accepted in place of DURABLE for placed grids.
                if (prox.utilityTypes.contains(UtilityType.DURABLE) || prox.utilityTypes.contains(UtilityType.CREATIVE))
                {
                    it.remove();
                }
            }
        }
    }


    /**
     * Runs when any entity joins a level; only item entities holding an Omni Grid whose storage
     * UUID is loaded are handled. A DURABLE grid item becomes invulnerable and loses any fire, and
     * every matched grid's proxy is flagged dirty whether durable or not.
     */
    @SubscribeEvent
    public void onItemSpawn(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity itemEntity) {
            ItemStack stack = itemEntity.getItem();

            // containsKey comes before get, so the proxy fetched below is not null.
            if (stack.getItem() instanceof BrareNiaBlockItem && stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()) &&
                     BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))) {
                OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));

                if (proxxy.utilityTypes.contains(UtilityType.DURABLE))
                {
                    // Invulnerable entities ignore damage except sources that bypass
                    // invulnerability, such as the void; clearing fire ticks stops a drop that is
                    // already burning.
                    itemEntity.setInvulnerable(true);
                    itemEntity.setRemainingFireTicks(0); // Remove fire
                    itemEntity.extinguishFire();
                }
                // Being flagged dirty makes onBlockBreak ignore this proxy until the flag is
                // cleared.
                proxxy.setDirty(true);

            }
        }
    }
    /**
     * Registers one CoreItem under the given id, built lazily with its core type, title and
     * description, and passes the registry supplier to the setter so Items.INSTANCE can hand it
     * out later.
     */
    public void registerCoreItem(RegistryCallback<Item> callback, CoreTypes coreType, String id, String title, String description, Consumer<Supplier<Item>> acceptor) {
        acceptor.accept(callback.register(ModUtil.OmniIdentifier(id), () -> new CoreItem(coreType, title, description)));
    }
    /**
     * Same pattern as registerCoreItem, building an OmniUtilityItem for the given utility type.
     */
    public void registerUtilityItem(RegistryCallback<Item> callback, UtilityType utilityType, String id, String title, String description, Consumer<Supplier<Item>> acceptor) {
        acceptor.accept(callback.register(ModUtil.OmniIdentifier(id), () -> new OmniUtilityItem(utilityType, title, description)));
    }

    /**
     * Extra-drop roll for ores: each non-empty stack the block would drop gets an independent
     * chance, ORE_LUCK read as a percentage and capped at 100, of being dropped a second time.
     * Example: ore luck 9 gives each stack a 9% chance, while ore luck 150 doubles every stack.
     */
    @SubscribeEvent
    public void onBlockBreakWithCurios(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Events without a player are skipped.
        if (player == null) return;

        BlockState state = event.getState();
        // The event's level is cast to Level here and to ServerLevel for Block.getDrops below.
        Level level = (Level) event.getLevel();

        // Only blocks in the c:ores tag qualify; anything else returns before the attribute is
        // read.
        if (!state.is(ORES_TAG)) return;

        double oreLuck = player.getAttributeValue(ORE_LUCK);
        // A break that yields no drops of its own gets no extra drops either.
        if (player.isCreative() || (state.requiresCorrectToolForDrops() && !player.getMainHandItem().isCorrectToolForDrops(state))) return;
        if (oreLuck <= 0) return;

        // Clamped to 0..100 and turned into a fraction, so ore luck above 100 yields a certain
        // doubling and nothing more.
        double chance = Math.min(100, Math.max(0, oreLuck)) / 100.0;

        var tool = player.getMainHandItem();
        // Drops are rolled again with the player's main-hand tool and no block entity, so the
        // extra stacks come from a fresh loot roll and can differ from what the block itself
        // drops.
        var baseDrops = Block.getDrops((BlockState) state, (ServerLevel) level, event.getPos(), null, player, tool);

        if (baseDrops.isEmpty()) return;

        for (ItemStack drop : baseDrops) {
            if (drop.isEmpty()) continue;

            if (level.random.nextDouble() < chance) {
                // Only item and count are copied, not the rolled stack's components. The spawned
                // item entity has age 0 in this tick, so scheduleDelayedDeposit's age filter does
                // not exclude it and an ORE_DEPOSIT grid can collect it too.
                ItemStack extra = new ItemStack(drop.getItem(), drop.getCount());
                Block.popResource((Level) level, event.getPos(), extra);
            }
        }
    }

    /**
     * Starts the ORE_DEPOSIT flow: if the breaking player owns a loaded, non-dirty grid proxy with
     * that utility, a deposit task is queued two tick steps later, by which time the block's drops
     * exist as item entities.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {

        Player player = event.getPlayer();
        if (player == null || player.level().isClientSide()) return;

        // Fake players are excluded, so their breaks never trigger a deposit.
        if (player instanceof net.neoforged.neoforge.common.util.FakePlayer) return;

        // anyMatch stops at the first qualifying proxy. A proxy flagged dirty, as onItemSpawn and
        // the save methods do, does not count until its flag is cleared.
        boolean hasOreDeposit = BrareNiaBlockItem.GLOBAL_STORAGES.values().stream().anyMatch(prox ->
                        prox != null
                                && prox.player != null &&
                                prox.player.equals(player.getUUID())
                    && !prox.isDirty()
                    && TransferUtils.checkifOwned(player, prox.uuid)
                    && prox.utilityTypes.contains(UtilityType.ORE_DEPOSIT));
        if (!hasOreDeposit) return;

        Level level = player.level();
        BlockPos pos = event.getPos();
        // Only level, position and player UUID are captured; the player is looked up again when
        // the task runs.
        scheduleDelayedDeposit(level, pos, player.getUUID());
    }
    /**
     * Queues one deposit task. It snapshots the item entities near the block whose age is above 0,
     * then adds a task under key currentTick + 2. The task first stores that snapshot in
     * depositExcluded and then calls runDeposit, so each task runs with its own exclusion list
     * even though the field is shared.
     */
    private void scheduleDelayedDeposit(Level level, BlockPos pos, UUID playerId) {
        // Example: at currentTick 100 the task runs when onServerTick advances the counter to 102.
        int runAt = currentTick + 2; // run two ticks later
        // Item entities already near the block before this tick are not its drops and stay.
        List<ItemEntity> existing = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5), e -> e.getAge() > 0);
        // computeIfAbsent creates the list on the first break scheduled for a step; later breaks
        // for the same step append to it.
        delayedTasks.computeIfAbsent(runAt, k -> new ArrayList<>())
                .add(() -> { depositExcluded = existing; runDeposit(level, pos, playerId); });
    }
    /**
     * Advances the step counter, prunes old task lists, then removes and runs the list for the new
     * step; removing it first means each list runs once.
     */
    @SubscribeEvent
    public void onServerTick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide()) return;
        currentTick++;

        // The current step's list is never pruned, since only keys more than ten steps behind are
        // removed.
        clearStaleTasks(currentTick);

        var tasks = delayedTasks.remove(currentTick);
        if (tasks != null) {
            for (Runnable r : tasks) r.run();
        }
    }
    /**
     * Drops task lists whose key is more than ten steps behind. Example: at step 50, keys 39 and
     * below are removed and key 40 stays.
     */
    private static void clearStaleTasks(int currentTick) {
        delayedTasks.entrySet().removeIf(entry -> entry.getKey() < currentTick - 10); // drop tasks older than 10 ticks
    }
    /**
     * Collects item entities around the broken block, hands copies of their stacks to
     * depositToPlayerOmniGrids for the player's ORE_DEPOSIT grids, discards the originals and
     * drops the returned leftovers at the block position. Nothing is changed when the level is not
     * a server level, no items are found, or the player is not in this level.
     */
    private void runDeposit(Level level, BlockPos pos, UUID playerId) {
        if (!(level instanceof ServerLevel server)) return;

        // A one-block AABB inflated by 1.5 on every side, so the search covers 4x4x4 blocks around
        // the broken block. Every ItemEntity inside is taken, except those already there when the
        // deposit was scheduled.
        AABB area = new AABB(pos).inflate(1.5);

        // Find ItemEntities spawned by block
        List<ItemEntity> items = server.getEntitiesOfClass(ItemEntity.class, area, ent -> !depositExcluded.contains(ent));
        // An empty result, such as a block with no drops or drops already picked up, ends the task
        // early.
        if (items.isEmpty()) return;

// Copy items
        List<ItemStack> stacks = new ArrayList<>();
        // Copies are passed on, so the deposit cannot alter the stacks inside the item entities
        // before they are discarded.
        for (ItemEntity ent : items) stacks.add(ent.getItem().copy());

// Try deposit
        ServerPlayer player = (ServerPlayer) server.getPlayerByUUID(playerId);
        // getPlayerByUUID searches this level only; a player who left or changed dimension within
        // the two steps leaves the items on the ground.
        if (player == null) return;

        // Returns the stacks that did not fit; they are the only items put back into the world
        // after the entities are discarded.
        List<ItemStack> leftovers = TransferUtils.depositToPlayerOmniGrids(
                player,
                stacks,
                UtilityType.ORE_DEPOSIT
        );

// Remove the original entities
        for (ItemEntity ent : items) ent.discard();

// Drop leftovers
        for (ItemStack left : leftovers) {
            if (!left.isEmpty()) {
                // dropItemStack spreads the stack inside the block space and splits it into item
                // entities of 10 to 30 items each.
                Containers.dropItemStack(
                        level,
                        pos.getX(), pos.getY(), pos.getZ(),
                        left
                );
            }
        }
    }
    /**
     * Routes every drop of a mob killed by a real player into that player's MOB_DEPOSIT grids. The
     * drop list is emptied and its stacks passed on; anything returned as leftovers is dropped
     * again at the mob's block position. Kills by non-player sources or fake players, and
     * client-side events, leave the drops untouched.
     */
    @SubscribeEvent
    public void onMobDrops(LivingDropsEvent event) {

        LivingEntity entity = event.getEntity();

        Entity source = event.getSource().getEntity();
        if (!(source instanceof Player player)) return;

        if (player instanceof FakePlayer) return;

        Level level = entity.level();
        if (level.isClientSide) return;


        // The stacks are taken from the item entities without copying; once the list is cleared
        // those entities are not spawned, so only the stacks matter.
        List<ItemStack> drops = new ArrayList<>();
        for (ItemEntity itemEntity : event.getDrops()) {
            drops.add(itemEntity.getItem());
        }
        event.getDrops().clear();

        List<ItemStack> leftovers =
                TransferUtils.depositToPlayerOmniGrids(
                        player,
                        drops,
                        UtilityType.MOB_DEPOSIT
                );

        // Leftovers land at the mob's block position, not at the spot of each original drop.
        BlockPos pos = entity.blockPosition();
        for (ItemStack stack : leftovers) {
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
    }
    /**
     * Registers four menu types. Each factory decodes its data from the buffer with the matching
     * STREAM_CODEC, so the server must write that same data when it opens the menu. The two grid
     * menus read BrareNiaMenuData; the port and resource chest menus read ResourceContainerData.
     */
    private void registerMenus(IEventBus eventBus) {
        Menus.INSTANCE.setPortableCraftingGridBlock(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_grid_block"),
                () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
                    BrareNiaMenuData data = BrareNiaMenuData.STREAM_CODEC.decode(buf);
                    return new BrareNiaBlockContainerMenu(syncId, inv, data);
                })));

        Menus.INSTANCE.setPortableCraftingGridItem(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_grid_item"),
                () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
                    BrareNiaMenuData data = BrareNiaMenuData.STREAM_CODEC.decode(buf);
                    return new BrareNiaItemContainerMenu(syncId, inv, data);
                })));

        // The menu id "omni_port_proxy" matches an item id; item and menu registries are separate,
        // so the names do not clash.
        Menus.INSTANCE.setOmniProxyRemote(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_port_proxy"),
                () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
                    ResourceContainerData data = ResourceContainerData.STREAM_CODEC.decode(buf);
                    return new OmniPortContainerMenu(syncId, inv, data);
                })));

        Menus.INSTANCE.setResourceChestContainerMenu(new ForgeRegistryCallback<>(menuTypeRegistry).register(ModUtil.OmniIdentifier("omni_resource_chest"),
                () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
                    ResourceContainerData data = ResourceContainerData.STREAM_CODEC.decode(buf);
                    return new ResourceChestContainerMenu(syncId, inv, data);
                })));
        // Attached after all four entries are added.
        menuTypeRegistry.register(eventBus);}

    /**
     * Builds ResourceContainerData with nine empty resource slots, using a new list on each call.
     */
    public static ResourceContainerData empty9() {
        List<Optional<ResourceAmount>> list = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            list.add(Optional.empty());
        }
        return new ResourceContainerData(list);
    }

    /**
     * Adds the mod's creative items only to the Refined Storage creative tab; build events for
     * every other tab return early.
     */
    private void registerCreativeModeTabListener(BuildCreativeModeTabContentsEvent e) {
        final ResourceKey<CreativeModeTab> creativeModeTab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, RefinedStorageApi.INSTANCE.getCreativeModeTabId());
        if (!e.getTabKey().equals(creativeModeTab)) {
            return;
        }
        CreativeModeTabItems.addItems(e::accept);
    }
    private record Scheduled(ServerPlayer player, int remainingTicks, Runnable action) { }
    /**
     * Removes recipes of features switched off in the config once the server has its recipe
     * manager. Each disable call does nothing unless its flag is true and the recipe exists.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();

        RecipeManager rm = event.getServer().getRecipeManager();

        disable(rm, "cobble_utility", !cfg.cobblePrinterEnabled());
        disable(rm, "water_utility", !cfg.waterPrinterEnabled());
        disable(rm, "loot_utility", !cfg.lootEnabled());
        disable(rm, "quarry_utility", !cfg.depositEnabled());
        disable(rm, "fire_utility", !cfg.fireExtEnabled());
        disable(rm, "sponge_utility", !cfg.spongeEnabled());
        disable(rm, "omni_limiter_utility", !cfg.constructorCoreEnabled());

        disable(rm, "omni_overclocker", !cfg.overclockerEnabled());
        disable(rm, "omni_overclocker_plus", !cfg.overclockerPlusEnabled());
        disable(rm, "omni_proxy_accessor", !cfg.getProxyAccessor());
        // Curios recipes need both the loaded mod and its config option; either one missing
        // removes all five.
        boolean curiosEnabled = ModList.get().isLoaded("curios") && cfg.curiosEnabled();
        disable(rm, "curios_armor", !curiosEnabled);
        disable(rm, "curios_mining", !curiosEnabled);
        disable(rm, "curios_damage", !curiosEnabled);
        disable(rm, "curios_health", !curiosEnabled);
        disable(rm, "curios_boots", !curiosEnabled);

    }

    /**
     * Takes one recipe out of the live recipe manager: it writes empty ingredients into the first
     * nine ingredient slots of the stored recipe, then rebuilds the recipe list from every holder
     * with a different id and installs it with replaceRecipes. Precondition for the loop: the
     * recipe's ingredient list has nine or more entries and accepts set.
     */
    private static void disable(RecipeManager rm, String name, boolean disable) {
        if (!disable) return;

        ResourceLocation id = ModUtil.OmniIdentifier(name);

        // Skip if recipe doesn't exist
        if (rm.byKey(id).isEmpty()) return;

        // Clear the first nine ingredients
        for (int i = 0; i < 9; i++) {
            rm.byKey(id)
                    .get()
                    .value()
                    .getIngredients()
                    .set(i, Ingredient.of(ItemStack.EMPTY));
        }
        // Copies every other holder, so the new list is the old one minus this id.
        Collection<RecipeHolder<?>> all = rm.getRecipes();
        List<RecipeHolder<?>> filtered = new ArrayList<>();

        for (RecipeHolder<?> holder : all) {
            if (!holder.id().equals(id)) {
                filtered.add(holder);
            }
        }

        rm.replaceRecipes(filtered);
    }


    private static RecipeHolder<?> makeDisabled(ResourceLocation id) {
        NonNullList<Ingredient> ingredients = NonNullList.create();

        // A recipe with no ingredients and no result
        ShapelessRecipe empty = new ShapelessRecipe("none", CraftingBookCategory.MISC, ItemStack.EMPTY, ingredients);

        return new RecipeHolder<>(id, empty);
    }
    /**
     * Builds each BlockEntityType from a provider and the blocks allowed to host it, through the
     * anonymous factory, then attaches the register. The unchecked cast lets one provider
     * signature serve every type, and the data fixer type argument is null.
     */
    private void registerBlockEntities(IEventBus eventBus) {
        registerBlockEntities(new ForgeRegistryCallback<>(blockEntityTypeRegistry), new BlockEntityTypeFactory() {
            @Override
            public <T extends BlockEntity> BlockEntityType<T> create(BlockEntityProvider<T> factory, Block... allowedBlocks) {
                return new BlockEntityType<>((pos, state) -> (T) factory.create(pos, state), new HashSet<>(Arrays.asList(allowedBlocks)), null);
            }
        }, BLOCK_ENTITY_PROVIDERS);
        blockEntityTypeRegistry.register(eventBus);
    }

    @SubscribeEvent
    private void registerDataComponents(IEventBus eventBus) {
        RegistryCallback<DataComponentType<?>> callback = new ForgeRegistryCallback<>(dataComponentTypeRegistry);
        // Component types are added through the shared callback before the register is attached.
        registerDataComponents(callback);
        dataComponentTypeRegistry.register(eventBus);
    }

    /**
     * Loot function types go straight into the built-in registry through DirectRegistryCallback
     * rather than a deferred register; the lambda runs only for the RegisterEvent of
     * LOOT_FUNCTION_TYPE.
     */
    @SubscribeEvent
    public void onRegister(RegisterEvent e) {
        e.register(Registries.LOOT_FUNCTION_TYPE, (helper) -> registerLootFunctions(new DirectRegistryCallback<>(BuiltInRegistries.LOOT_FUNCTION_TYPE)));
    }

    /**
     * Item capability lookup for a grid stack: getOrCreate returns the stack's storage UUID, and
     * the proxy loaded under it is handed out as the item handler. Null comes back when no proxy
     * is loaded under that UUID.
     */
    public static IItemHandler getProxxy(ItemStack itemStack) {
        final UUID id = BrareNiaBlockItem.getOrCreate(itemStack);
        return BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
    }

    /**
     * First sets which upgrades fit in a grid: speed, stack and range upgrades from Refined
     * Storage and the mod's energy upgrade, each at most 3. Then it exposes item, fluid and energy
     * handlers for the grid, proxy deposit, port and resource chest block entities, item and
     * energy handlers for grid items, and the Refined Storage network node provider for grid and
     * proxy block entities.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(),3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(),3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(),3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(Items.INSTANCE.getOmniEnergy(),3);

        // Each provider casts the block entity to the class that serves the side, so the
        // registered type must create that class or the cast fails when the capability is queried.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getBrareNia(),
                (be, side) -> ((AbstractBrareNiaBlockEntity<?>) be).getItemHandler(side)

        );


        // Grid items expose their proxy as the item handler; a stack whose proxy is not loaded
        // reports no handler.
        event.registerItem(
                Capabilities.ItemHandler.ITEM,
                (stack, context) -> getProxxy(stack),
                Items.INSTANCE.getBrareNia()
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BlockEntities.INSTANCE.getBrareNia(),
                (be, side) -> new EnergyStorageAdapter(((AbstractBrareNiaEntity) be).getEnergyStorage())
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getBrareNia(),
                (be, side) -> ((AbstractBrareNiaBlockEntity<OmniItemProxxy>) be).getFluidHandler(side)
        );
        // Energy of a grid item is read from the stack through createEnergyStorage and wrapped for
        // NeoForge.
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, context) -> new EnergyStorageAdapter(BrareNiaBlockItem.createEnergyStorage(stack)),
                Items.INSTANCE.getBrareNia()
        );
        // One getHandler(side) result serves as item, fluid and energy handler alike, so its
        // return type implements all three handler interfaces.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getProxyDeposit(),
                (be, side) -> ((OmniPort)be).getHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getProxyDeposit(),
                (be, side) -> ((OmniPort)be).getHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BlockEntities.INSTANCE.getProxyDeposit(),
                (be, side) -> ((OmniPort)be).getHandler(side)
        );

        // Same single-object pattern as above, through OmniDispenser.getSuper(side).
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getOmniPort(),
                (be, side) -> ((OmniDispenser)be).getSuper(side)
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getOmniPort(),
                (be, side) -> ((OmniDispenser)be).getSuper(side)
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BlockEntities.INSTANCE.getOmniPort(),
                (be, side) -> ((OmniDispenser) be).getSuper(side)
        );
        // Item access wraps only the chest's exported resources as a vanilla Container, while
        // fluid access adapts the whole resourceContainer.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BlockEntities.INSTANCE.getResourceChest(),
                (be, side) -> new InvWrapper(((ResourceChestBlockEntity)be).getExportedResourcesAsContainer())
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BlockEntities.INSTANCE.getResourceChest(),
                (be, side) -> new ResourceContainerFluidHandlerAdapter(((ResourceChestBlockEntity)be).resourceContainer)
        );
        // Lets Refined Storage networks find the grid and proxy block entities as network node
        // containers.
        registerNetworkNodeContainerProvider(event, BlockEntities.INSTANCE.getBrareNia());
        registerNetworkNodeContainerProvider(event, BlockEntities.INSTANCE.getOmniProxxy());
    }

    /**
     * Registers Refined Storage's network node container provider capability for one block entity
     * type, answering every side with the block entity's container provider.
     */
    private void registerNetworkNodeContainerProvider(final RegisterCapabilitiesEvent event,
                                                      final BlockEntityType<? extends AbstractNetworkNodeContainerBlockEntity<?>> type) {
        event.registerBlockEntity(
                RefinedStorageNeoForgeApi.INSTANCE.getNetworkNodeContainerProviderCapability(),
                type,
                (be, side) -> be.getContainerProvider()
        );
    }
    /**
     * Recolors an Omni Grid's name on the anvil with a dye in the right slot. The name comes from
     * the rename field when it is non-empty, otherwise from the grid's current hover name, and
     * takes the dye's color with italics off. Any other right-hand item returns early and leaves
     * vanilla anvil handling alone.
     */
    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        // Only the left slot decides; a grid on the right with a dye on the left is ignored.
        if (!(left.getItem() instanceof BrareNiaBlockItem)) return;
        if (right.isEmpty()) return;

        ChatFormatting color = DYE_COLORS.get(right.getItem());
        if (color == null) return;

        // The copy keeps every component of the grid, including its storage reference, so the
        // recolored grid stays linked to the same storage.
        ItemStack output = left.copy();

        String rename = event.getName();
        // Example: renaming to "Mine" with blue dye gives a non-italic blue "Mine"; an empty
        // rename field with red dye recolors the existing name red.
        MutableComponent base = (rename != null && !rename.isEmpty())
                ? Component.literal(rename)
                : left.getHoverName().copy();

        // Italics are turned off because custom item names render italic by default.
        MutableComponent colored = base.withStyle(color)
                .withStyle(style -> style.withItalic(false));

        // The new name replaces any earlier custom name, its color included.
        output.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, colored);

        event.setOutput(output);
        // One experience level and one dye per recolor, however many dyes sit in the right slot.
        event.setCost(1);
        event.setMaterialCost(1);
    }

    @SubscribeEvent
    public void registerPackets(final RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the version attached to these payloads; client and
        // server need the same value to connect.
        final PayloadRegistrar registrar = event.registrar("refinedstorage");

        registerClientToServerPackets(registrar);
    }

    /**
     * Registers payloads for both directions: playToServer ones run on the server, playToClient
     * ones on the client. Handlers wrapped by wrapHandler receive only the player; the others call
     * packet.handle with the full payload context.
     */
    private static void registerClientToServerPackets(final PayloadRegistrar registrar) {
        registrar.playToServer(
                ItemTransferPacket.PACKET_TYPE,
                ItemTransferPacket.STREAM_CODEC,
                wrapHandler(ItemTransferPacket::handle)
        );
        registrar.playToServer(SyncTabPacket.PACKET_TYPE, SyncTabPacket.STREAM_CODEC, (packet, ctx) -> packet.handle(packet, ctx));

        registrar.playToServer(CraftingGridRecipeTransferPacket.PACKET_TYPE,
                CraftingGridRecipeTransferPacket.STREAM_CODEC,
                wrapHandler(CraftingGridRecipeTransferPacket::handle));
        registrar.playToServer(StopServerMenuPacket.PACKET_TYPE, StopServerMenuPacket.STREAM_CODEC,
                wrapHandler(StopServerMenuPacket::handle));
        registrar.playToServer(CraftingGridClearPacket.PACKET_TYPE, CraftingGridClearPacket.STREAM_CODEC,
                wrapHandler(CraftingGridClearPacket::handle));
        registrar.playToServer(
                CoreStatePacket.PACKET_TYPE,
                CoreStatePacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(packet, ctx)
        );
        registrar.playToServer(
                ClearTargetData.PACKET_TYPE,
                ClearTargetData.STREAM_CODEC,
                (packet, context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                UpdateCrafterPatternsPacket.PACKET_TYPE,
                UpdateCrafterPatternsPacket.STREAM_CODEC,
                wrapHandler(UpdateCrafterPatternsPacket::handle)
        );
        registrar.playToServer(
                DisableCommandPacket.PACKET_TYPE,
                DisableCommandPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(packet, ctx)
        );
        registrar.playToServer(
                CraftingGridSpreadPacket.PACKET_TYPE,
                CraftingGridSpreadPacket.STREAM_CODEC,
                wrapHandler(CraftingGridSpreadPacket::handle));

        registrar.playToServer(
                CraftingGridBalancePacket.PACKET_TYPE,
                CraftingGridBalancePacket.STREAM_CODEC,
                wrapHandler(CraftingGridBalancePacket::handle));
        registrar.playToServer(RequestOmniDataSync.PACKET_TYPE, RequestOmniDataSync.STREAM_CODEC,
                wrapHandler(RequestOmniDataSync::handle));
        // OmniClientBlockPacket is the payload onLeftClickBlock sends after changing block
        // targets.
        registrar.playToClient(OmniClientBlockPacket.PACKET_TYPE, OmniClientBlockPacket.STREAM_CODEC, wrapHandler(OmniClientBlockPacket::handle));
        registrar.playToClient(UpdateCommandData.PACKET_TYPE, UpdateCommandData.STREAM_CODEC, wrapHandler(UpdateCommandData::handle));
        registrar.playToServer(
                UpdateUpgrades.PACKET_TYPE,
                UpdateUpgrades.STREAM_CODEC,
                (packet, context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                UpdateFurnace.PACKET_TYPE,
                UpdateFurnace.STREAM_CODEC,
                (packet, context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                UpdateCommand.PACKET_TYPE,
                UpdateCommand.STREAM_CODEC,
                (packet, context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                PickBlockRequest.PACKET_TYPE,
                PickBlockRequest.STREAM_CODEC,
                (packet, context) -> packet.handle(packet, context)
        );
        registrar.playToClient(CurioStatsPacket.PACKET_TYPE, CurioStatsPacket.STREAM_CODEC, wrapHandler(CurioStatsPacket::handle));
        registrar.playToClient(OmniEffectPacket.PACKET_TYPE, OmniEffectPacket.STREAM_CODEC, wrapHandler(OmniEffectPacket::handle));
        registrar.playToClient(UpdateTracker.PACKET_TYPE, UpdateTracker.STREAM_CODEC, wrapHandler(UpdateTracker::handle));
        registrar.playToClient(DispenserSyncPacket.PACKET_TYPE, DispenserSyncPacket.STREAM_CODEC, wrapHandler(DispenserSyncPacket::handle));


    }

    /**
     * Ray-casts from the player's eye along the look direction for range blocks against block
     * outline shapes, ignoring fluids. When nothing is hit the result is a miss located at the
     * ray's end point.
     */
    public static BlockHitResult getLookedAtBlock(Player player, double range) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getLookAngle();
        // The look vector has length 1, so scaling by range puts the end point exactly range
        // blocks away.
        Vec3 end = eye.add(look.scale(range));
        // OUTLINE tests against the selection shape, the one drawn as the block highlight.
        return player.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));
    }
    /**
     * Blocks get the same providers as their block entity types; the block register is attached
     * afterwards.
     */
    private void registerBlocks(IEventBus eventBus) {
        registerBlocks(new ForgeRegistryCallback<>(blockRegistry), BLOCK_ENTITY_PROVIDERS);
        blockRegistry.register(eventBus);
    }

    /**
     * Adapts Refined Storage's PacketHandler to NeoForge's payload handler. The player is passed
     * as ctx::player, so it is read from the context only when the handler asks for it.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> wrapHandler(final PacketHandler<T> handler) {
        return (packet, ctx) -> handler.handle(packet, ctx::player);
    }

    /**
     * Registry bridge that sends Refined Storage style registrations into a NeoForge
     * DeferredRegister. Only the path of the id is used. The namespace always comes from the
     * deferred register, which is "brarenia" for every register in this class, so an id in another
     * namespace still ends up under "brarenia".
     */
    private record ForgeRegistryCallback<T>(DeferredRegister<T> registry) implements RegistryCallback<T> {
        @Override
        public <R extends T> Supplier<R> register(ResourceLocation id, Supplier<R> value) {
            // Returns the deferred holder as the Supplier; it resolves to the registered value
            // only after the registry event has run.
            return registry.register(id.getPath(), value);
        }
    }
}
