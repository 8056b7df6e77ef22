/*
 * Sets up the mod on NeoForge and ties its content and behaviour to the game. The constructor
 * registers the config, adds client-only listeners when running on the client, adds Curios hooks
 * when that mod is loaded, and attaches deferred registers (blocks, items, block entities, menus,
 * data components, recipe serializers) to the mod bus. Game-bus handlers bind block targets on
 * shift-left-click with a held grid item, shield durable grids from explosions and fire, send mob
 * and mined-block drops into the player's grids, tint grid names on an anvil and strip recipes the
 * config turns off. Mined-block deposits run two level ticks later, through a static tick counter
 * and a map of pending tasks that onServerTick drains.
 */
package com.brarenia.neoforge;

import static com.brarenia.Utils.ModUtil.OmniIdentifier;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.CurioStatsPacket;
import com.brarenia.Utils.LootBundleItem;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniBackupKey;
import com.brarenia.Utils.OmniOverclockerItem;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.PresetItem;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.brarenia.customRender.OmniClientBlockPacket;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.content.DirectRegistryCallback;
import com.refinedmods.refinedstorage.common.content.RegistryCallback;
import com.refinedmods.refinedstorage.common.storage.FluidStorageVariant;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.SimpleItem;
import com.refinedmods.refinedstorage.common.support.packet.PacketHandler;
import com.refinedmods.refinedstorage.neoforge.api.RefinedStorageNeoForgeApi;
import com.refinedmods.refinedstorage.neoforge.support.energy.EnergyStorageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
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
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;

