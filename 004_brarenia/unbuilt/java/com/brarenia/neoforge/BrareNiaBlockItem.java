/*
 * Item form of the Omni Grid block. The stack carries a storage-reference UUID, and that UUID keys
 * a shared registry of OmniItemProxxy runtime objects plus several static maps, through which
 * placement, inventory ticking, energy capacity and tooltips exchange state. Each server inventory
 * tick first migrates older stack data into virtual storage, then fetches or rebuilds the proxy,
 * runs its smelting, crafting and task logic, and settles energy drain from storage disks before
 * the item battery. Using the item, or trying to place it without sneaking, opens a grid menu
 * built from the virtual inventory and command data. Sneak-placing hands the reference, energy and
 * proxy over to the new block entity.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.ResourceTrackerTooltipComponent;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.brarenia.customRender.OmniClientBlockPacket;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.impl.energy.AbstractProxyEnergyStorage;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItemHelper;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.api.support.energy.AbstractEnergyBlockItem;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.energy.CreativeEnergyStorage;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stacks to one, carries energy through the Refined Storage energy item helper, and acts as its
 * own upgrade destination. Most shared state lives outside the instance, in the static maps below
 * keyed by UUID.
 */
public class BrareNiaBlockItem extends AbstractEnergyBlockItem implements SlotReferenceHandlerItem, UpgradeDestination {
    private static final Component HELP = IdentifierUtil.createTranslation("item", "omni_grid.help");
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaBlockItem.class);

    private final PortableCraftingGridType type;
    /**
     * Registry of live proxies keyed by the stack's storage reference. UpdatePlayerTransferCache,
     * getOrCreateProxy and the end of inventoryTick write it, and placement and energy sizing read
     * it, so a proxy outlives any single ItemStack copy that holds the same reference.
     */
    public static final Map<UUID, OmniItemProxxy> GLOBAL_STORAGES = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by player UUID, and only the presence of a key matters here. inventoryTick acts on a
     * present key once, pulling items out of a foreign open container, and then removes it.
     */
    public static final HashMap<UUID, Integer> STOP_CLIENT_SERVER = new HashMap<>();
    public static final HashMap<UUID, OmniBlockTarget[]> CLIENT_BLOCK_TARGETS = new HashMap<>();
    /**
     * Fallback for the energy multiplier. createEnergyStorage reads it only on the client
     * distribution and only when no proxy is registered for the reference, and then uses the
     * stored value as the whole multiplier.
     */
    public static final HashMap<UUID, Short> MAX_POWER_CACHE = new HashMap<>();
    public static boolean stopClient = false;
    protected final StorageContainerItemHelper helper;
    public static final Map<UUID, CurioStats> CLIENT_CURIOS_STATS = new ConcurrentHashMap<>();
    public static final String KEY = "brarenia-ProxxyID";

    /**
     * Both Refined Storage helpers come from the global API instance, so this constructor needs
     * that API to be ready.
     */
    public BrareNiaBlockItem(final Block block, final PortableCraftingGridType type) {
        super(block, new Item.Properties().stacksTo(1), RefinedStorageApi.INSTANCE.getEnergyItemHelper());
        this.type = type;
        this.helper = RefinedStorageApi.INSTANCE.getStorageContainerItemHelper();
    }

    /**
     * Server-side hook run when the block is placed from this stack. It copies the storage
     * reference onto the block entity and lets a sponge-equipped proxy soak up fluids around the
     * position. It records the placer, moves the item's stored energy into the block minus the
     * proxy's pending drain, and queues a server task that finishes initialising the block entity.
     * Returning true reports that the block entity changed; the client, or any other block entity
     * type, gets false.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(
        final BlockPos pos, final Level level, @Nullable final Player player, final ItemStack stack, final BlockState state
    ) {
        if (level.isClientSide) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AbstractBrareNiaBlockEntity<?> grid) {
            // Pending energy cost carried over from the item's proxy. It stays 0 when the stack
            // has no reference or no proxy is registered for it.
            int drain = 0;
            UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
            if (ref != null) {
                grid.setStorageReference(ref);
                if (GLOBAL_STORAGES.containsKey(ref)) {
                    OmniItemProxxy proxxy = GLOBAL_STORAGES.get(ref);
                    drain += proxxy.drain;
                    if (proxxy.utilityTypes.contains(UtilityType.SPONGE)){
                        var cfg = Platform.getConfig().getBrareNia();
                        // Example: range 4 and 3 stacks, with spongeMaxAbsorb 32 and
                        // spongeExtraPerStack 16, give a radius of 2 + 4 * 0.5 = 4.0 blocks and a
                        // cap of 32 + 3 * 16 = 80 blocks.
                        double radius = 2.0D + proxxy.getRange() * 0.5D;
                        long maxBlocks = cfg.spongeMaxAbsorb() + proxxy.getStacks() * cfg.spongeExtraPerStack();
                        proxxy.absorbFluidsAround(pos, radius, maxBlocks , level);

                    }
                }
            }

            if (player != null) {
                grid.setPlacedBy(player.getUUID());
            }


            // The whole stored amount of the item is offered to the block, then the drain is taken
            // back out, and the block's own receive and extract limits decide what actually moves.
            // Example: 5000 stored and a drain of 120 leave the block with at most 4880 more. If
            // either capability is missing, no energy moves at all.
            IEnergyStorage itemPower = Capabilities.EnergyStorage.ITEM.getCapability(stack, null);
            IEnergyStorage blockPower = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, be, null);
            if (itemPower != null && blockPower != null) {
                blockPower.receiveEnergy(itemPower.getEnergyStored(), false);
                blockPower.extractEnergy(drain, false);
            }

            // we must force hydration (fix virtual data, initialize) on next tick
            if (level instanceof ServerLevel serverLevel) {
                // The block entity is looked up again inside the task rather than reusing be, so
                // the work happens only if a grid block entity is still at pos when the server
                // runs it. It repairs virtual data, initialises against the level, refreshes disk
                // state and the active block state, then attaches the registered proxy and the
                // stack's enchantments before marking data dirty so they are saved.
                serverLevel.getServer().execute(() -> {
                    BlockEntity after = level.getBlockEntity(pos);
                    if (after instanceof AbstractBrareNiaBlockEntity<?> g) {
                        g.fixVirtualData();
                        g.initialize(level);
                        g.setLevel(level);
                        g.diskStateListener.updateIfNecessary();
                        g.updateActivenessBlockState(g.getBlockState(), g.getInWorldBrareNia().isGridActive());
                        if (GLOBAL_STORAGES.containsKey(ref)){
                            OmniItemProxxy proxxy = GLOBAL_STORAGES.get(ref);
                            g.proxxy = proxxy;

                        }
                        if (stack.has(net.minecraft.core.component.DataComponents.ENCHANTMENTS)){
                            g.enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
                        }
                        g.markDataDirty();
                        LOGGER.debug("[BrareNiaPlacement] Forced virtual hydration + activation for {}", pos);
                    }
                });
            }

            grid.setChanged();
            return true;
        }

        return false;
    }

    /**
     * Placement is allowed only for a sneaking player, or with no player, and only when the block
     * can survive and is unobstructed. If a player fails any check, including not sneaking, the
     * item's use runs instead, which opens the grid menu on the server, and placement is refused.
     */
    @Override
    protected boolean canPlace(final BlockPlaceContext context, final BlockState state) {
        Player player = context.getPlayer();
        CollisionContext collisioncontext = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        if ((!this.mustSurvive() || state.canSurvive(context.getLevel(), context.getClickedPos())) &&
            context.getLevel().isUnobstructed(state, context.getClickedPos(), collisioncontext) && (player == null || player.isShiftKeyDown())) {

            return true;
        } else {
            if (player != null) use(player.level(), player, context.getHand());
            return false;
        }
    }

    /**
     * Returns true as soon as one of the first sixteen commands has action 10 and is not disabled.
     * data.commands must hold at least sixteen entries or the loop throws. Example: if only
     * command 5 has action 10 and it is disabled, the result is false.
     */
    public static boolean updateClientList(OmniCommandData data) {
        for (int i = 0; i < 16; i++) {
            OmniCommand cmd = data.commands[i];
            if (cmd.getAction() == 10 && !data.isCommandDisabled(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack getDefaultInstance() {
        final ItemStack stack = super.getDefaultInstance();
        // Every default instance carries model data 7. Stacks built another way keep whatever
        // model data they already have.
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(7));
        return stack;
    }

    /**
     * The item itself serves as its upgrade destination.
     */
    public UpgradeDestination getUpgrade() {
        return this;
    }

    // ==========================================
    // MODERN COMPONENT-BASED INVENTORY & STATE
    // ==========================================


    static void setDiskInventory(ItemStack stack, DiskInventory diskInventory, Level level) {
        // Persists the given disk inventory into the stack's virtual storage, reached through the
        // level.
        VirtualContainerUtil.saveVirtualInventory(diskInventory, stack, level);

    }

    /**
     * Rebuilds the runtime proxy for a stack from its virtual inventory and command data, and
     * registers it under the stack's storage reference, replacing any earlier entry. It also
     * brings the stack's components in line with the installed utilities (the unbreakable flag and
     * curios stats) and writes the command data back, so callers run it whenever the stack's data
     * may have changed.
     */
    public static OmniItemProxxy UpdatePlayerTransferCache(ItemStack stack, Level level) {
        UUID id = BrareNiaBlockItem.getOrCreate(stack);
        DiskInventoryListenerImpl listener = new DiskInventoryListenerImpl(
            stack,
            level
        );
        OmniUtilityInventory inv = createDiskInventory(stack, listener, level);
        // The legacy command-data component is dropped, so from here on only the copy in virtual
        // storage counts. virtualStorageRegistry copies that component into virtual storage before
        // removing it.
        if (stack.has(DataComponents.INSTANCE.CData())) {
            stack.remove(DataComponents.INSTANCE.CData());

        }

        // 1. Load the Virtual Data
        OmniCommandData omniData = VirtualContainerUtil.loadOmniDataFromVirtual(stack, level);


        // 2. If Virtual is empty (null), create a new default one
        if (omniData == null) {
            omniData = new OmniCommandData();

            // Saving the default right away means later loads find it instead of null.
            VirtualContainerUtil.saveOmniDataToVirtual(omniData, stack, level);
        }

        OmniItemProxxy newProxxy = new OmniItemProxxy(inv, omniData, level, id, null, null);

        // The DURABLE utility keeps the stack unbreakable, and Unbreakable(false) hides the
        // tooltip line. Removing the component when the utility is gone lets the stack take damage
        // again.
        if (newProxxy.utilityTypes.contains(UtilityType.DURABLE)) {
            if (!stack.has(net.minecraft.core.component.DataComponents.UNBREAKABLE)) {
                stack.set(net.minecraft.core.component.DataComponents.UNBREAKABLE, new Unbreakable(false));
            }


        } else {
            stack.remove(net.minecraft.core.component.DataComponents.UNBREAKABLE);
        }

        // An existing proxy hands its runtime state to the new one, so a rebuild does not reset
        // progress. Only a first build seeds XP and fuel from the persisted furnace data.
        OmniItemProxxy old = GLOBAL_STORAGES.get(id);
        if (old != null) {
            TransferUtils.transferProxxyData(old, newProxxy);
        } else {
            newProxxy.accumulatedXp = omniData.getFurnaceData().accumulatedXp;
            newProxxy.fuel = omniData.getFurnaceData().fuel;
        }

        // Curios stats are kept only while Curios is loaded and a tier above zero is installed;
        // otherwise a stale stats component is removed. With Curios absent, the component is left
        // untouched.
        if (ModList.get().isLoaded("curios")) {

            int type = ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes);
            if (type > 0) {


                // 2. Update the Item Component (The Stats)
                // Note: We are replacing the record with a new one.
                stack.set(
                    DataComponents.INSTANCE.getCuriosData(),
                    new CurioStats(
                        ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes),
                        omniData.getNormalCoresInstalled(), // normalCoreCount
                        omniData.getStrongCoresInstalled(), // strongCoreCount
                        omniData.getTotalUpgradesInstalled()  // upgradeCount
                    )
                );

                stack.set(
                    DataComponents.INSTANCE.getCuriosData(),
                    new CurioStats(
                        ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes),
                        omniData.getNormalCoresInstalled(), // normalCoreCount
                        omniData.getStrongCoresInstalled(), // strongCoreCount
                        omniData.getTotalUpgradesInstalled()  // upgradeCount
                    )
                );
            }else if (stack.has(DataComponents.INSTANCE.getCuriosData())){
                stack.remove(DataComponents.INSTANCE.getCuriosData());
            }

        }


        // The proxy receives the command data object and then replaces any earlier registry entry
        // for id.
        newProxxy.setUpdatedData(omniData);
        GLOBAL_STORAGES.put(id, newProxxy);

        // Ensure data is saved back to disk
        VirtualContainerUtil.saveOmniDataToVirtual(omniData, stack, level);
        return newProxxy;
    }

    /**
     * Links the stack to a virtual storage and migrates legacy inventory
     * and command data into it.
     */
    public static void virtualStorageRegistry(ItemStack stack, Level level, Entity entity) {
        // Server only. Once a reference exists the early return below fires, so on every later
        // tick this costs just one component check.
        if (level.isClientSide) return;

        var rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
        var omniData = DataComponents.INSTANCE;

        // 1. Check if we already have a virtual storage reference
        if (stack.has(rsData.getStorageReference())) {
            // If it exists, we assume the migration happened previously.
            return;
        }

        // 2. Create the Virtual Storage (The "Disk")
        // A 1k disk is used to obtain a new storage reference
        ItemStack virtualDisk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));

        // We trigger the standard tick to let RS initialize the UUID/Component
        virtualDisk.inventoryTick(level, entity, 0, false);

        // The 1k disk stack stays local and is dropped afterwards; it exists only so that its tick
        // allocates a fresh storage reference, which the grid then takes over.
        UUID newRef = virtualDisk.get(rsData.getStorageReference());
        // Without a generated UUID there is no storage to migrate into.
        if (newRef == null) {
            System.err.println("[BrareNiaMigration] Failed to initialize virtual storage reference!");
            return;
        }

        // 3. Assign the new Reference to our Omni Grid item
        stack.set(rsData.getStorageReference(), newRef);

        // --- MIGRATION START ---

        // 4. Retrieve the repository and the storage
        var repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        // If the repository has no entry for the new reference, the reference stays on the stack
        // but nothing is migrated. Later calls then stop at the reference check, so this path runs
        // at most once per stack.
        Optional<SerializableStorage> optStorage = repo.get(newRef);

        if (optStorage.isEmpty()) {
            System.err.println("[BrareNiaMigration] Could not find virtual storage repository for " + newRef);
            return;
        }

        SerializableStorage storage = optStorage.get();

        // 5. Migrate Items from BlockEntityTag (Legacy "inv")
        CustomData beData = stack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (beData != null) {
            CompoundTag tag = beData.copyTag();
            if (tag.contains("inv")) {

                CompoundTag invTag = tag.getCompound("inv");
                // 80 slots match the size that createDiskInventory uses for the grid inventory.
                SimpleContainer inv = new SimpleContainer(80);
                // Read the legacy data into a temporary inventory and copy it to virtual storage
                ContainerUtil.read(invTag, inv, level.registryAccess());
                VirtualContainerUtil.saveVirtualInventory(inv, stack, level);

                // Mark the repository as changed so it gets saved
                repo.markAsChanged();

                // 6. CLEANUP
                // Remove the legacy inventory so we don't migrate again
                tag.remove("inv");
                stack.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));

                System.out.println("[BrareNiaMigration] Migrated items from legacy 'inv' to virtual storage for " + stack.getDisplayName().getString());
            }
        }

        // 7. Migrate Upgrades and Stored Item (DataComponents)
        if (stack.has(omniData.CData())) {
            // The save here takes the new reference directly rather than the stack. The component
            // is removed below whether or not the save succeeded.
            OmniCommandData commandData = stack.get(omniData.CData());

            if (commandData != null) {
                // Save the data to virtual storage using the new method
                boolean success = VirtualContainerUtil.saveOmniDataToVirtual(commandData, newRef, level);

                if (success) {
                    System.out.println("[BrareNiaMigration] Migrated OmniCommandData to virtual storage for " + stack.getDisplayName().getString());
                } else {
                    System.err.println("[BrareNiaMigration] Failed to migrate OmniCommandData for " + stack.getDisplayName().getString());
                }
            }

            // Remove the component from the ItemStack so we don't migrate again
            stack.remove(omniData.CData());

            // Also remove the legacy lore
            if (stack.has(net.minecraft.core.component.DataComponents.LORE)) {
                stack.remove(net.minecraft.core.component.DataComponents.LORE);
            }
        }

        System.out.println("[BrareNiaMigration] Migration complete for " + stack.getDisplayName().getString());
    }
    /**
     * Server-side per-tick driver for a grid carried by a player. The order matters: migration,
     * then the proxy, an energy top-up, an early exit when the battery is empty, task processing,
     * foreign-container draining, and finally energy drain, with the proxy written back into the
     * registry.
     */
    @Override
    public void inventoryTick (ItemStack stack, Level level, Entity entity,
                                int slot, boolean isSelected){

        // Only a ServerPlayer on the server drives the grid. Other entities holding the stack, and
        // the client, do nothing.
        if (!(entity instanceof ServerPlayer player) || level.isClientSide) {
            return;
        }

// Runs before the proxy lookup, so a freshly migrated stack builds its proxy from the migrated
// virtual data.
virtualStorageRegistry(stack, level, entity);


//Initialize Stack
        OmniItemProxxy proxxy = BrareNiaBlockItem.getOrCreateProxy(stack, level);

// if still null even after getOrCreateProxy, create new
        if (proxxy == null) {
            // A null proxy is rebuilt and the rest of this tick is skipped; processing resumes on
            // the next tick.
            BrareNiaBlockItem.UpdatePlayerTransferCache(stack, level);
            return;
        }

        // Tasks centre on the carrying player's current block position, which is updated every
        // tick.
        proxxy.taskCenterPosition = player.blockPosition();
        // A dirty proxy is replaced by a fresh rebuild, the flag is cleared on the new proxy, and
        // the inventory is marked changed so the updated stack components are noticed.
        if (proxxy.isDirty()) {

            FurnaceData data = proxxy.getCachedData().furnaceData;

            proxxy.getCachedData().furnaceData = data;

            proxxy = BrareNiaBlockItem.UpdatePlayerTransferCache(stack, level);
            proxxy.setDirty(false);
            player.getInventory().setChanged();
        }

        // After every 100 qualifying ticks this heals by the HEALTH_REGEN attribute divided by 12.
        // Example: a value of 6 heals 0.5 health every 100 ticks. The counter lives on the proxy,
        // so a rebuild that transfers proxy data keeps it.
        if (proxxy.utilityTypes.contains(UtilityType.CURIOS_5) || proxxy.utilityTypes.contains(UtilityType.CREATIVE)){
            proxxy.healCD++;
            if (proxxy.healCD >= 100){
                if (player.getAttribute(ModInitializer.HEALTH_REGEN) != null) {
                    player.heal((float) player.getAttribute(ModInitializer.HEALTH_REGEN).getValue() / 12f);
                }
                proxxy.healCD = 0;
            }

        }


        IEnergyStorage energyStorage = Capabilities.EnergyStorage.ITEM.getCapability(stack, null);

        // 1. Capture state BEFORE processing
        int stored = energyStorage != null ? energyStorage.getEnergyStored() : 0;
        int max = energyStorage != null ? energyStorage.getMaxEnergyStored() : 0;
        // Low means below a tenth of capacity, and only when capacity is positive, so a stack
        // without an energy capability never counts as low. Example: max 100000 and stored 8000 is
        // low because 8000 < 10000.
        boolean energyLow = max > 0 && stored < (max * 0.1);

        // 2. EMERGENCY TOP-UP: Pull directly from RS disks to internal slots
        // Only runs if RT is installed (since we use the safe Grid extraction)
        if (energyLow && RefinedTypesUtil.rtInstalled()) {
            // The top-up aims for half capacity: with max 100000 and stored 8000 it asks storage
            // for 42000. energyStorage cannot be null here, because energyLow needs max > 0.
            // Whatever is extracted is also subtracted from an open grid's displayed energy.
            long deficit = (max / 2) - stored;
            if (deficit > 0) {
                long extracted = RefinedTypesUtil.safeEnergyExtract(proxxy.getOrCreateStorage(), deficit, Action.EXECUTE);
                if (extracted > 0) {
                    energyStorage.receiveEnergy((int) extracted, false);
                    proxxy.updateGridIfOpen(EnergyResource.createEnergyResource(), -extracted);

                    // 3. Refresh 'stored' so the logic below sees the new emergency energy
                    stored = energyStorage.getEnergyStored();
                }
            }
        }

        // 4. Final Fallback: If battery is still empty after attempts, stop
        if (stored <= 0) {
            // With nothing stored even after the top-up, the task timer resets and the tick ends
            // early. Tasks, container draining, energy drain and the registry write below are all
            // skipped.
            proxxy.taskTimer = 0;
            return;
        }

        // 5. Visual Effects
        if (!level.isClientSide && proxxy.overclock > 0) {
            // Particles appear only while overclocked and once the proxy has recorded a player.
            // They use soul fire with the OVERCLOCKER utility and normal flame otherwise.
            if (proxxy.player != null && player != null) {
                spawnOverclockParticles(
                    player,
                    proxxy.utilityTypes.contains(UtilityType.OVERCLOCKER)
                );
            }
        }

        // 6. Main Task Execution

        if (proxxy.attemptProcess()){
            // Held means the selected hotbar slot, slot 40, or any equipped position as judged by
            // TransferUtils.
            boolean isHeld = isSelected || slot == 40 || TransferUtils.isThisStackEquipped(player, stack);
            proxxy.equipped = isHeld;
            // The first processing tick records the owner and sends the client its block targets.
            // Later ticks call handleFire instead, so handleFire does not run on the tick that
            // assigns the player.
            if (proxxy.player == null){
                proxxy.player = player.getUUID();
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, new OmniClientBlockPacket(proxxy.uuid, proxxy.getCachedData().blockTargets));

            }else {
                proxxy.handleFire(player);


            }


            boolean smeltingChange = false;
            boolean craftingChange = false;
            boolean taskChange = false;

            if (proxxy.getCachedData().isCoreInstalled(CoreTypes.FURNACE)) {
                smeltingChange = proxxy.attemptSmelt(level, player);
            }

            // Without the autocrafting core, leftover crafting tasks are cleared rather than
            // ticked.
            if (proxxy.getCachedData().isCoreInstalled(CoreTypes.AUTOCRAFTING)) {
                craftingChange = proxxy.getTaskManager().tickCrafting(level, player);
            } else if (!proxxy.getTaskManager().getTasks().isEmpty()) {
                proxxy.getTaskManager().clearAll();
            }
            // One batch runs per tick. LIMITER requires the grid to be held and LIMITER_INVERTED
            // requires it not to be; an empty cached task list also skips the batch. Printer drain
            // produced by the tasks is added to the pending drain.
            int TASK_BATCH = 1;
            // Run one batch of logic tasks per tick
            for (int i = 0; i < TASK_BATCH; i++) {
                // Physical Conditions
                if (proxxy.utilityTypes.contains(UtilityType.LIMITER) && !isHeld) break;
                if (proxxy.utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) break;

                // Use cached list for iteration
                List<BrareNiaTask> tasks = proxxy.getCachedTasks();
                if (tasks == null || tasks.isEmpty()) break;

                proxxy.doTasks(isHeld,player);
                proxxy.drain += proxxy.getOrCreateStorage().consumePrinterDrain();
            }
            // The UI is refreshed when smelting or crafting report a change, or when the proxy has
            // marked its UI dirty.
            if (taskChange || craftingChange || smeltingChange || proxxy.dirtyUI) {

                proxxy.resetUI(player);

            }


            // Tracked-resource updates are sent only while the player has just the inventory
            // screen open and is holding the grid.
            if (player instanceof ServerPlayer sp && sp.containerMenu == sp.inventoryMenu && isHeld) {
                proxxy.updateTracked(sp, getOrCreate(stack));
            }

        }

        // 7. Logic for closing container state
        if (STOP_CLIENT_SERVER.containsKey(player.getUUID())) {
            // With the flag set and some other, non-grid container open, each open task pulls
            // items from that container into grid storage. The returned counts are summed, added
            // to the pending drain and shown as the deposited number, then the container is
            // closed. Example: 12 moved adds 12 to drain. The flag is cleared either way.
            if (player.containerMenu != player.inventoryMenu &&
                !(player.containerMenu instanceof AbstractBrareNiaContainerMenu)) {
                int activity = 0;
                OmniRootStorage storage = proxxy.getOrCreateStorage();
                for (var task : proxxy.cachedTasks) {
                    if (task.open) {
                        activity += TransferUtils.takeFromContainerMenu(task, storage, player);
                    }
                }
                proxxy.drain += activity;
                player.closeContainer();
                if (activity > 0) {
                    player.displayClientMessage(Component.literal("Deposited " + activity + " items into Omni Grid storage").withStyle(ChatFormatting.AQUA), true);
                } else {
                    player.displayClientMessage(Component.literal("No items deposited").withStyle(ChatFormatting.DARK_RED), true);
                }
            }
            STOP_CLIENT_SERVER.remove(player.getUUID());
        }

        // 8. Final Energy Drain
        if (energyStorage != null) {
            // Handle Creative instantly
            if (proxxy.utilityTypes.contains(UtilityType.CREATIVE)){
                // Creative grids pay no drain, get fuel pinned at 25000 in both the proxy and the
                // persisted furnace data, and are topped up to full capacity on every tick.
                proxxy.drain = 0.0f;
                proxxy.fuel = 25000;
                proxxy.getCachedData().furnaceData.fuel = 25000;
                if (energyStorage.getEnergyStored() < energyStorage.getMaxEnergyStored()) {
                    energyStorage.receiveEnergy(energyStorage.getMaxEnergyStored() - energyStorage.getEnergyStored(), false);
                }
            }

            // The float drain is truncated, so a pending 2.7 charges 2. A drain below 1 returns
            // here without being reset, so such fractions keep building up over ticks until they
            // reach 1.
            int amt = (int) proxxy.drain;
            if (amt <= 0) return;

            long remaining = amt;

            // 🔥 Priority 1: Drain from RS Disks
            long fromDisks = RefinedTypesUtil.safeEnergyExtract(proxxy.getOrCreateStorage(), remaining, Action.EXECUTE);
            // Storage disks pay first and the item battery covers the rest. Example: a drain of
            // 300 with 200 available on disks leaves 100 to extract from the battery. Only the
            // disk share is taken off an open grid's display here.
            if (fromDisks > 0) {
                remaining -= fromDisks;
                // Update UI so player knows RS energy is being consumed
                proxxy.updateGridIfOpen(EnergyResource.createEnergyResource(), -fromDisks);
            }

            int fromInternal = 0;

            // 🔋 Priority 2: Drain from Internal Battery
            if (remaining > 0) {
                fromInternal = energyStorage.extractEnergy((int) remaining, false);
                remaining -= fromInternal;
            }

            // 🛡️ Safety: If we somehow got more than 100%, shave it off
            if (energyStorage.getEnergyStored() > energyStorage.getMaxEnergyStored()) {
                // Any stored energy above capacity is extracted back down to the maximum.
                int overflow = energyStorage.getEnergyStored() - energyStorage.getMaxEnergyStored();
                energyStorage.extractEnergy(overflow, false);
            }

            // 📺 Sync UI if open
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                // Update both info trackers so the numbers move correctly
                if (fromInternal > 0) {
                    // The battery share is also extracted from the open menu's own energy storage,
                    // so its numbers match the item; the disk share was already applied above.
                    menu.brareNia.energyStorage.extract(fromInternal, Action.EXECUTE);
                }
                menu.getEnergyInfo().detectChanges();

            }

            // Drain resets once a charge has been attempted, so any part that neither source could
            // cover is not carried over.
            proxxy.drain = 0.0f;
        }
        // Writes the proxy back under the stack's current reference. This runs only when the tick
        // reaches the end, not on any of the early returns above.
        GLOBAL_STORAGES.put(getOrCreate(stack), proxxy);
    }
    /**
     * On the server, mining a block that exposes an item-handler capability reports false instead
     * of the superclass result. Client calls and all other blocks go to the superclass.
     */
    @Override
    public boolean mineBlock(final ItemStack stack, final Level level, final BlockState state, final BlockPos pos, final LivingEntity entity) {
        if (!level.isClientSide) {
            final BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                final IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be, null);
                if (handler != null) {
                    return false;
                }
            }
        }

        return super.mineBlock(stack, level, state, pos, entity);
    }

    /**
     * Returning false keeps the player from breaking a block that exposes an item-handler
     * capability while holding the grid. The check uses the player's own level on the server;
     * elsewhere the superclass decides.
     */
    @Override
    public boolean canAttackBlock(BlockState state, Level world, BlockPos pos, Player player) {
        final Level level = player.level();
        if (!level.isClientSide) {
            final BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                final IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be, null);
                if (handler != null) {
                    return false;
                }
            }
        }
        return super.canAttackBlock(state, world, pos, player);
    }
    /**
     * Only reads the Refined Storage storage-reference component and creates nothing; a stack
     * without one yields null.
     */
    public static UUID getOrCreate(ItemStack stack) {

        return stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());

    }
    /**
     * On a miss the proxy is built through UpdatePlayerTransferCache, which already registers it,
     * so the put below stores the same object again.
     */
    public static OmniItemProxxy getOrCreateProxy(ItemStack stack, Level level) {
        UUID id = getOrCreate(stack);

        OmniItemProxxy proxy = GLOBAL_STORAGES.get(id);

        if (proxy == null) {
            // IMPORTANT: pass the REAL stack + level
            proxy = UpdatePlayerTransferCache(stack, level);
            GLOBAL_STORAGES.put(id, proxy);
        }

        return proxy;
    }
    /**
     * Capacity is the configured grid capacity times a multiplier. With a registered proxy the
     * multiplier is 1 plus its energy value, so energy 3 with a capacity of 100000 gives 400000.
     * Without a proxy, client code uses the cached value as the multiplier itself, and otherwise
     * it stays 1. The result is wrapped as a block-item energy storage bound to the BrareNia block
     * entity type.
     */
    public static EnergyStorage createEnergyStorage(
        final ItemStack stack
    ) {
        int powerMultiplier = 1;
        if (GLOBAL_STORAGES.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))){
            powerMultiplier += GLOBAL_STORAGES.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())).energy;
        }        else if (MAX_POWER_CACHE.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) && FMLEnvironment.dist.isClient()){
            powerMultiplier = MAX_POWER_CACHE.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())).shortValue();
        }

        EnergyStorage energyStorage = new UpgradeableEnergyStorage(
            Platform.getConfig().getBrareNia().getEnergyCapacity() * powerMultiplier,
            stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())
        );

        return RefinedStorageApi.INSTANCE.asBlockItemEnergyStorage(
            energyStorage,
            stack,
            BlockEntities.INSTANCE.getBrareNia()
        );
    }

    /**
     * The menu opens only for a server player on a running server whose hand slot still resolves.
     * The interaction is consumed either way.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);

        // Call only if the player is a Server and server exists
        if (player instanceof ServerPlayer serverPlayer && level.getServer() != null) {
            // Create a SlotReference to track this inventory entry
            final SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);

            // Resolve the slot (validates the item exists)
            slotReference.resolve(player).ifPresent(s -> use(serverPlayer, s, slotReference));
        }

        // Consume the interaction
        return InteractionResultHolder.consume(stack);
    }
    /**
     * Measures the stack's NBT encoding in bytes by writing it to an in-memory buffer. It returns
     * 0 for a null tag, and -1 when serialisation throws, after printing the stack trace.
     */
    public static int getSerializedSize(ItemStack stack, Level level) {
        try {
            CompoundTag tag = (CompoundTag) stack.saveOptional(level.registryAccess());
            if (tag == null) return 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (DataOutputStream dos = new DataOutputStream(baos)) {
                NbtIo.write(tag, dos);
            }
            return baos.size();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Assembles a fresh BrareNia grid for the menu from the stack: energy storage, an 80-slot
     * inventory tied to the storage repository, and command data loaded from virtual storage. The
     * loaded data shares its furnace data object with the proxy so smelting state stays in step.
     * The proxy's UI is marked dirty and its XP handed to the player, and the core items are
     * written into the inventory before the grid is built.
     */
    public void use(ServerPlayer player, ItemStack stack, SlotReference slotReference) {
        LOGGER.debug("Serialized Size: {}", getSerializedSize(stack, player.level()));
        // 1. Energy Storage Setup
        BrareNiaEnergyStorage energyStorage = createEnergyStorageInternal(stack);
        Level level = player.serverLevel();


        // 4. Disk Inventory (Standard 80 slots)
        DiskInventoryListenerImpl listener = new DiskInventoryListenerImpl(stack, level);
        OmniUtilityInventory diskInventory = createDiskInventory(stack, listener, level);
        diskInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
        OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(stack, level);
        OmniItemProxxy proxxy = getOrCreateProxy(stack, level);
        data.furnaceData = proxxy.getCachedData().furnaceData;
        proxxy.dirtyUI = true;
        proxxy.distributeXP(player);

        VirtualContainerUtil.writeCoresFromOmniData(diskInventory, data);
        // 6. BrareNia Instance Creation


        UUID id = getOrCreate(stack);
        BrareNia brareNia = new BrareNia(
            energyStorage,
            diskInventory,
            () -> {},
            data,
            id,
            level
        );
        // These back-references are set only after construction. Until then onDiskChanged returns
        // early, so filling the inventory while loading does not trigger a rebuild.
        listener.brareNia = brareNia;
        energyStorage.brareNia = brareNia;


// 8. Final Grid Initialization
        brareNia.updateStorage();
        // The storage is attached and the recipe set up before the menu opens. A custom stack name
        // takes priority as the menu title; otherwise the grid type picks the creative or the
        // normal name.
        brareNia.initRecipie(player::level);

        // 9. Open the Menu
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.getMenuOpener().openMenu(
            player,
            new BrareNiaItemExtendedMenuProvider(
                Objects.requireNonNullElse(stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME),
                    type == PortableCraftingGridType.CREATIVE
                        ? ContentNames.CREATIVE_omni_grid
                        : ContentNames.omni_grid),
                brareNia,
                energyStorage,
                diskInventory,
                slotReference,
                data
            )
        );
    }

    // Helper for the energy storage setup

    private BrareNiaEnergyStorage createEnergyStorageInternal(ItemStack stack) {
        // Creative grids wrap the shared creative energy storage; all others get a capacity-scaled
        // storage from createEnergyStorage.
        if (type == PortableCraftingGridType.CREATIVE) {
            return new BrareNiaEnergyStorage(CreativeEnergyStorage.INSTANCE);
        }
        return new BrareNiaEnergyStorage(createEnergyStorage(stack));
    }
    /**
     * Always 80 slots, filled from the stack's virtual storage. The listener reacts to changes
     * only once its grid is attached.
     */
    public static OmniUtilityInventory createDiskInventory(final ItemStack stack, final DiskInventoryListenerImpl listener, Level level) {
        final OmniUtilityInventory inv = new OmniUtilityInventory(listener, 80);
        VirtualContainerUtil.getVirtualInventory(inv, stack, level);
        return inv;
    }
    /**
     * Shows the resource tracker tooltip when the client tracker for this reference holds at least
     * one non-null resource. Otherwise, including for a stack without a reference, it falls back
     * to a fixed help text, so the result is never empty.
     */
    @Override
    public Optional<TooltipComponent> getTooltipImage(final ItemStack stack) {
        final UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (ref != null && UpdateTracker.CLIENT_TRACKERS.containsKey(ref)) {
            final ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(ref);

            // Only show ResourceTracker tooltip if something is actually tracked
            PlatformResourceKey[] res = tracker.resources();
            boolean anyTracked = false;

            for (PlatformResourceKey key : res) {
                if (key != null) {
                    anyTracked = true;
                    break;
                }
            }

            if (anyTracked) {
                return Optional.of(new ResourceTrackerTooltipComponent(
                    tracker.resources(),
                    tracker.counts()
                ));
            }
        }

        return Optional.of(new HelpTooltipComponent(
            Component.literal("An upgraded version of the Portable Grid with a built-in crafting grid and Omni Core expansion.")
        ));
    }



    @Override
    public void appendHoverText(final ItemStack stack, TooltipContext context, final List<Component> lines, final TooltipFlag flag) {
        // Let the default logic handle energy bars and extra lines
        super.appendHoverText(stack, context, lines, flag);
    }
    /**
     * Stack-less name with a fixed literal; it is a separate overload from the stack-aware
     * override below.
     */
    public Component getName() {
        return Component.literal("Omni Grid");
    }

    /**
     * A custom name on the stack takes precedence over the default name.
     */
    @Override
    public Component getName(ItemStack stack) {
        // Return the default name if no custom name is found
        Component name = super.getName(stack);

        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            return stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        }
        return name;
    }
    public ItemStack getStackRepresentation() {
        return new ItemStack(Items.INSTANCE.getBrareNia());
    }



    /**
     * A simplified listener that tells the Grid block when the disks change.
     */
    public static class DiskInventoryListenerImpl implements DiskInventory.DiskListener {
        /**
         * Disk changes trigger a proxy rebuild and a storage refresh on the attached grid, which
         * is notified only when its active state flips.
         */
        private final ItemStack portableGridStack;
        private final Level level;
        @Nullable
        private BrareNia brareNia;

        public DiskInventoryListenerImpl(final ItemStack portableGridStack, final Level level) {
            this.portableGridStack = portableGridStack;
            this.level = level;
        }

        @Override
        public void onDiskChanged(final DiskInventory inventory, final int slot) {
            // Changes made while the inventory is being filled, before a grid is attached, are
            // ignored.
            final boolean stillLoading = brareNia == null;
            if (stillLoading) {
                return;
            }
            final boolean wasActive = brareNia.isGridActive();

            // The proxy is rebuilt before the grid refreshes its storage, so both reflect the
            // changed disk.
            UpdatePlayerTransferCache(portableGridStack, level);
            brareNia.updateStorage();

            final boolean isActive = brareNia.isGridActive();
            if (wasActive != isActive) {
                brareNia.activeChanged(isActive);
            }


        }
    }

    /**
     * Roughly one call in ten emits anything, and only while a grid is in either hand. The side
     * vector is the look vector turned a quarter turn horizontally: looking along +z gives (1, 0,
     * 0). It is scaled by -0.35 for the main hand or 0.35 for the off hand, and the point sits 0.4
     * ahead at three quarters of body height. When both hands hold a grid, the off-hand offset is
     * used.
     */
    private void spawnOverclockParticles(ServerPlayer player, boolean isBlue) {
        ServerLevel server = player.serverLevel();
        if (server.random.nextFloat() >= 0.1f) return;

        boolean mainHand = player.getMainHandItem().getItem() instanceof BrareNiaBlockItem;
        boolean offHand = player.getOffhandItem().getItem() instanceof BrareNiaBlockItem;

        if (!mainHand && !offHand) return;

        Vec3 base = player.position().add(0, player.getBbHeight() * 0.75, 0);
        Vec3 look = player.getLookAngle().normalize();

        Vec3 side = new Vec3(look.z, 0, -look.x).normalize();
        double offset = offHand ? 0.35 : -0.35;
        Vec3 sideOffset = side.scale(offset);
        Vec3 front = look.scale(0.4);

        Vec3 pos = base.add(sideOffset).add(front);

        SimpleParticleType particle = isBlue ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;

        // Two particles with a small horizontal spread and low speed.
        server.sendParticles(particle, pos.x, pos.y, pos.z, 2, 0.04, 0.01, 0.04, 0.01);

    }
    /**
     * Energy proxy that reports activeness changes caused by executed extractions. Simulated
     * extractions, and any extraction before a grid is attached, pass straight through to the
     * wrapped storage.
     */
    private static class BrareNiaEnergyStorage extends AbstractProxyEnergyStorage {
        @Nullable
        private BrareNia brareNia;

        private BrareNiaEnergyStorage(final EnergyStorage energyStorage) {
            super(energyStorage);
        }

        @Override
        public long extract(final long amount, final Action action) {
            // We only care if something is being actively removed (EXECUTE)
            // while a grid is attached.
            if (action == Action.EXECUTE && brareNia != null) {
                boolean wasActive = brareNia.isGridActive();
                long extracted = super.extract(amount, action);
                boolean isActive = brareNia.isGridActive();

                // If this call changed the activeness, notify the grid.
                if (wasActive != isActive) {
                    brareNia.activeChanged(isActive);
                }
                return extracted;
            }
            return super.extract(amount, action);
        }
    }
}