@Mod("brarenia")
public class ModInitializer extends AbstractModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModInitializer.class);
    /**
     * Every register uses the brarenia namespace, and ForgeRegistryCallback keeps only the path of
     * any id it is given.
     */
    private final DeferredRegister<Item> itemRegistry = DeferredRegister.create(BuiltInRegistries.ITEM, "brarenia");
    private final DeferredRegister<MenuType<?>> menuTypeRegistry = DeferredRegister.create(BuiltInRegistries.MENU, "brarenia");
    private final DeferredRegister<Block> blockRegistry = DeferredRegister.create(BuiltInRegistries.BLOCK, "brarenia");
    private final DeferredRegister<RecipeSerializer<?>> recipeSerializerRegistry = DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER, "brarenia");
    /**
     * The two attribute holders below are created when the class loads, but this register is
     * attached to the mod bus only in the constructor's curios branch. The attribute-modification
     * listener and the ore-luck break handler that read them are added in that same branch.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "brarenia");

    /**
     * Ranged attribute with default 0, minimum 0 and maximum 1024, synced to clients. Tier 5 curio
     * stats add to it through an ADD_VALUE modifier in onCurioAttributes.
     */
    public static final DeferredHolder<Attribute, Attribute> HEALTH_REGEN =
            ATTRIBUTES.register("health_regen",
                    () -> new net.minecraft.world.entity.ai.attributes.RangedAttribute(
                            "attribute.brarenia.health_regen", 0.0D, 0.0D, 1024.0D).setSyncable(true)
            );

    /**
     * Read by onBlockBreakWithCurios as a percentage chance of duplicated ore drops, capped at 100
     * there. Same range and syncing as HEALTH_REGEN.
     */
    public static final DeferredHolder<Attribute, Attribute> ORE_LUCK =
            ATTRIBUTES.register("ore_luck",
                    () -> new net.minecraft.world.entity.ai.attributes.RangedAttribute(
                            "attribute.brarenia.ore_luck", 0.0D, 0.0D, 1024.0D).setSyncable(true)
            );
    /**
     * Hands out one permit every two seconds. It is an instance field of the single mod object, so
     * all players share the same budget for binding block targets. tryAcquire never blocks: a
     * refused click simply ends.
     */
    private final RateLimiter rateLimiter = RateLimiter.create(0.5);
    /**
     * Order matters here. The config provider is set before registerContent because
     * registerOptionalCustomItems calls Platform.getConfig() straight away, not inside a supplier.
     * Listeners on NeoForge.EVENT_BUS receive game events, while those on eventBus receive mod
     * lifecycle and registration events.
     */
    public ModInitializer(IEventBus eventBus, ModContainer mod) {
        ConfigImpl config = new ConfigImpl();
        mod.registerConfig(ModConfig.Type.COMMON, config.getSpec());
        Platform.setConfigProvider(() -> config);
            // Added on both sides. The handler itself returns at once on the client.
            NeoForge.EVENT_BUS.addListener(this::onLeftClickBlock);
        // ClientModInitializer is only referenced inside this dist check, so a dedicated server
        // never touches the client handlers.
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
            mod.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
            eventBus.addListener(ClientModInitializer::registerTooltipExtensions);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onMouseInput);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onKeyInput);
            NeoForge.EVENT_BUS.addListener(ClientModInitializer::onClientTick);
        }
        // The Curios attribute event, the ore-luck break handler, the player attribute additions
        // and the attribute register all depend on curios being present. None of them is wired
        // otherwise.
        if (ModList.get().isLoaded("curios")) {
            NeoForge.EVENT_BUS.addListener(this::onCurioAttributes);
            NeoForge.EVENT_BUS.addListener(this::onBlockBreakWithCurios);
            eventBus.addListener(this::onEntityAttributeModify);
            ATTRIBUTES.register(eventBus);
        }
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        registerContent(eventBus);
        registerRecipeSerializers(eventBus);
        NeoForge.EVENT_BUS.addListener(ModInitializer::onAnvilUpdate);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        // Loot function types are registered directly through RegisterEvent rather than through a
        // DeferredRegister like the other content.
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
     * Adds both custom attributes to the player entity type so player attribute maps contain them.
     * onCurioAttributes and onBlockBreakWithCurios rely on that.
     */
    @SubscribeEvent
    public void onEntityAttributeModify(EntityAttributeModificationEvent event) {
        if (event.getTypes().contains(EntityType.PLAYER)){
            event.add(EntityType.PLAYER, ORE_LUCK);
            event.add(EntityType.PLAYER, HEALTH_REGEN);
        }
    }

    /**
     * Each step only queues suppliers and attaches its register to the mod bus. Objects are
     * created later when the registry events fire, so item suppliers resolve
     * Blocks.INSTANCE.getBrareNia() after the block registry has run.
     */
    private void registerContent(IEventBus eventBus) {
        registerBlocks(eventBus);
        registerItems(eventBus);
        registerBlockEntities(eventBus);
        registerMenus(eventBus);
        registerDataComponents(eventBus);
    }
    /**
     * Wraps the serializer register in ForgeRegistryCallback, queues the entries through the
     * protected overload, then attaches the register to the mod bus.
     */
    private void registerRecipeSerializers(IEventBus eventBus) {
        registerRecipeSerializers(new ModInitializer.ForgeRegistryCallback<>(recipeSerializerRegistry));
        recipeSerializerRegistry.register(eventBus);
    }
    protected final void registerRecipeSerializers(final RegistryCallback<RecipeSerializer<?>> callback) {
        // The only serializer registered; it ends up as brarenia:omni_grid_assemble.
        callback.register(OmniIdentifier("omni_grid_assemble"), BrareNiaRecipeSerializer::new);
    }
    /**
     * When a grid item is crafted, carries the storage reference UUID, custom name and
     * block-entity data of a grid item in the crafting inputs over to the result. Each matching
     * slot overwrites the three components in turn, so with grid items in slots 2 and 7 the result
     * takes slot 7's values.
     */
    public void onCrafted(PlayerEvent.ItemCraftedEvent event){
        ItemStack crafted = event.getCrafting();
        Player player = event.getEntity();
        if (crafted.getItem() instanceof BrareNiaBlockItem) {
            // Scans every slot of the crafting container, not the player inventory, in index
            // order.
            for (int i = 0; i < event.getInventory().getContainerSize(); i++) {
                ItemStack item = event.getInventory().getItem(i);
                if (item.getItem() instanceof BrareNiaBlockItem) {
                    crafted.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                    crafted.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, item.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME));
                    crafted.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA, item.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA));
                }
            }
        }
    }
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Clears the static flag that onServerStopping sets. Because the flag is static, a second
        // server start in the same JVM would otherwise keep it set.
        VirtualContainerUtil.disabledSaving = false;
    }
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        event.getServer().overworld();
        VirtualContainerUtil.disabledSaving = true;
    }
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Target binding is decided on the server only. The client gets the result through the
        // packets sent further down.
        if (event.getLevel().isClientSide) return;
        Player player = event.getEntity();
        // Only sneaking clicks bind targets; a plain left-click falls through to vanilla handling.
        if (!player.isShiftKeyDown()) return;
        BlockPos pos = event.getPos();
        Direction face = event.getFace();
        BlockState state = event.getLevel().getBlockState(pos);
        // The permission check runs before anything is read from the held grid, so a refused block
        // changes nothing and the click is not cancelled.
        if (!InteractionUtils.canInteractWithBlock(player, player.level(), pos, face)) return;

        ItemStack serverHeld = player.getInventory().getSelected();
        // Reads the selected hotbar stack from the server-side inventory, not from anything the
        // client reports.
        if (!(serverHeld.getItem() instanceof BrareNiaBlockItem)) return;


        // From here on the click is consumed. Even when the block has no block entity, the grid
        // has no saved data or the rate limiter refuses, the vanilla left-click is cancelled.
        event.setCanceled(true);
        BlockEntity be = event.getLevel().getBlockEntity(pos);
        // Only blocks with a block entity can become targets.
        if (be == null) return;

        // Loads the grid's command data from its virtual container. Null means there is nothing to
        // edit, so the click ends without a message.
        OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(serverHeld, event.getLevel());
        if (data == null) {
            return;
        }
        // Checked after the cheaper tests, so only clicks that would really edit data use a
        // permit.
        if (!rateLimiter.tryAcquire()) {
            return;
        }


        // Binding needs the remote core installed in this grid's data. Without it the player sees
        // an action-bar message and nothing is stored.
        if (!data.isCoreInstalled(CoreTypes.REMOTE)) {
            player.displayClientMessage(Component.literal("Missing Omni Remote Core!")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A target is keyed by position and face together. Registering the north face of a chest
        // and then clicking its east face adds a second entry, while clicking the north face again
        // is refused here.
        for (int i = 0; i < data.blockTargets.length; i++) {
            OmniBlockTarget existing = data.blockTargets[i];
            if (existing != null &&
                    existing.getPosition().equals(pos) &&
                    existing.getDirection() == face) {
                player.displayClientMessage(
                        Component.literal("This block side is already registered!")
                                .withStyle(ChatFormatting.RED), false);

                event.setCanceled(true);
                return;
            }
        }
        // Fills the first empty slot. The message numbers slots from 1, so index 0 shows as "slot
        // 1".
        for (int i = 0; i < data.blockTargets.length; i++) {
            if (data.blockTargets[i] == null) {
                data.blockTargets[i] = new OmniBlockTarget(state.getBlock().asItem(), pos, face);
                player.displayClientMessage(Component.literal("Added " +state.getBlock().asItem().getName(serverHeld).getString() + " at " +
                        pos + " " + face + " to block target slot " + (i + 1)).withStyle(ChatFormatting.GREEN), false);
                // Sends the player the grid's storage UUID together with the whole target array,
                // then writes the data back to the virtual container before the stack is put back.
                UUID uuid = serverHeld.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient((ServerPlayer) player, new OmniClientBlockPacket(uuid, data.blockTargets));
                VirtualContainerUtil.saveOmniDataToVirtual(data, serverHeld, event.getLevel());
                // Writes the stack back into the selected slot, marks the inventory changed and
                // broadcasts the menu. syncHeldSlotNow then pushes that one slot to the client
                // straight away.
                player.getInventory().setItem(player.getInventory().selected, serverHeld);
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                syncHeldSlotNow((ServerPlayer) player);
                event.setCanceled(true);
                return;
            }
        }
        // Reached only when no entry matched this position and face and every slot already holds a
        // target.
        player.displayClientMessage(Component.literal("No empty block target slots available!")
                .withStyle(ChatFormatting.RED), false);
    }
    /**
     * Sends one set-slot packet for the held item using the inventory menu's current state id.
     * With hotbar slot 4 selected, it targets menu slot 40.
     */
    private static void syncHeldSlotNow(ServerPlayer sp) {
        int containerId = sp.inventoryMenu.containerId;
        int stateId = sp.inventoryMenu.getStateId();
        // Hotbar slots start at index 36 in the player's inventory menu
        int slotInContainer = sp.getInventory().selected + 36;
        ItemStack held = sp.getMainHandItem();
        sp.connection.send(new ClientboundContainerSetSlotPacket(containerId, stateId, slotInContainer, held));
    }
    /**
     * Uses the vanilla 3D data value order: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
     */
    public static int toNumber(Direction dir) {
        return dir.get3DDataValue();
    }
    /**
     * Asks the mod list each time it is called; nothing is cached.
     */
    public static boolean isPatchouliInstalled() {
        return ModList.get().isLoaded("patchouli");
    }
    /**
     * Queues every item supplier through the path-only callback, then attaches the item register
     * to the mod bus.
     */
    private void registerItems(IEventBus eventBus) {
        RegistryCallback<Item> callback = new ForgeRegistryCallback<>(itemRegistry);
        registerCustomItems(callback);

        itemRegistry.register(eventBus);
    }

    /**
     * Each register call returns a supplier, which is stored on the Items singleton for later
     * lookup. The items themselves are built only when the registry event runs the suppliers.
     */
    private void registerCustomItems(final RegistryCallback<Item> callback) {
        Items.INSTANCE.setBrareNia(callback.register(ContentIds.omni_grid, () -> new BrareNiaBlockItem(Blocks.INSTANCE.getBrareNia(),
                PortableCraftingGridType.NORMAL) {}));
        Items.INSTANCE.setFakeBrareNia(callback.register(OmniIdentifier("fake_omni_grid"), FakeItem::new));
        // The overridden method returns false, so changes to the regulator stack's data do not
        // replay the equip animation in the player's hand.
        Items.INSTANCE.setOmniRegulator(callback.register(OmniIdentifier("omni_regulator"), () -> new OmniRegulator(RefinedStorageApi.INSTANCE.getUpgradeRegistry()) {
            @Override
            public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
                return false;
            }
        }));
        Items.INSTANCE.setOmniDeco(callback.register(OmniIdentifier("omni_decoration"),  SimpleItem::new));
        // ContentIds ids pass through the same callback, so only their path counts and the
        // namespace becomes brarenia.
        Items.INSTANCE.setOmniEnergy(callback.register(ContentIds.OMNI_ENERGY_UPGRADE, EnergyUpgrade::new));
        Items.INSTANCE.setRawCommandProcessor(callback.register(OmniIdentifier("raw_command_processor"),  SimpleItem::new));
        Items.INSTANCE.setCommandProcessor(callback.register(OmniIdentifier("command_processor"),  SimpleItem::new));
        Items.INSTANCE.setPrecisionCore(callback.register(OmniIdentifier("precision_core"),  SimpleItem::new));
        Items.INSTANCE.setOmniBackupCard(callback.register(OmniIdentifier("omni_backup_card"),  OmniBackupKey::new));
        Items.INSTANCE.setRawAuxiliaryProcessor(callback.register(OmniIdentifier("raw_auxiliary_processor"),  SimpleItem::new));
        Items.INSTANCE.setAuxiliaryProcessor(callback.register(OmniIdentifier("auxiliary_processor"),  SimpleItem::new));
        Items.INSTANCE.setOmniOverclocker(callback.register(OmniIdentifier("omni_overclocker"),  OmniOverclockerItem::new));
        Items.INSTANCE.setOmniOverclockerPlus(callback.register(OmniIdentifier("omni_overclocker_plus"),  OmniOverclockerPlusItem::new));
        Items.INSTANCE.setOmniPresetItem(callback.register(OmniIdentifier("omni_preset"),  PresetItem::new));
        // The four cartridge tiers differ only in the integer given to UtilityBundle: 3, 6, 10 and
        // 15.
        Items.INSTANCE.setUtilityBundleTier1(callback.register(OmniIdentifier("core_cartridge_1"),  () -> new UtilityBundle(3)));
        Items.INSTANCE.setUtilityBundleTier2(callback.register(OmniIdentifier("core_cartridge_2"),  () -> new UtilityBundle(6)));
        Items.INSTANCE.setUtilityBundleTier3(callback.register(OmniIdentifier("core_cartridge_3"),  () -> new UtilityBundle(10)));
        Items.INSTANCE.setUtilityBundleTier4(callback.register(OmniIdentifier("core_cartridge_4"),  () -> new UtilityBundle(15)));
        // Housings use CoreTypes.NONE. They are crafting components that share the CoreItem class
        // with the functional cores.
        registerCoreItem(callback, CoreTypes.NONE, "precision_core_housing", "Omni Core Component",
                "Crafting component for specialized Omni Cores", Items.INSTANCE::setPrecisionCoreHousing);
        registerCoreItem(callback, CoreTypes.NONE, "command_core_housing", "Omni Core Component",
                "Crafting component for Command Omni Cores", Items.INSTANCE::setCommandCoreHousing);
        registerCoreItem(callback, CoreTypes.NONE, "operation_core_housing", "Omni Core Component",
                "Crafting component for Advanced Omni Cores", Items.INSTANCE::setOperationCoreHousing);
        // The REMOTE core registered here is the one onLeftClickBlock checks for before binding a
        // block target.
        registerCoreItem(callback, CoreTypes.REMOTE, "omni_remote_core", "Enables use of Remote Block Targets",
                "Allows you to shift left-click containers with the Omni Grid, adding an option to push/pull items remotely between the Omni Grid storage and the container. Chunk claim protected, cannot take from containers the user does not have permission to take from.", Items.INSTANCE::setOmniRemoteCore);
        registerCoreItem(callback, CoreTypes.PROVIDE, "omni_provide_core", "Enables use of the Provide Action",
                "While placed, allows automation to pull the configured item/fluid from the Omni Grid at the selected side.", Items.INSTANCE::setOmniProvideCore);
        registerCoreItem(callback, CoreTypes.DEPOSITING, "omni_deposit_core", "Allows automations to insert items/fluid",
                "While placed, other automation can insert/fluid into the Omni Grids storage directly.", Items.INSTANCE::setOmniInterfacerCore);
        registerCoreItem(callback, CoreTypes.DISK_DRIVE, "omni_disk_core", "Adds Disk Drive functionality",
                "Increases the maximum disk slots to 8", Items.INSTANCE::setOmniDiskDriveCore);
        registerCoreItem(callback, CoreTypes.INVERTED, "omni_inverted_core", "Enables inverting filter.",
                "Omni Grid command filters can now have filtering logic inverted, affecting resources that do not meet the criteria instead.", Items.INSTANCE::setInvertedCore);
        registerCoreItem(callback, CoreTypes.PUSH, "omni_push_core", "Enables use of the Push Action",
                "Moves items from the Omni Grid\u2019s storage to the target.", Items.INSTANCE::setOmniPushCore);
        registerCoreItem(callback, CoreTypes.NONE, "omni_utility_housing", "Crafting component for Omni Utility items and cores",
                "Utility items can be placed in an Omni Grids Utility slots to add useful effects. Additionally, utility cores can be bundled together in a Core Cartridge", Items.INSTANCE::setOmniUtilityShell);
        registerCoreItem(callback, CoreTypes.PULL, "omni_pull_core", "Enables use of the Pull Action",
                "Takes items from the target and places them in the Omni Grid\u2019s storage.", Items.INSTANCE::setOmniPullCore);
        registerCoreItem(callback, CoreTypes.LINK, "omni_link_core", "Enables use of link mode when using block targets",
                "When enabled, block targets can transfer between all connected blocks of the same type, rather than just the target block.", Items.INSTANCE::setLinkCore);
        registerCoreItem(callback, CoreTypes.COLLECT, "omni_collect_core", "Enables use of the Collect Action",
                "Picks up nearby dropped items automatically.", Items.INSTANCE::setOmniCollectCore);
        registerCoreItem(callback, CoreTypes.SEARCH, "omni_search_core", "Enables use of the Search Action",
                "Searches nearby containers for items and inserts them into storage. Chunk claim protected; cannot take from containers the user lacks permission for.", Items.INSTANCE::setOmniSearchCore);
        registerCoreItem(callback, CoreTypes.PLAYER, "omni_player_core", "Enables use of Player Targeting",
                "When configured with a pull/push action and in the player\u2019s inventory or Curios slot, the Omni Grid can automatically move items to and from the player\u2019s inventory. You can choose between different parts of your inventory, or a container item in your inventory or curios slot such as a backpack", Items.INSTANCE::setOmniPlayerCore);
        registerCoreItem(callback, CoreTypes.FURNACE, "omni_furnace_core", "Digital Furnace",
                "Adds a Digital Furnace to the Omni Grid \n\u2022 The Digital Furnace can be configured to automatically take and smelt items from storage\n\u2022 Requires burnable items for fuel. Utility slots also accept smelting processing patterns and use the Digital Furnace when needed", Items.INSTANCE::setOmniFurnaceCore);
        registerCoreItem(callback, CoreTypes.LOOTING, "omni_looting_core", "Enables use of auto-looting",
                "When a command is configured to auto-loot, automatically transfers items from any vanilla or Lootr chest the player opens to the Omni Grids storage. Filters can restrict what is taken from the chest. Excellent for looting.", Items.INSTANCE::setOmniLootingCore);
        registerCoreItem(callback, CoreTypes.BLACKLIST, "omni_blacklist_core", "Enables use of the Blacklist Action",
                "While the Omni Grid is placed, prevents automation from inserting the filtered item in the target direction.", Items.INSTANCE::setOmniBlacklistCore);
        registerCoreItem(callback, CoreTypes.EXTERNAL_STORAGE, "omni_external_core", "Enables use of the External Storage Action",
                "While the Omni Grid is placed, treats the container or fluid tank in the configured direction as external storage \u2014 its contents become part of the grid and can be used for push commands.", Items.INSTANCE::setOmniExternalCore);
        registerCoreItem(callback, CoreTypes.BASIC_CRAFTING, "omni_craft_core", "Enables use of the Simple Crafting Action",
                "Perform basic crafting operations such as 3x3/2x2 compression. \n If the autocrafting core is installed, can request autocrafting the configured resource whenever possible", Items.INSTANCE::setOmniCraftCore);
        registerCoreItem(callback, CoreTypes.REGULATE, "omni_regulate_core", "Enables use of the Regulate Action",
                "Keeps the target\u2019s item count equal to the selected value. Pulls items when above the limit and pushes items when below it.", Items.INSTANCE::setOmniRegulateCore);
        registerCoreItem(callback, CoreTypes.AUTOCRAFTING, "omni_autocrafting_core", "Adds Autocrafting functionality",
                "Allows the Omni Grid to use Refined Storage 2 crafting and stonecutter patterns. Insert patterns into utility slots and request crafting tasks just like a crafting grid \u2014 even in item form.", Items.INSTANCE::setOmniAutocraftingCore);
        registerCoreItem(callback, CoreTypes.FILTER, "omni_precision_core", "Allows advanced filtering options",
                "Actions can be configured to affect not just specific items but all items from the same mod, tag, or with similar components.", Items.INSTANCE::setOmniPrecisionCore);
        registerCoreItem(callback, CoreTypes.MONITOR, "omni_monitor_core", "Enables resource monitoring",
                "Drag up to four different resources into the slots right of the utility slots. The Omni Grid will display their counts on screen.", Items.INSTANCE::setOmniMonitorCore);

        // Register optional items
        registerOptionalCustomItems(callback);
    }
    /**
     * Builds a fresh list on every call from the registered items, so it only works after
     * registration has run. It holds 30 entries, or 35 when curios is loaded. The energy upgrade
     * and the three Refined Storage upgrades come as stacks of 3, everything else as single items.
     */
    public static List<ItemStack> createLootBundleContents() {
        List<ItemStack> loot = new ArrayList<>();
        loot.add(Items.INSTANCE.getOmniAutocraftingCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniLootingCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniRemoteCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniFurnaceCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniPushCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniPullCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getLinkCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniCollectCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniSearchCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniPlayerCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniBlacklistCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniExternalCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniCraftCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniRegulateCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniPrecisionCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniMontitorCore().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniProtectionModule().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniCobbleGenerator().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniWaterSource().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniLootDepositor().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniOreDepositor().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniCampfireModule().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniFireExtinguisher().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniSpongeSimulator().getDefaultInstance());
        loot.add(Items.INSTANCE.getOmniEnergy().getDefaultInstance().copyWithCount(3));
        loot.add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade().getDefaultInstance().copyWithCount(3));
        loot.add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade().getDefaultInstance().copyWithCount(3));
        loot.add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade().getDefaultInstance().copyWithCount(3));
        loot.add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.SIXTY_FOUR_K).getDefaultInstance());
        loot.add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getFluidStorageDisk(FluidStorageVariant.FOUR_THOUSAND_NINETY_SIX_B).getDefaultInstance());
        // The curios core getters are only filled in when curios is loaded (see
        // registerOptionalCustomItems), and this check mirrors that.
        if (ModList.get().isLoaded("curios")) {
            loot.add(Items.INSTANCE.getOmniCuriosCore1().getDefaultInstance());
            loot.add(Items.INSTANCE.getOmniCuriosCore2().getDefaultInstance());
            loot.add(Items.INSTANCE.getOmniCuriosCore3().getDefaultInstance());
            loot.add(Items.INSTANCE.getOmniCuriosCore4().getDefaultInstance());
            loot.add(Items.INSTANCE.getOmniCuriosCore5().getDefaultInstance());
        }
        return loot;
    }
    /**
     * Config flags do not stop these items from registering; only the curios cores depend on a
     * loaded mod. onServerStarted handles the config side by removing recipes instead. The loot
     * bundle is queued last.
     */
    private void registerOptionalCustomItems(final RegistryCallback<Item> callback) {
        Config.BrareNiaEntry omniSettings = Platform.getConfig().getBrareNia();
        registerUtilityItem(callback, UtilityType.BLOCK_PICKER, "omni_block_picker", "Block picker can interact with Omni Grids storage",
                "Pick block inserts the selected item into storage.\nTakes picked block from storage.\nIf picked block is already held, gives a full stack.", Items.INSTANCE::setPickBlockCore);
        registerUtilityItem(callback, UtilityType.LIMITER, "omni_utility_limiter", "Restricts task execution to only when the Omni Grid is equipped.",
                "While the Omni Grid is in item form, only runs commands if the Omni Grid equipped in either the main-hand or off-hand slot.", Items.INSTANCE::setOmniLimiterUtility);
        registerUtilityItem(callback, UtilityType.LIMITER_INVERTED, "omni_utility_limiter_inverted", "Restricts task execution to only when the Omni Grid is not equipped.",
                "While the Omni Grid is in item form, only runs commands if the Omni Grid not equipped in the main-hand or off-hand slot.", Items.INSTANCE::setOmniLimiterInverted);
        registerUtilityItem(callback, UtilityType.COBBLE_GENERATOR, "omni_cobble_generator", "Provides infinite cobblestone",
                "Cobblestone taken from the grid will never run out.\nUses cobblestone from disks first.\nConsumes FE when digitally generating cobblestone.", Items.INSTANCE::setOmniCobbleGenerator);
        registerUtilityItem(callback, UtilityType.WATER_SOURCE, "omni_water_generator", "Provides infinite water",
                "Water pulled from the grid never depletes.\nUses stored water from fluid disks first.\nConsumes FE when synthesizing additional water.", Items.INSTANCE::setOmniWaterSource);
        registerUtilityItem(callback, UtilityType.MOB_DEPOSIT, "omni_loot_deposit", "Deposits mob drops automatically",
                "Any mob drops collected by the player are automatically routed into Omni Grid storage.\nConsumes FE for every item deposited.\nItem form only.", Items.INSTANCE::setOmniLootDepositor);
        registerUtilityItem(callback, UtilityType.DURABLE, "omni_shield", "Makes the Omni Grid extremely durable",
                "Block form is nearly immune to explosions. Dropped item cant be destroyed by lava, fire, or explosions.", Items.INSTANCE::setOmniProtectionModule);
        registerUtilityItem(callback, UtilityType.ORE_DEPOSIT, "omni_quarry_deposit", "Deposits mined blocks automatically",
                "Blocks broken by the player are sent directly into Omni Grid storage. \nConsumes FE per deposited block.\nItem form only.", Items.INSTANCE::setOmniOreDepositor);
        registerUtilityItem(callback, UtilityType.CAMP_FIRE, "omni_campfire", "Campfire-style cooking",
                "Digital Furnace cooks food with no fuel cost, but grants no experience.", Items.INSTANCE::setOmniCampfireModule);
        registerUtilityItem(callback, UtilityType.FIRE_EXTINGUISHER, "omni_fire_extinguisher", "Automatically extinguishes fire",
                "Uses stored water to extinguish the player.\nConverts lava to obsidian or cobblestone. Costs FE per activation and converted block", Items.INSTANCE::setOmniFireExtinguisher);
        registerUtilityItem(callback, UtilityType.CONSTRUCTOR, "omni_constructor_utility", "Automatically place blocks next to you",
                "While in item form, configuring a push action with a block item and direction will automatically place blocks next to you relative to the configured direction.", Items.INSTANCE::setOmniConstructorUtility);
        registerUtilityItem(callback, UtilityType.SPONGE, "omni_sponge", "Absorbs nearby fluids when placed",
                "Pulls 1000mb per source block into storage.\nRadius increases with range upgrades.\nConsumes FE per absorbed block.", Items.INSTANCE::setOmniSpongeSimulator);
        // The creative utility also counts as DURABLE in onExplosionDetonate and as curios tier 6
        // in getHighestCuriosTier.
        registerUtilityItem(callback, UtilityType.CREATIVE, "omni_creative", "Creative", "Omni Grid has infinite energy, furnace fuel, and maximum processing speed \nActs as Durable, Cobble and Water Printer, and every Curios Core", Items.INSTANCE::setCreativeCore);
        if (ModList.get().isLoaded("curios")) {
            String curiosdesc = "Provides bonuses while in a Curios slot.\nPower scales with installed cores and upgrades.\nOmni Grids can only benefit from one Curios core at a time.";
            registerUtilityItem(callback, UtilityType.CURIOS_1, "omni_curios_1", "Armor Boost", curiosdesc, Items.INSTANCE::setOmniCuriosCore1);
            registerUtilityItem(callback, UtilityType.CURIOS_2, "omni_curios_2", "Mining Boost", curiosdesc, Items.INSTANCE::setOmniCuriosCore2);
            registerUtilityItem(callback, UtilityType.CURIOS_3, "omni_curios_3", "Attack Boost", curiosdesc, Items.INSTANCE::setOmniCuriosCore3);
            registerUtilityItem(callback, UtilityType.CURIOS_4, "omni_curios_4", "Movement Boost", curiosdesc, Items.INSTANCE::setOmniCuriosCore4);
            registerUtilityItem(callback, UtilityType.CURIOS_5, "omni_curios_5", "Health Boost", curiosdesc, Items.INSTANCE::setOmniCuriosCore5);
        }
        Items.INSTANCE.setLootBundle(callback.register(ModUtil.OmniIdentifier("loot_bundle"), LootBundleItem::new));
    }
    /**
     * CREATIVE beats everything and returns 6, which onCurioAttributes treats as "apply every
     * group". Otherwise the highest curios tier present wins, so a list holding CURIOS_2 and
     * CURIOS_4 gives 4, and a list with none gives 0.
     */
    public static short getHighestCuriosTier(List<UtilityType> utilities) {
        short highest = 0;
        if(utilities.contains(UtilityType.CREATIVE)) return 6;
        if (utilities.contains(UtilityType.CURIOS_5)) {
            return 5;
        } else if (utilities.contains(UtilityType.CURIOS_4)) {
            return 4;
        } else if (utilities.contains(UtilityType.CURIOS_3)) {
            return 3;
        } else if (utilities.contains(UtilityType.CURIOS_2)) {
            return 2;
        } else if (utilities.contains(UtilityType.CURIOS_1)) {
            return 1;
        }
        return highest;
    }

    /**
     * Turns the CurioStats component of an equipped stack into attribute modifiers. Tiers 1 to 5
     * each add one group, tier 6 adds all five, and any other positive tier adds none. Values t, s
     * and u are first multiplied by the configured power multiplier.
     */
    @SubscribeEvent
    public void onCurioAttributes(CurioAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.has(DataComponents.INSTANCE.getCuriosData())) return;
        CurioStats stats = stack.get(DataComponents.INSTANCE.getCuriosData());
        if (stats == null) return;
        int tier = stats.type();
        // Zero or negative tiers mean no curios core, so nothing is added.
        if(tier <= 0) return;
        boolean creative = tier == 6;
        double total = stats.t();
        double totalStrong = stats.s();
        double upgrades = stats.u();
        double scale = Platform.getConfig().getBrareNia().curiosPowerMultiplier();
        total *= scale;
        totalStrong *= scale;
        upgrades *= scale;

        if(tier == 1 || creative) {
            // With scale 1, t = 10 and s = 4, this gives +1.0 armor and +0.4 toughness. Both
            // modifiers use the id curio_bonus_armor, on different attributes.
            event.addModifier(Attributes.ARMOR, new AttributeModifier(OmniIdentifier("curio_bonus_armor"), 0.1F * total, AttributeModifier.Operation.ADD_VALUE));
            event.addModifier(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(OmniIdentifier("curio_bonus_armor"), 0.1F * totalStrong, AttributeModifier.Operation.ADD_VALUE));
        }
        if(tier == 2 || creative) {
            // Worked example for ore luck: s = 4 and u = 12 give 2*4 + 12/6 = 10.
            // onBlockBreakWithCurios reads that as a 10% chance to duplicate each ore drop.
            event.addModifier(Attributes.MINING_EFFICIENCY, new AttributeModifier(OmniIdentifier("curio_bonus_efficiency"), 0.2F * total, AttributeModifier.Operation.ADD_VALUE));
            // Ore Luck
            event.addModifier(ModInitializer.ORE_LUCK,  new AttributeModifier(OmniIdentifier("curio_bonus_ore"), (2.0 * totalStrong) + (upgrades / 6f), AttributeModifier.Operation.ADD_VALUE));
        }
        if(tier == 3 || creative) {
            // Attack damage is multiplied on the total: t = 10 and u = 8 give 0.05 + 0.01 = 0.06,
            // which is +6%. Attack speed gains a flat 0.025 per unit of s.
            event.addModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(OmniIdentifier("curio_bonus_damage"), 0.005F * total + 0.005F * upgrades / 4f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            event.addModifier(Attributes.ATTACK_SPEED, new AttributeModifier(OmniIdentifier("curio_bonus_speed"), 0.025F * totalStrong, AttributeModifier.Operation.ADD_VALUE));
        }
        if(tier == 4 || creative) {
            // The three tier-4 modifiers and the tier-3 attack speed one all use the id
            // curio_bonus_speed, each on a different attribute. With u = 8 the fall-damage
            // multiplier changes by -0.1 of its base.
            event.addModifier(Attributes.MOVEMENT_SPEED, new AttributeModifier(OmniIdentifier("curio_bonus_speed"), 0.0025F * totalStrong, AttributeModifier.Operation.ADD_VALUE));
            event.addModifier(Attributes.FALL_DAMAGE_MULTIPLIER, new AttributeModifier(OmniIdentifier("curio_bonus_speed"), (-0.0125F) * upgrades, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            event.addModifier(Attributes.JUMP_STRENGTH, new AttributeModifier(OmniIdentifier("curio_bonus_speed"), 0.0125F * total, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if(tier == 5 || creative){
            // Worked example: u = 8 and t = 10 give a bonus of 28, so regen gains 2.8. Max health
            // gains s directly, with no further factor.
            double bonus = (upgrades + 2.0 * total);
            event.addModifier(HEALTH_REGEN,  new AttributeModifier(OmniIdentifier("curio_bonus_regen"), bonus / 10D, AttributeModifier.Operation.ADD_VALUE));
            event.addModifier(Attributes.MAX_HEALTH,  new AttributeModifier(OmniIdentifier("curio_bonus_health"), totalStrong, AttributeModifier.Operation.ADD_VALUE));
        }
    }
    /**
     * Removes grid blocks whose item proxy has DURABLE or CREATIVE from the explosion's affected
     * list, so the explosion leaves them standing. A grid whose proxy is null stays in the list.
     */
    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.isClientSide()) return;
        // Removing through the iterator edits the event's list in place while walking it.
        Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof BrareNiaBlock)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AbstractBrareNiaBlockEntity<?> omni) {
                OmniItemProxxy prox = omni.proxxy;
                if (prox != null && (prox.utilityTypes.contains(UtilityType.DURABLE) || prox.utilityTypes.contains(UtilityType.CREATIVE))) {
                    it.remove();
                }
            }
        }
    }
    /**
     * When a grid item entity joins a level and its storage UUID is still in GLOBAL_STORAGES, a
     * DURABLE grid becomes invulnerable and loses any fire. In every case the proxy is then marked
     * dirty and dropped from the map. Only DURABLE is tested here.
     */
    @SubscribeEvent
    public void onItemSpawn(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity itemEntity) {
            ItemStack stack = itemEntity.getItem();
            if (stack.getItem() instanceof BrareNiaBlockItem) {
                if (stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) {
                    if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))){
                        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                        if(proxxy.utilityTypes.contains(UtilityType.DURABLE)){
                            itemEntity.setInvulnerable(true);
                            itemEntity.setRemainingFireTicks(0);
                            itemEntity.extinguishFire();
                        }
                        proxxy.setDirty(true);
                        BrareNiaBlockItem.GLOBAL_STORAGES.remove(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                    }
                }
            }
        }
    }


    /**
     * The CoreItem is built inside the supplier, so the core type, title and description are
     * captured now and used only when the registry event runs. The acceptor stores the supplier on
     * the Items singleton.
     */
    public void registerCoreItem(RegistryCallback<Item> callback, CoreTypes coreType, String id,
                                 String title, String description, Consumer<Supplier<Item>> acceptor) {
        acceptor.accept(callback.register(
                ModUtil.OmniIdentifier(id),
                () -> new CoreItem(coreType, title, description)
        ));
    }
    /**
     * Same pattern as registerCoreItem, building an OmniUtilityItem for the given utility type.
     */
    public void registerUtilityItem(RegistryCallback<Item> callback, UtilityType utilityType,
                                 String id,  String title,  String description, Consumer<Supplier<Item>> acceptor) {
        acceptor.accept(callback.register(
                ModUtil.OmniIdentifier(id),
                () -> new OmniUtilityItem(utilityType, title, description)
        ));
    }
    /**
     * Gives a chance to duplicate drops when a tagged ore is broken by a player with ORE_LUCK
     * above zero. The chance is the attribute value as a percentage, capped at 100.
     */
    @SubscribeEvent
    public void onBlockBreakWithCurios(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        BlockState state = event.getState();
        Level level = (Level) event.getLevel();
        if (!state.is(ORES_TAG)) return;
        double oreBonus = player.getAttributeValue(ModInitializer.ORE_LUCK);
        if (oreBonus <= 0) return;
        // A break that yields no drops of its own gets no extra drops either.
        if (player.isCreative() || (state.requiresCorrectToolForDrops() && !player.getMainHandItem().isCorrectToolForDrops(state))) return;
        // Worked example: ore luck 30 gives 0.3, while 150 clamps to 1.0, which duplicates every
        // drop.
        double bonusChance = Math.min(100, Math.max(0, oreBonus)) / 100.0;
        ItemStack tool = player.getMainHandItem();
        // The drops are rolled again through the loot table with the player's tool. Where the loot
        // table picks a random count, the duplicate follows this second roll rather than the drops
        // the player actually receives.
        List<ItemStack> baseDrops = Block.getDrops(state, (ServerLevel) level, event.getPos(), null, player, tool);
        if (baseDrops.isEmpty()) return;
        for (ItemStack drop : baseDrops) {
            if (drop.isEmpty()) continue;
            // Each non-empty drop rolls on its own. A copy with the same item and count is popped
            // at the block, without the original's data components.
            if (level.random.nextDouble() < bonusChance) {
                ItemStack extra = new ItemStack(drop.getItem(), drop.getCount());
                Block.popResource(level, event.getPos(), extra);
            }
        }
    }
    /**
     * Schedules an ore deposit when a real player breaks a block on the server while any grid
     * proxy owned by that player carries ORE_DEPOSIT. The scan goes through every entry of
     * GLOBAL_STORAGES. Unlike the ore-luck handler, this one is registered whether curios is
     * loaded or not.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (player == null || player.level().isClientSide()) return;
        if (player instanceof FakePlayer) return;
        boolean hasOreDeposit = BrareNiaBlockItem.GLOBAL_STORAGES.values().stream()
                .anyMatch(prox -> prox != null && prox.player != null && prox.player.equals(player.getUUID())
                        && prox.utilityTypes.contains(UtilityType.ORE_DEPOSIT));
        if (!hasOreDeposit) return;
        Level level = player.level();
        BlockPos pos = event.getPos();
        scheduleDelayedDeposit(level, pos, player.getUUID());
    }
    /**
     * Pending deposit tasks, keyed by the currentTick value at which they run. onServerTick
     * removes a key when it runs, so each list runs at most once.
     */
    private static final Map<Integer, List<Runnable>> delayedTasks = new HashMap<>();
    /**
     * Advanced by every server-side LevelTickEvent.Post, which fires once for each ticking level, so it counts
     * level ticks rather than server ticks. With several levels loaded it moves several steps per
     * server tick. It is static and never reset, so it keeps counting across server starts in the
     * same JVM.
     */
    private static int currentTick = 0;
    /**
     * Item entities that were near the broken block before it broke. runDeposit skips them.
     */
    private List<ItemEntity> depositExcluded = List.of();
    /**
     * Worked example: a break at currentTick 100 runs at 102, that is two LevelTickEvent.Post
     * events later. With several levels loaded, those events may belong to other levels, but the
     * task still uses the level it captured.
     */
    private void scheduleDelayedDeposit(Level level, BlockPos pos, UUID playerId) {
        int runAt = currentTick + 2;
        // Item entities already near the block before this tick are not its drops and stay.
        List<ItemEntity> existing = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5), e -> e.getAge() > 0);
        // Each task sets the shared exclusion list right before running. Tasks run one after
        // another on the server thread, so each deposit sees its own snapshot.
        delayedTasks.computeIfAbsent(runAt, k -> new ArrayList<>())
                .add(() -> { depositExcluded = existing; runDeposit(level, pos, playerId); });
    }
    /**
     * Bumps the counter first, then removes and runs the task list for the new value. Tasks are
     * always scheduled ahead of the current count, so they are never skipped.
     */
    @SubscribeEvent
    public void onServerTick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide()) return;
        currentTick++;
        List<Runnable> tasks = delayedTasks.remove(currentTick);
        if (tasks != null) {
            for (Runnable r : tasks) r.run();
        }
    }
    /**
     * Moves the item entities around the broken block into the player's grids that carry
     * ORE_DEPOSIT. Whatever those grids cannot take is dropped back at the block.
     */
    private void runDeposit(Level level, BlockPos pos, UUID playerId) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // AABB(pos) is the block's unit cube; inflating it by 1.5 on every side gives a 4x4x4 box
        // around it. Every item entity inside is taken, except those already lying there when
        // the deposit was scheduled.
        List<ItemEntity> items = serverLevel.getEntitiesOfClass(ItemEntity.class,
                new AABB(pos).inflate(1.5), ent -> !depositExcluded.contains(ent));
        if (items.isEmpty()) return;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemEntity ent : items) stacks.add(ent.getItem().copy());
        TransferUtils.VisibleEffect(level, pos, true);
        // The player is looked up in this level only. If they are not found, the method returns
        // before any entity is discarded, so the items stay on the ground.
        ServerPlayer player = (ServerPlayer) serverLevel.getPlayerByUUID(playerId);
        if (player == null) return;
        List<ItemStack> leftovers = TransferUtils.depositToPlayerOmniGrids(player, stacks, UtilityType.ORE_DEPOSIT);
        // Entities are discarded only after the deposit returns, and every leftover is then
        // respawned at the block. Items are therefore neither lost nor duplicated.
        for (ItemEntity ent : items) ent.discard();
        for (ItemStack left : leftovers) {
            if (!left.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), left);
            }
        }
    }
    /**
     * Sends a player kill's drops into their MOB_DEPOSIT grids. Drops from fake players,
     * non-player killers and client-side events are left alone.
     */
    @SubscribeEvent
    public void onMobDrops(LivingDropsEvent event) {
        var entity = event.getEntity();
        var source = event.getSource().getEntity();
        if (!(source instanceof Player player)) return;
        if (player instanceof FakePlayer) return;
        Level level = entity.level();
        if (level.isClientSide) return;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemEntity itemEntity : event.getDrops()) drops.add(itemEntity.getItem());
        // Clearing the event list stops vanilla from spawning the drops. From here on, the
        // leftovers this method re-drops are the only items left in the world.
        event.getDrops().clear();
        List<ItemStack> leftovers = TransferUtils.depositToPlayerOmniGrids(player, drops, UtilityType.MOB_DEPOSIT);
        // Compares references, not contents. The effect shows only when the helper returned a list
        // object other than the one passed in. It appears at the killer's position, while
        // leftovers drop where the mob died.
        if (leftovers != drops) {
            TransferUtils.VisibleEffect(level, source.blockPosition(), true);
        }
        var pos = entity.blockPosition();
        for (ItemStack stack : leftovers) {
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
    }
    /**
     * Registers two menu types over the same register, one for the placed block and one for the
     * held item. Both are built from identical menu data.
     */
    private void registerMenus(IEventBus eventBus) {
        // The client builds the menu from extra data in the open packet, decoded with
        // BrareNiaMenuData.STREAM_CODEC. Whatever opens the block menu on the server must write
        // that same codec.
        Menus.INSTANCE.setPortableCraftingGridBlock(new ForgeRegistryCallback<>(menuTypeRegistry).register(OmniIdentifier("omni_grid_block"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            BrareNiaMenuData data = BrareNiaMenuData.STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf);
            return new BrareNiaBlockContainerMenu(syncId, inv, data);
        })));
        Menus.INSTANCE.setPortableCraftingGridItem(new ForgeRegistryCallback<>(menuTypeRegistry).register(OmniIdentifier("omni_grid_item"), () -> IMenuTypeExtension.create((syncId, inv, buf) -> {
            BrareNiaMenuData data = BrareNiaMenuData.STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf);
            return new BrareNiaItemContainerMenu(syncId, inv, data);
        })));
        menuTypeRegistry.register(eventBus);
    }
    /**
     * Adds the mod's items to the Refined Storage creative tab only, looked up through the id that
     * RefinedStorageApi reports. Every other tab is skipped.
     */
    private void registerCreativeModeTabListener(final BuildCreativeModeTabContentsEvent e) {
        final ResourceKey<CreativeModeTab> creativeModeTab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, RefinedStorageApi.INSTANCE.getCreativeModeTabId());
        if (!e.getTabKey().equals(creativeModeTab)) {
            return;
        }
        CreativeModeTabItems.addItems(e::accept);
    }

    /**
     * Removes recipes once the server has started, pairing each recipe name with the config flag
     * shown. The five curios recipes go when curios is absent or turned off in the config.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        RecipeManager rm = event.getServer().getRecipeManager();
        disable(rm, "cobble_utility", !cfg.cobblePrinterEnabled());
        disable(rm, "water_utility",  !cfg.waterPrinterEnabled());
        disable(rm, "loot_utility",   !cfg.lootEnabled());
        disable(rm, "quarry_utility", !cfg.depositEnabled());
        disable(rm, "fire_utility",   !cfg.fireExtEnabled());
        disable(rm, "sponge_utility", !cfg.spongeEnabled());
        disable(rm, "omni_limiter_utility", !cfg.constructorCoreEnabled());
        disable(rm, "omni_overclocker", !cfg.overclockerEnabled());
        disable(rm, "omni_overclocker_plus", !cfg.overclockerPlusEnabled());
        // ---- Curios ----
        boolean curiosEnabled =
                ModList.get().isLoaded("curios") && cfg.curiosEnabled();
        disable(rm, "curios_armor",  !curiosEnabled);
        disable(rm, "curios_mining", !curiosEnabled);
        disable(rm, "curios_damage", !curiosEnabled);
        disable(rm, "curios_health", !curiosEnabled);
        disable(rm, "curios_boots",  !curiosEnabled);
    }
    /**
     * Does nothing unless disabled is true and the recipe exists. It blanks the first nine
     * ingredient entries on the recipe object itself, then hands the manager a recipe list rebuilt
     * without that id.
     */
    private static void disable(RecipeManager rm, String name, boolean disabled) {
        if (!disabled) return;
        ResourceLocation id = ModUtil.OmniIdentifier(name);
        if (rm.byKey(id).isEmpty()) return;
        for (int i = 0; i < 9; i++) rm.byKey(id).get().value().getIngredients().set(i, Ingredient.of(ItemStack.EMPTY));
        Collection<RecipeHolder<?>> all = rm.getRecipes();
        List<RecipeHolder<?>> filtered = new ArrayList<>();
        for (RecipeHolder<?> holder : all) {
            if (!holder.id().equals(id)) filtered.add(holder);
        }
        rm.replaceRecipes(filtered);
    }

    private static RecipeHolder<?> makeDisabled(ResourceLocation id) {
        // Shapeless recipe with no ingredients and an empty result
        var inputs = NonNullList.<Ingredient>create();
        var recipe = new ShapelessRecipe("none", CraftingBookCategory.MISC, ItemStack.EMPTY, inputs);
        return new RecipeHolder<>(id, recipe);
    }
    /**
     * The factory builds each BlockEntityType from the provider and the set of allowed blocks,
     * passing null for the data fixer type. It uses the same BLOCK_ENTITY_PROVIDERS as
     * registerBlocks.
     */
    private void registerBlockEntities(IEventBus eventBus) {
        registerBlockEntities(new ForgeRegistryCallback<>(blockEntityTypeRegistry),  new BlockEntityTypeFactory() {
            @Override
            public <T extends BlockEntity> BlockEntityType<T> create(final BlockEntityProvider<T> factory, final Block... allowedBlocks) {
                return new BlockEntityType<>(factory::create, new HashSet<>(Arrays.asList(allowedBlocks)), null);
            }
        }, BLOCK_ENTITY_PROVIDERS);
        blockEntityTypeRegistry.register(eventBus);
    }
    @SubscribeEvent
    private void registerDataComponents(IEventBus eventBus) {
        RegistryCallback<DataComponentType<?>> callback = new ForgeRegistryCallback<>(dataComponentTypeRegistry);
        registerDataComponents(callback);
        dataComponentTypeRegistry.register(eventBus);
    }
    /**
     * The consumer runs only for the loot function type registry. It writes straight into the
     * built-in registry through DirectRegistryCallback and does not use the helper.
     */
    @SubscribeEvent
    public void onRegister(RegisterEvent e) {
        e.register(Registries.LOOT_FUNCTION_TYPE, helper -> ModInitializer.this.registerLootFunctions(new DirectRegistryCallback<>(BuiltInRegistries.LOOT_FUNCTION_TYPE)));
    }
    /**
     * getOrCreate supplies the stack's storage UUID. The result is whatever proxy GLOBAL_STORAGES
     * holds for it, which is null when no proxy is registered.
     */
    public static IItemHandler getProxxy(ItemStack itemStack){
        UUID id = BrareNiaBlockItem.getOrCreate(itemStack);
        return BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
    }
    /**
     * Runs after the registries are filled, so the Items and BlockEntities getters resolve here.
     * It first registers the three Refined Storage upgrades and the energy upgrade for the grid
     * item with the value 3 each; the loot bundle also hands out stacks of 3. Then it exposes
     * item, energy and fluid handlers for the grid block entity, and item and energy handlers for
     * the grid item.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), 3);
        RefinedStorageApi.INSTANCE.getUpgradeRegistry().forDestination(Items.INSTANCE.getBrareNia()).add(Items.INSTANCE.getOmniEnergy(), 3);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntities.INSTANCE.getBrareNia(), (be, side) -> ((AbstractBrareNiaBlockEntity<?>) be).getItemHandler(side));
        event.registerItem(Capabilities.ItemHandler.ITEM, (stack, context) -> getProxxy(stack), Items.INSTANCE.getBrareNia());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BlockEntities.INSTANCE.getBrareNia(), (be, side) -> new EnergyStorageAdapter(((AbstractBrareNiaEntity) be).getEnergyStorage()));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, BlockEntities.INSTANCE.getBrareNia(), (be, side) -> ((AbstractBrareNiaBlockEntity<?>) be).getFluidHandler(side));
        // A new adapter is made on each query, over energy storage built from the stack.
        event.registerItem(Capabilities.EnergyStorage.ITEM, (stack, ctx) -> new EnergyStorageAdapter(BrareNiaBlockItem.createEnergyStorage(stack)), Items.INSTANCE.getBrareNia());
        this.registerNetworkNodeContainerProvider(event, BlockEntities.INSTANCE.getBrareNia());
    }
    /**
     * Exposes the Refined Storage network node container provider for the given block entity type,
     * so the grid block can join a Refined Storage network.
     */
    private void registerNetworkNodeContainerProvider(final RegisterCapabilitiesEvent event, final BlockEntityType<? extends AbstractNetworkNodeContainerBlockEntity<?>> type) {
        event.registerBlockEntity(RefinedStorageNeoForgeApi.INSTANCE.getNetworkNodeContainerProviderCapability(), type, (be, side) -> ((AbstractNetworkNodeContainerBlockEntity) be).getContainerProvider());
    }
    /**
     * Tints a grid item's name with a dye. The name comes from the anvil's rename field when it is
     * not empty, otherwise from the current hover name. Italics are turned off, and the cost is
     * one level plus one dye. Renaming to "Main" with red dye gives a red "Main". Dyes missing
     * from DYE_COLORS produce no output.
     */
    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (!(left.getItem() instanceof  BrareNiaBlockItem) || right.isEmpty()) return;
        ChatFormatting color = DYE_COLORS.get(right.getItem());
        if (color == null) return;
        ItemStack output = left.copy();
        String rename = event.getName();
        MutableComponent base = (rename != null && !rename.isEmpty()) ? Component.literal(rename) : left.getHoverName().copy();
        MutableComponent colored = base.withStyle(color)
                .withStyle(style -> style.withItalic(false));
        output.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, colored);
        event.setOutput(output);
        event.setCost(1);
        event.setMaterialCost(1);
    }
    /**
     * Immutable map of the 16 dyes. Pink and magenta both map to LIGHT_PURPLE, and brown maps to
     * DARK_RED.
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

    private record Scheduled(ServerPlayer player, int remainingTicks, Runnable action) {}

    /**
     * The string passed to registrar is the version NeoForge checks for these payloads between
     * client and server.
     */
    @SubscribeEvent
    public void registerPackets(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar("refinedstorage");
        ModInitializer.registerClientToServerPackets(registrar);
    }

    /**
     * playToServer payloads are handled when a client sends them, playToClient payloads when the
     * server does. Handlers passed through wrapHandler use the Refined Storage PacketHandler form;
     * the others call the payload's own handle method with itself and the context.
     */
    private static void registerClientToServerPackets(final PayloadRegistrar registrar) {
        registrar.playToServer(
                ItemTransferPacket.PACKET_TYPE,
                ItemTransferPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> ItemTransferPacket.handle(packet, ctx))
        );
        registrar.playToServer(
                CraftingGridRecipeTransferPacket.PACKET_TYPE,
                CraftingGridRecipeTransferPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> CraftingGridRecipeTransferPacket.handle(packet, ctx))
        );
        registrar.playToServer(
                StopServerMenuPacket.PACKET_TYPE,
                StopServerMenuPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> StopServerMenuPacket.handle(packet, ctx))
        );
        registrar.playToServer(
                CraftingGridClearPacket.PACKET_TYPE,
                CraftingGridClearPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> CraftingGridClearPacket.handle(packet, ctx))
        );
        registrar.playToServer(
                CoreStatePacket.PACKET_TYPE,
                CoreStatePacket.STREAM_CODEC,
                (CoreStatePacket packet, IPayloadContext ctx) -> packet.handle(packet, ctx)
        );
        registrar.playToServer(
                ClearTargetData.PACKET_TYPE,
                ClearTargetData.STREAM_CODEC,
                (ClearTargetData packet, IPayloadContext context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                UpdateCrafterPatternsPacket.PACKET_TYPE,
                UpdateCrafterPatternsPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> UpdateCrafterPatternsPacket.handle(packet, ctx))
        );
        registrar.playToServer(
                DisableCommandPacket.PACKET_TYPE,
                DisableCommandPacket.STREAM_CODEC,
                (DisableCommandPacket packet, IPayloadContext ctx) -> packet.handle(packet, ctx)
        );
        registrar.playToServer(
                CraftingGridSpreadPacket.PACKET_TYPE,
                CraftingGridSpreadPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> CraftingGridSpreadPacket.handle(packet, ctx))
        );

        registrar.playToServer(
                CraftingGridBalancePacket.PACKET_TYPE,
                CraftingGridBalancePacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> CraftingGridBalancePacket.handle(packet, ctx))
        );
        registrar.playToServer(
                RequestOmniDataSync.PACKET_TYPE,
                RequestOmniDataSync.STREAM_CODEC,
                wrapHandler((packet, ctx) -> RequestOmniDataSync.handle(packet, ctx))
        );
        registrar.playToClient(
                OmniClientBlockPacket.PACKET_TYPE,
                OmniClientBlockPacket.STREAM_CODEC,
                wrapHandler(OmniClientBlockPacket::handle)
        );
        registrar.playToClient(
                UpdateCommandData.PACKET_TYPE,
                UpdateCommandData.STREAM_CODEC,
                wrapHandler(UpdateCommandData::handle)
        );
        registrar.playToServer(
                UpdateUpgrades.PACKET_TYPE,
                UpdateUpgrades.STREAM_CODEC,
                (UpdateUpgrades packet, IPayloadContext context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                UpdateFurnace.PACKET_TYPE,
                UpdateFurnace.STREAM_CODEC,
                (UpdateFurnace packet, IPayloadContext context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                UpdateCommand.PACKET_TYPE,
                UpdateCommand.STREAM_CODEC,
                (UpdateCommand packet, IPayloadContext context) -> packet.handle(packet, context)
        );
        registrar.playToServer(
                PickBlockRequest.PACKET_TYPE,
                PickBlockRequest.STREAM_CODEC,
                (PickBlockRequest packet, IPayloadContext context) -> packet.handle(packet, context)
        );
        registrar.playToClient(
                CurioStatsPacket.PACKET_TYPE,
                CurioStatsPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> CurioStatsPacket.handle(packet, ctx))
        );
        registrar.playToClient(
                OmniEffectPacket.PACKET_TYPE,
                OmniEffectPacket.STREAM_CODEC,
                wrapHandler((packet, ctx) -> OmniEffectPacket.handle(packet, ctx))
        );
        registrar.playToClient(
                UpdateTracker.PACKET_TYPE,
                UpdateTracker.STREAM_CODEC,
                wrapHandler((packet, ctx) -> UpdateTracker.handle(packet, ctx))
        );
    }

    /**
     * Uses the same BLOCK_ENTITY_PROVIDERS as registerBlockEntities, so blocks and their block
     * entity type share one factory.
     */
    private void registerBlocks(IEventBus eventBus) {
        registerBlocks(new ForgeRegistryCallback<>(blockRegistry), BLOCK_ENTITY_PROVIDERS);
        blockRegistry.register(eventBus);
    }
    /**
     * Grid block entities are created through ForgePortableCraftingGridBlockEntity::createNormal.
     */
    private static final BlockEntityProviders BLOCK_ENTITY_PROVIDERS = new BlockEntityProviders(ForgePortableCraftingGridBlockEntity::createNormal);
    private record ForgeRegistryCallback<T>(DeferredRegister<T> registry) implements RegistryCallback<T> {
        @Override
        public <R extends T> Supplier<R> register(final ResourceLocation id, final Supplier<R> value) {
            // Only the path of id is used and the namespace comes from the DeferredRegister. An id
            // x:omni_preset registers as brarenia:omni_preset whatever namespace it carried.
            return this.registry.register(id.getPath(), value);
        }
    }
    /**
     * Passes ctx::player as a supplier, so the player is fetched from the context only when the
     * handler asks for it.
     */
    private static <T extends CustomPacketPayload> IPayloadHandler<T> wrapHandler(PacketHandler<T> handler) {
        return (T packet, IPayloadContext ctx) -> handler.handle(packet, ctx::player);
    }
    /**
     * The common c:ores block tag. onBlockBreakWithCurios grants no bonus for blocks outside it.
     */
    private static final TagKey<Block> ORES_TAG =
            TagKey.create(Registries.BLOCK, ResourceLocation.tryBuild("c", "ores"));
    /**
     * Declared last, but instance field initialisers run before the constructor body, so
     * registerBlockEntities and registerDataComponents can already use these registers from the
     * constructor.
     */
    private final DeferredRegister<BlockEntityType<?>> blockEntityTypeRegistry = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "brarenia");
    private final DeferredRegister<DataComponentType<?>> dataComponentTypeRegistry = DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, "brarenia");
    private static final List<Scheduled> TASKS = new ArrayList<>();
}
