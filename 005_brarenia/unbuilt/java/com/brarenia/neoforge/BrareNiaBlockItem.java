/*
 * Drives the Omni Grid as both a placeable block item and a portable grid, keeping one server-side
 * OmniItemProxxy per storage reference UUID in GLOBAL_STORAGES. On each server inventory tick, a
 * stack first gets a reference and has its legacy data migrated. Its proxxy is then fetched or
 * rebuilt from virtual storage by UpdatePlayerTransferCache, and energy, smelting, crafting and
 * tasks run against it. Using the item builds a fresh proxxy, a BrareNia and an energy wrapper,
 * and opens the menu from them. Placing the item copies the reference, energy, model and
 * enchantments onto the grid block entity.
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
import com.refinedmods.refinedstorage.common.support.FilteredContainer;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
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
 * An energy block item that also handles menus opened from an inventory slot reference, and serves
 * as its own upgrade destination through getUpgrade.
 */
public class BrareNiaBlockItem extends AbstractEnergyBlockItem implements SlotReferenceHandlerItem, UpgradeDestination {
    private static final Component HELP = IdentifierUtil.createTranslation("item", "omni_grid.help");
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaBlockItem.class);

    /**
     * Server-side registry of live proxxies keyed by storage reference. The synchronized wrapper
     * makes each single get or put atomic, but pairs such as containsKey followed by get are
     * separate calls. A put with a null reference stores the proxxy under the null key.
     */
    public static final Map<UUID, OmniItemProxxy> GLOBAL_STORAGES = Collections.synchronizedMap(new HashMap<>());
    public static final HashMap<UUID, Long> lastOpened = new HashMap<>();

    /**
     * A player UUID present here makes the next inventory tick drain that player's open foreign
     * container menu into the grid. The entry is removed in that same tick whether or not a menu
     * was open.
     */
    public static final HashMap<UUID, Integer> STOP_CLIENT_SERVER = new HashMap<>();
    public static final HashMap<UUID, OmniBlockTarget[]> CLIENT_BLOCK_TARGETS = new HashMap<>();
    /**
     * createEnergyStorage reads this only on the physical client, and only when GLOBAL_STORAGES
     * has no entry for the reference. There the value is used as the whole capacity multiplier.
     */
    public static final HashMap<UUID, Short> MAX_POWER_CACHE = new HashMap<>(); //Quick access on client side

    public static HashMap<UUID, Boolean> stopClient = new HashMap<>();
    protected final StorageContainerItemHelper helper = RefinedStorageApi.INSTANCE.getStorageContainerItemHelper();
    public static final Map<UUID, CurioStats> CLIENT_CURIOS_STATS = new ConcurrentHashMap<>();
    public static final String KEY = "brarenia-ProxxyID";

    /**
     * Limits stacks to a single item, so each storage reference, energy amount and custom
     * component belongs to exactly one grid.
     */
    public BrareNiaBlockItem(final Block block) {
        super(block, new Properties().stacksTo(1), RefinedStorageApi.INSTANCE.getEnergyItemHelper());
    }

    /**
     * Runs only on the server and only for an AbstractBrareNiaBlockEntity at the placed position.
     * It returns true in that case and false otherwise, including on the client.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack,
                                                 BlockState state) {
        if (level.isClientSide) {
            return false;
        } else {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AbstractBrareNiaBlockEntity<?> grid) {
                com.refinedmods.refinedstorage.common.content.DataComponents rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
                // SaveProxxyInfo is called before the null check below, so it also receives a null
                // reference for a stack that has none.
                UUID ref = stack.get(rsData.getStorageReference());
                ModInitializer.SaveProxxyInfo(ref, level);
                if (ref != null) {
                    grid.setStorageReference(ref);
                    // A cached proxxy with the sponge utility absorbs fluids around the new block
                    // position at the moment of placement.
                    if (GLOBAL_STORAGES.containsKey(ref)) {
                        OmniItemProxxy proxxy = GLOBAL_STORAGES.get(ref);
                        if (proxxy.utilityTypes.contains(UtilityType.SPONGE)) {
                            proxxy.absorbFluidsAround(pos);
                        }
                    }
                }
                if (player != null) {
                    grid.setPlacedBy(player.getUUID());
                }

                // UpdatePlayerTransferCache copies the same component into the proxxy's color, so
                // the placed block and the item share one model value.
                if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA)) {
                    grid.customModel = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA).value();
                }

                // Offers all of the item's stored energy to the block in one receive call. The
                // block may accept less than offered, and nothing is extracted from the item here.
                // If either capability is missing, no energy moves.
                var itemPower = stack.getCapability(Capabilities.EnergyStorage.ITEM);
                var blockPower = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, state, be);
                if (itemPower != null && blockPower != null) {
                    blockPower.receiveEnergy(itemPower.getEnergyStored(), false);
                }
                if (level instanceof ServerLevel serverLevel) {
                    serverLevel.getServer().execute(() -> {
                        // Looks up the block entity again inside the executor task. If the entity
                        // at pos is no longer a grid, the task does nothing.
                        BlockEntity after = level.getBlockEntity(pos);
                        if (after instanceof AbstractBrareNiaBlockEntity<?> grid2) {
                            grid2.fixVirtualData(); // ensures disk + omni
                            grid2.initialize(level); // AFTER fixVirtual
                            grid2.setLevel(level);
                            grid2.diskStateListener.updateIfNecessary();
                            // Sets the block state's activeness from whether the in-world grid is
                            // currently active, after the initialization above has run.
                            grid2.updateActivenessBlockState(grid2.getBlockState(), grid2.getInWorldBrareNia().isGridActive());

                            // Re-bind the cached proxy
                            if (GLOBAL_STORAGES.containsKey(ref)) {
                                // Binds the proxxy registered under the stack's reference, so the
                                // block and the item share the same instance and its runtime
                                // state.
                                grid2.proxxy = GLOBAL_STORAGES.get(ref);

                            }
                            // Enchantments are copied from the stack only inside this task, not in
                            // the synchronous part above.
                            if (stack.has(net.minecraft.core.component.DataComponents.ENCHANTMENTS)){
                                grid2.enchantments =stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
                            }

                            grid2.markDataDirty();

                            LOGGER.debug("[BrareNiaPlacement] Forced virtual hydration + activation for {}", pos);
                        }
                    });
                }

                // Marks the block entity for saving with the reference, owner and model just set.
                // The executor task marks its own data separately through markDataDirty.
                grid.setChanged();
                return true;
            }

            return false;
        }
    }

    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        Player player = context.getPlayer();
        CollisionContext collisioncontext = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        // Placement needs sneaking. A plain right-click opens the grid through use() and refuses
        // to place the block. Without a player, such as from an automated placer, only the spot
        // is checked.
        if ((!this.mustSurvive() || state.canSurvive(context.getLevel(), context.getClickedPos()))
                && context.getLevel().isUnobstructed(state, context.getClickedPos(), collisioncontext)&& (player == null || player.isShiftKeyDown())) {
            return true;
        } else {
           // This branch also runs when a sneaking player aims at a blocked or unsupported spot,
           // so the grid opens then as well, and placement is refused in both cases.
           if (player != null) this.use(player.level(),player, context.getHand());
           return false;
        }

    }

    /**
     * Scans exactly the first 16 commands, so data.commands must hold at least 16 entries. It
     * returns true at the first command whose action code is 10 and that is not disabled. For
     * example, if command 3 has action 10 but is disabled and command 7 has action 10 enabled, the
     * result is true at i = 7.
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

    /**
     * Default stacks start with model value 7, which UpdatePlayerTransferCache later copies into
     * the proxxy's color.
     */
    @Override
    public ItemStack getDefaultInstance() {
        ItemStack stack = super.getDefaultInstance();
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(7));
        return stack;
    }

    @Override
    public UpgradeDestination getUpgrade() {
        return this;
    }

    /**
     * Persists the given disk inventory into the stack's virtual storage through
     * VirtualContainerUtil.
     */
    static void setDiskInventory(final ItemStack stack, final DiskInventory diskInventory, final Level level) {
        VirtualContainerUtil.saveVirtualInventory(diskInventory, stack, level);
    }

    /**
     * Rebuilds the proxxy for a stack from its virtual storage, replaces whatever was registered
     * under the same reference, and returns the new instance. With a null inventory a fresh one is
     * loaded from the stack. A non-null inventory is cast to OmniUtilityInventory without a check,
     * so it must be of that type.
     */
    public static OmniItemProxxy UpdatePlayerTransferCache(ItemStack stack, Level level, @Nullable FilteredContainer inventory) {

        // --- STEP 1: Get or create ID ---
        UUID id = getOrCreate(stack);

        // --- STEP 2: Create listener ---
        DiskInventoryListenerImpl listener = new DiskInventoryListenerImpl(level);

        // --- STEP 3: Prepare inventory ---
        OmniUtilityInventory inv;
        if (inventory != null) {
            inv = (OmniUtilityInventory) inventory;
        } else {
            inv = createDiskInventory(stack, listener, level);
        }
        // Drops the legacy command-data component from the stack. This method reads the command
        // data from virtual storage instead.
        if (stack.has(com.brarenia.neoforge.DataComponents.INSTANCE.CData())) {
            stack.remove(com.brarenia.neoforge.DataComponents.INSTANCE.CData());
        }
        // --- STEP 4: Allocate new proxxy ---
        OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(stack, level);
        // A stack with no saved command data gets empty defaults, which are written back at once
        // so later loads find them.
        if (data == null) {
            data = new OmniCommandData();
            VirtualContainerUtil.saveOmniDataToVirtual(data, stack, level);
        }
        OmniItemProxxy newProxxy = new OmniItemProxxy(
                inv,
                data,
                level,
                id, null, null, createEnergyStorage(stack)
        );

        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA)) {
            newProxxy.color = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA).value();
        }

        // Keeps the vanilla unbreakable component in step with the DURABLE utility. It is added
        // with its tooltip line hidden when the utility is present, and removed otherwise.
        if (newProxxy.utilityTypes.contains(UtilityType.DURABLE)) {
            if (!stack.has(net.minecraft.core.component.DataComponents.UNBREAKABLE)) {
                stack.set(net.minecraft.core.component.DataComponents.UNBREAKABLE, new Unbreakable(false));
            }
        } else {
            stack.remove(net.minecraft.core.component.DataComponents.UNBREAKABLE);
        }

        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            newProxxy.name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        }
        // --- STEP 5: Migrate old proxxy if needed ---
        OmniItemProxxy old = GLOBAL_STORAGES.get(id);
        // An existing proxxy hands its runtime state to the new one through TransferUtils. Only a
        // first build takes fuel and accumulated XP from the saved furnace data.
        if (old != null) {
            TransferUtils.transferProxxyData(old, newProxxy);
        } else {
            // No old proxxy, safe to initialize fuel + XP
            newProxxy.accumulatedXp = data.getFurnaceData().accumulatedXp;
            newProxxy.fuel = data.getFurnaceData().fuel;
        }

        // Curios stats are written only when the curios mod is loaded. A highest tier of zero or
        // less removes any existing curios component instead.
        if (ModList.get().isLoaded("curios")) {
            int type = ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes);
            if (type > 0) {
                stack.set(
                        com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData(),
                        new CurioStats(ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes),
                                data.getNormalCoresInstalled(),
                                data.getStrongCoresInstalled(),
                                data.getTotalUpgradesInstalled()));
                stack.set(
                        com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData(),
                        new CurioStats(ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes),
                                data.getNormalCoresInstalled(),
                                data.getStrongCoresInstalled(),
                                data.getTotalUpgradesInstalled()));

            } else if (stack.has(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData())) {
                stack.remove(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData());
            }
        }

        // --- STEP 7: Register back into memory ---
        newProxxy.setUpdatedData(data);

        // Replaces any earlier proxxy under this reference, so other holders of the old instance
        // no longer see registry updates.
        GLOBAL_STORAGES.put(id, newProxxy);

        VirtualContainerUtil.saveOmniDataToVirtual(data, stack, level);

        return newProxxy;
    }

    /**
     * One-time migration for a stack without a storage reference. It obtains a fresh reference,
     * moves a legacy block-entity inventory and legacy command data into virtual storage, and
     * strips the old components. A stack that already has a reference returns at the check below,
     * so calling this every tick costs one component lookup.
     */
    public static void virtualStorageRegistry(ItemStack stack, Level level, Entity entity) {
        if (level.isClientSide) {
            return;
        }

        com.refinedmods.refinedstorage.common.content.DataComponents rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
        com.brarenia.neoforge.DataComponents omniData = com.brarenia.neoforge.DataComponents.INSTANCE;

        // Already initialized
        if (stack.has(rsData.getStorageReference())) {
            return;
        }

        // -------------------------------------------------------------------
        // 1. Create a temporary disk to obtain a virtual storage reference
        // -------------------------------------------------------------------
        ItemStack virtualDisk = new ItemStack(
                com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K)
        );
        // The disk stack itself is thrown away afterwards; only the reference it was given is kept
        // and later looked up in the level's storage repository.
        virtualDisk.inventoryTick(level, entity, 0, false); // Forces creation of the backing storage

        // Extract the UUID from the virtual disk
        UUID newRef = virtualDisk.get(rsData.getStorageReference());
        // Returns before the reference is set on the stack, so the next tick tries again with a
        // new disk.
        if (newRef == null) {
            System.err.println("[BrareNiaMigration] Failed to initialize virtual storage reference!");
            return;
        }

        // Save reference back into the grid
        stack.set(rsData.getStorageReference(), newRef);

        // -------------------------------------------------------------------
        // 2. Look up the virtual item storage
        // -------------------------------------------------------------------
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> optStorage = repo.get(newRef);
        // The reference is already on the stack at this point, so a missing repository entry is
        // not retried on later ticks.
        if (optStorage.isEmpty()) {
            System.err.println("[BrareNiaMigration] Could not find virtual storage repository for " + newRef);
            return;
        }
        SerializableStorage storage = optStorage.get();

        // -------------------------------------------------------------------
        // 3. Pull legacy block entity inventory (Disk inventory)
        // -------------------------------------------------------------------
        CustomData beData = stack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (beData != null) {
            CompoundTag tag = beData.copyTag();
            if (tag.contains("inv")) {
                CompoundTag invTag = tag.getCompound("inv");
                // The legacy inventory under the key inv is read into an 80-slot container, the
                // same size createDiskInventory uses for the virtual inventory.
                SimpleContainer inv = new SimpleContainer(80); // legacy size
                ContainerUtil.read(invTag, inv, level.registryAccess());

                // Move items into virtual storage
                VirtualContainerUtil.saveVirtualInventory(inv, stack, level);
                // Marks the repository changed so the migrated items are saved with the level.
                repo.markAsChanged();
                // Delete BE inventory
                tag.remove("inv");
                // Writes the block-entity data back without inv, so the items are not migrated a
                // second time.
                stack.set(
                        net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA,
                        CustomData.of(tag)
                );

                System.out.println("[BrareNiaMigration] Migrated items from legacy 'inv' to virtual storage for "
                        + stack.getDisplayName().getString());
            }
        }

        // -------------------------------------------------------------------
        // 4. Migrate OmniCommandData to virtual storage
        // -------------------------------------------------------------------
        if (stack.has(omniData.CData())) {
            // The legacy component is removed after this block whatever the save result or a null
            // value. A failed save is therefore logged once and not attempted again, and any lore
            // is cleared along with it.
            OmniCommandData commandData = stack.get(omniData.CData());
            if (commandData != null) {
                // Save OmniCommandData to virtual storage
                boolean success = VirtualContainerUtil.saveOmniDataToVirtual(commandData, newRef, level);
                if (success) {
                    System.out.println("[BrareNiaMigration] Migrated OmniCommandData to virtual storage for "
                            + stack.getDisplayName().getString());
                } else {
                    System.err.println("[BrareNiaMigration] Failed to migrate OmniCommandData for "
                            + stack.getDisplayName().getString());
                }

            }
            stack.remove(omniData.CData());
            if (stack.has(net.minecraft.core.component.DataComponents.LORE)) {
                stack.remove(net.minecraft.core.component.DataComponents.LORE);
            }
        }

        System.out.println("[BrareNiaMigration] Migration complete for " + stack.getDisplayName().getString());
    }

    /**
     * Logs every live thread at error level, with one header line giving its name, its state and
     * whether it is a daemon or user thread, followed by one line per stack frame.
     */
    public static void dumpThreads() {
        Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
            Thread t = e.getKey();
            LOGGER.error("=== THREAD {} | {} | {} ===",
                    t.getName(),
                    t.getState(),
                    t.isDaemon() ? "daemon" : "user");

            for (StackTraceElement el : e.getValue()) {
                LOGGER.error("  at {}", el);
            }
        }
    }

    /**
     * Server-side per-tick driver while the stack is in a player's inventory. The order matters.
     * Migration gives the stack a reference before getOrCreateProxy looks it up. A dirty proxxy is
     * rebuilt before any work reads it. The energy check gates processing, menu sync and the final
     * re-registration.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        if (!(entity instanceof ServerPlayer player) || level.isClientSide) {
            return;
        }

        virtualStorageRegistry(stack, level, entity);

        OmniItemProxxy proxxy = getOrCreateProxy(stack, level);
        if (proxxy == null) {
            UpdatePlayerTransferCache(stack, level, null);
            return;
        }

        // ----- Track the player's position as task center -----
        proxxy.taskCenterPosition = player.blockPosition();

        // ----- UI dirty refresh -----
        if (proxxy.isDirty()) {
            FurnaceData data = proxxy.getCachedData().furnaceData;
            proxxy.getCachedData().furnaceData = data;
            // Replaces the local proxxy with a freshly built one, which the rest of this tick
            // works on and the final put registers. The dirty flag is then cleared on that new
            // instance.
            proxxy = UpdatePlayerTransferCache(stack, level, null);
            proxxy.setDirty(false);
            // Bumps the player inventory's change counter after the stack's components were
            // rewritten by the rebuild.
            player.getInventory().setChanged();
        }

        // ----- Auto-heal logic -----
        if (proxxy.utilityTypes.contains(UtilityType.CURIOS_5) || proxxy.utilityTypes.contains(UtilityType.CREATIVE)) {
            // healCD counts ticks. On every 100th tick the player heals by the HEALTH_REGEN
            // attribute value divided by 12; a value of 6, for example, heals 0.5 health. The
            // counter resets even when the attribute is missing.
            proxxy.healCD++;
            if (proxxy.healCD >= 100) {
                if (player.getAttribute(ModInitializer.HEALTH_REGEN) != null) {
                    player.heal((float) player.getAttribute(ModInitializer.HEALTH_REGEN).getValue() / 12);
                }
                proxxy.healCD = 0;
            }
        }

        // ----- Energy safety -----
        IEnergyStorage energyStorage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // A stack without an energy capability counts as zero stored and zero max. That leads to
        // the early return below, since stored is then 0.
        int stored = energyStorage != null ? energyStorage.getEnergyStored() : 0;
        int max = energyStorage != null ? energyStorage.getMaxEnergyStored() : 0;

        // If energy is critically low and rtInstalled, safely drain some from the grid storage
        boolean energyLow = max > 0 && stored < (max * 0.10);
        // Below 10% charge, and only with the refined types integration present, energy is pulled
        // from grid storage to refill up to half capacity. For example, max 10000 and stored 800
        // make energyLow true, and the deficit is 5000 - 800 = 4200.
        if (energyLow && RefinedTypesUtil.rtInstalled()) {
            long deficit = (max / 2) - stored; // try to refill halfway
            if (deficit > 0) {
                long extracted = RefinedTypesUtil.safeEnergyExtract(
                        proxxy.getOrCreateStorage(),
                        deficit,
                        Action.EXECUTE
                );

                if (extracted > 0) {
                    energyStorage.receiveEnergy((int) extracted, false);
                    // The open grid view is told about the removal as a negative energy delta.
                    // stored is then read again so the zero check below sees the refill.
                    proxxy.updateGridIfOpen(EnergyResource.createEnergyResource(), -extracted);
                    stored = energyStorage.getEnergyStored(); // refresh value
                }
            }
        }

        // With no charge, the task timer resets. Everything after this point, including menu sync,
        // the creative refill and re-registration, is skipped for this tick.
        if (stored <= 0) {
            proxxy.taskTimer = 0;
            return;
        }

        // ----- Server-side overclock flame effect -----
        if (!level.isClientSide && proxxy.overclock > 0 && proxxy.player != null && player != null) {
            // Particles need an overclock level and a bound player. The OVERCLOCKER utility
            // switches them to the blue soul flame.
            spawnOverclockParticles(
                    player,
                    proxxy.utilityTypes.contains(UtilityType.OVERCLOCKER)
            );
        }

        // diminishStress receives a newly built energy storage for the stack. When it reports
        // true, menu sync, the creative refill and re-registration are skipped along with the rest
        // of the tick.
        boolean shouldReduceStress = proxxy.diminishStress(createEnergyStorage(stack));
        if (shouldReduceStress) {
            return; // Skip further processing this tick
        }

        // attemptProcess gates only the task, smelting and crafting work below. Menu sync and the
        // creative refill further down run whether it passes or not.
        if (proxxy.attemptProcess()) {
            // The grid counts as held when it is selected in the hotbar, sits in inventory slot 40
            // (the offhand), or is reported as equipped by TransferUtils.
            boolean isHeld = isSelected || slot == 40 || TransferUtils.isThisStackEquipped(player, stack);
            proxxy.equipped = isHeld;

            // ----- Initialize player reference -----
            if (proxxy.player == null) {
                // The first processing tick binds the owner and sends the block targets to that
                // client. handleFire runs only on later ticks, not on the binding tick.
                proxxy.player = player.getUUID();
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player,
                        new OmniClientBlockPacket(proxxy.uuid, proxxy.getCachedData().blockTargets));
            } else {
                proxxy.handleFire(player);
            }

            // ----- Furnace auto-smelting -----
            boolean smeltingChange = false;
            if (proxxy.getCachedData().isCoreInstalled(CoreTypes.FURNACE)) {
                smeltingChange = proxxy.attemptSmelt(level, player);
            }

            // ----- Autocrafting core logic -----
            boolean craftingChange = false;
            // Without the autocrafting core, any queued crafting tasks are cleared on the next
            // processing tick.
            if (proxxy.getCachedData().isCoreInstalled(CoreTypes.AUTOCRAFTING)) {
                craftingChange = proxxy.getTaskManager().tickCrafting(level, player);
            } else if (!proxxy.getTaskManager().getTasks().isEmpty()) {
                proxxy.getTaskManager().clearAll();
            }

            // ----- Task execution logic -----
            boolean taskChange = false;
            // The single-pass loop lets each guard leave with break. LIMITER runs tasks only while
            // the grid is held, and LIMITER_INVERTED only while it is not held.
            for (int i = 0; i < 1; i++) {
                // Handle limiters
                if (proxxy.utilityTypes.contains(UtilityType.LIMITER) && !isHeld) break;
                if (proxxy.utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) break;

                List<BrareNiaTask> tasks = proxxy.getCachedTasks();
                if (tasks == null || tasks.isEmpty()) break;

                proxxy.doTasks(isHeld, player);
            }

            // ----- UI refresh -----
            if (taskChange || craftingChange || smeltingChange || proxxy.dirtyUI) {
                // resetUI runs when smelting or crafting reported a change, or when dirtyUI was
                // set, for example by use().
                proxxy.resetUI(player);
            }

            // ----- Update tracked data -----
            if (player instanceof ServerPlayer sp) {
                // Tracked resources are only sent while the player has no menu open besides their
                // own inventory and is holding the grid.
                if (sp.containerMenu == sp.inventoryMenu && isHeld) {
                    proxxy.updateTracked(sp, getOrCreate(stack));
                }
            }
        }

        // ----- Client-server hybrid menu sync -----
        if (STOP_CLIENT_SERVER.containsKey(player.getUUID())) {
            // Only a foreign menu is drained; the player's own inventory and grid menus are left
            // alone. Each open task pulls from the menu into grid storage, the moved count is
            // added to stress, the menu is closed and a status line is shown. Tasks moving 12 and
            // 5 items, for example, raise stress by 17 and report 17 deposited items.
            if (player.containerMenu != player.inventoryMenu && !(player.containerMenu instanceof AbstractBrareNiaContainerMenu)) {

                int activity = 0;
                OmniRootStorage storage = proxxy.getOrCreateStorage();
                for (BrareNiaTask task : proxxy.cachedTasks) {
                    if (task.open) {
                        activity += TransferUtils.takeFromContainerMenu(task, storage, player);
                    }
                }
                proxxy.stress += activity;

                player.closeContainer();
                if (activity > 0) {
                    player.displayClientMessage(
                            Component.literal("Deposited " + activity + " items into Omni Grid storage")
                                    .withStyle(ChatFormatting.AQUA), true);
                } else {
                    player.displayClientMessage(
                            Component.literal("No items deposited")
                                    .withStyle(ChatFormatting.DARK_RED), true);
                }

                // Sends a visual effect at the looked-at block, searched one block beyond the
                // player's interaction range. The effect carries the proxxy color cast to a byte
                // and whether anything was deposited.
                BlockHitResult result = ModInitializer.getLookedAtBlock(player, player.blockInteractionRange() + 1);
                if (result.getBlockPos() != null) {
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player,
                            new OmniEffectPacket(result.getBlockPos().asLong(), (byte) proxxy.color, activity > 0));
                }
            }
            // Removed whether or not a menu was drained, so each request is handled on a single
            // tick.
            STOP_CLIENT_SERVER.remove(player.getUUID());
        }

        // ----- Creative fuel/energy override -----
        if (energyStorage != null) {
            // The creative utility clears stress, fixes fuel at 25000 on both the proxxy and its
            // furnace data, and fills energy to capacity on every tick that reaches here.
            if (proxxy.utilityTypes.contains(UtilityType.CREATIVE)) {
                proxxy.stress = 0;
                proxxy.fuel = 25000;
                proxxy.getCachedData().furnaceData.fuel = 25000;
                if (energyStorage.getEnergyStored() < energyStorage.getMaxEnergyStored()) {
                    energyStorage.receiveEnergy(
                            energyStorage.getMaxEnergyStored() - energyStorage.getEnergyStored(), false);
                }
            }
            // Clamps stored energy to capacity. For example, 12000 stored against a max of 8000
            // extracts 4000.
            if (energyStorage.getEnergyStored() > energyStorage.getMaxEnergyStored()) {
                int overflow = energyStorage.getEnergyStored() - energyStorage.getMaxEnergyStored();
                energyStorage.extractEnergy(overflow, false);
            }
        }
        // Re-registers under the stack's current reference. This uses the local proxxy, which is
        // the one rebuilt earlier in this tick when it was dirty.
        GLOBAL_STORAGES.put(
                getOrCreate(stack),
                proxxy
        );
    }


    /**
     * Returning false keeps the held grid from replaying the equip animation whenever its
     * components are rewritten during ticking.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return false;
    }

    /**
     * On the server, a block entity that exposes an item-handler capability makes this return
     * false without delegating to the superclass. Other blocks get the inherited behaviour.
     */
    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be);
                if (handler != null) {
                    return false; // absolutely no attacking container blocks
                }
            }
        }
        return super.mineBlock(stack, level, state, pos, entity);
    }

    /**
     * On the server, attacks on blocks exposing an item-handler capability are refused, which in
     * vanilla also stops the block from being broken. The check uses the player's level, not the
     * world argument.
     */
    @Override
    public boolean canAttackBlock(BlockState state, Level world, BlockPos pos, Player player) {
        Level level = player.level();
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be);
                if (handler != null) {
                    return false; // hard stop, no attack, no break
                }
            }
        }
        return super.canAttackBlock(state, world, pos, player);
    }
    /**
     * Only reads the storage reference component. A stack without one yields null, which callers
     * pass on into registry lookups.
     */
    public static UUID getOrCreate(ItemStack stack) {
        // Return existing reference if it exists
        return stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
    }

    /**
     * Returns the registered proxxy for the stack's reference, or builds one.
     * UpdatePlayerTransferCache already registers what it builds, so the put below writes that
     * same entry again.
     */
    public static OmniItemProxxy getOrCreateProxy(ItemStack stack, Level level) {
        UUID id = getOrCreate(stack);
        OmniItemProxxy proxy = GLOBAL_STORAGES.get(id);

        if (proxy == null) {
            proxy = UpdatePlayerTransferCache(stack, level, null); // creates proxy safely
            GLOBAL_STORAGES.put(id, proxy);
        }

        return proxy;
    }


//--------------ENERGY

    public static EnergyStorage createEnergyStorage(ItemStack stack) {

        // Capacity is the configured base times a multiplier. On the server the multiplier is 1
        // plus the live proxxy's energy value. On a physical client with no registered proxxy, the
        // cached value is used as is, without the added 1. For example, base 1000 and energy 3
        // give 4000.
        int powerMultiplier = 1;
        if (GLOBAL_STORAGES.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))) {
            powerMultiplier = powerMultiplier + (GLOBAL_STORAGES.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())).energy);
        } else if (MAX_POWER_CACHE.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) && FMLEnvironment.dist.isClient()) {
            powerMultiplier = MAX_POWER_CACHE.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        }
        final var energyStorage = new UpgradeableEnergyStorage(Platform.getConfig().getBrareNia().getEnergyCapacity()*powerMultiplier, stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        // Hands the storage to the Refined Storage API, which binds it to this stack and the
        // BrareNia block entity type.
        return RefinedStorageApi.INSTANCE.asBlockItemEnergyStorage(energyStorage, stack, BlockEntities.INSTANCE.getBrareNia());
    }

    //------------------ USE -------------------------------------


    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // The menu opens only for a server player with a running server and a slot that resolves.
        // Both sides return consume, so the click is not passed on.
        if (player instanceof ServerPlayer serverPlayer && level.getServer() != null) {
            final SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);
            slotReference.resolve(player).ifPresent(s -> use(serverPlayer, s, slotReference));
        }
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Measures the stack's full saved NBT by writing it uncompressed into memory and counting the
     * bytes. It returns 0 if the saved tag is null and -1 when saving or writing throws.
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
            return -1; // indicate failure
        }
    }

    /**
     * Builds a fresh proxxy around a newly loaded disk inventory, refreshes its data and XP,
     * creates a BrareNia and opens the menu. The listener and the energy wrapper ignore changes
     * until their brareNia field is set, so those assignments come before updateStorage.
     */
    public void use(final ServerPlayer player, final ItemStack stack, final SlotReference slotReference) {
        final BrareNiaEnergyStorage energyStorage = createEnergyStorageInternal(stack);
        final Level level = player.serverLevel();
        DiskInventoryListenerImpl listener = new DiskInventoryListenerImpl(level);
        OmniItemProxxy proxxy = UpdatePlayerTransferCache(stack, level, createDiskInventory(stack, listener, level));
        OmniUtilityInventory diskInventory = proxxy.getInventory();
        diskInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
        // Loads the command data separately from the proxxy's copy. It then shares the proxxy's
        // furnace data object with it and overwrites that object's fuel with the proxxy's live
        // fuel.
        OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(stack, level);
        data.furnaceData = proxxy.getCachedData().furnaceData;
        data.furnaceData.fuel = proxxy.fuel;
        proxxy.dirtyUI = true;
        proxxy.distributeXP(player);
        // Copies the installed cores from the command data into the disk inventory before the menu
        // reads it.
        VirtualContainerUtil.writeCoresFromOmniData(diskInventory, data);

        UUID id = getOrCreate(stack);

        BrareNia brareNia = new BrareNia(energyStorage,()->{},id,level);
        listener.brareNia =brareNia;
        energyStorage.brareNia = brareNia;


        brareNia.updateStorage();
        brareNia.initRecipie(player::level);

        // The menu title is the stack's custom name, falling back to the Omni Grid content name.
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.getMenuOpener().openMenu(
                player,
                new BrareNiaItemExtendedMenuProvider(
                        Objects.requireNonNullElse(stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME), ContentNames.omni_grid),
                        brareNia,
                        energyStorage,
                        diskInventory,
                        slotReference,
                        data
                )
        );
    }

    private BrareNiaEnergyStorage createEnergyStorageInternal(ItemStack stack) {
        return new BrareNiaEnergyStorage(
                createEnergyStorage(stack)
        );
    }

    /**
     * Creates an 80-slot inventory wired to the listener and fills it from the stack's virtual
     * storage.
     */
    public static OmniUtilityInventory createDiskInventory(ItemStack stack, DiskInventoryListenerImpl listener, Level level) {
        OmniUtilityInventory inv = new OmniUtilityInventory(listener, 80);
        VirtualContainerUtil.getVirtualInventory(inv, stack, level);
        return inv;
    }


    /**
     * Shows tracked resources when the client tracker for this reference holds at least one
     * non-null key. Otherwise, including for a stack without a reference, it falls back to fixed
     * help text.
     */
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // Retrieve the storage reference UUID
        UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (ref != null && UpdateTracker.CLIENT_TRACKERS.containsKey(ref)) {
            ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(ref);
            PlatformResourceKey[] res = tracker.resources();

            // Check if there is at least one item to display
            boolean anyTracked = false;
            for (PlatformResourceKey key : res) {
                if (key != null) {
                    anyTracked = true;
                    break;
                }
            }

            if (anyTracked) {
                return Optional.of(new ResourceTrackerTooltipComponent(tracker.resources(), tracker.counts()));
            }
        }

        // Fallback to a simple text tooltip
        return Optional.of(
                new HelpTooltipComponent(
                        Component.literal(
                                "An upgraded version of the Portable Grid with a built-in crafting grid and can gain further functions with Omni Cores."
                        )
                )
        );
    }



    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
    }
    /**
     * Reacts to disk slot changes. It refreshes storage, saves the inventory under the storage id,
     * marks the proxxy dirty so the next inventory tick rebuilds it, and reports activeness
     * changes.
     */
    public static class DiskInventoryListenerImpl implements DiskInventory.DiskListener {

        private final Level level;
        /**
         * Set by use() after construction. While it is null, disk changes are ignored.
         */
        @Nullable
        private BrareNia brareNia;

        public DiskInventoryListenerImpl(Level level){
            this.level = level;
        }

        @Override
        public void onDiskChanged(DiskInventory inventory, int slot) {
            boolean stillLoading = (brareNia == null);
            if (stillLoading) {
                return;
            }

            // Activeness is sampled before and after the storage refresh, so activeChanged fires
            // only on an actual change.
            boolean wasActive = brareNia.isGridActive();
            brareNia.updateStorage();

            // A null storage after the refresh skips saving and leaves the proxxy's dirty flag
            // untouched.
            if (brareNia.storage != null) {
                ModInitializer.SaveProxxyInventory(brareNia.storage.id, level, inventory);
                brareNia.storage.getProxxy().setDirty(true);
            }
            boolean isActive = brareNia.isGridActive();
            if (wasActive != isActive) {
                brareNia.activeChanged(isActive);
            }
        }
    }

    public Component getName() {
        return Component.literal("Omni Grid");
    }

    /**
     * Prefers the stack's custom name over the inherited default name.
     */
    @Override
    public Component getName(ItemStack stack) {
        Component name = super.getName(stack);
        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        }
        return name;
    }

    @Override
    public ItemStack getStackRepresentation() {
        return new ItemStack(Items.INSTANCE.getBrareNia());
    }

    /**
     * Proxies an energy storage. On executed extractions, once linked to a BrareNia, it notifies
     * the grid when the extraction flips it between active and inactive. Simulated extractions and
     * an unlinked wrapper pass straight through.
     */
    private static class BrareNiaEnergyStorage extends AbstractProxyEnergyStorage {
        @Nullable
        private BrareNia brareNia;

        private BrareNiaEnergyStorage(EnergyStorage energyStorage) {
            super(energyStorage);
        }

        @Override
        public long extract(long amount, Action action) {
            if (action == Action.EXECUTE && brareNia != null) {
                boolean wasActive = brareNia.isGridActive();
                long extracted = super.extract(amount, action);
                boolean isActive = brareNia.isGridActive();
                if (wasActive != isActive) {
                    brareNia.activeChanged(isActive);
                }
                return extracted;
            }
            return super.extract(amount, action);
        }
    }
    /**
     * Emits on roughly one call in ten, and only while a grid is in either hand. The flame sits at
     * three-quarter body height, pushed 0.35 sideways toward the holding hand and 0.40 forward
     * along the look direction.
     */
    private void spawnOverclockParticles(ServerPlayer player, boolean blue) {

        ServerLevel server = player.serverLevel();

        // rare flame emission
        if (server.random.nextFloat() >= 0.10f) return;

        boolean main = player.getMainHandItem().getItem() instanceof BrareNiaBlockItem;
        boolean off = player.getOffhandItem().getItem() instanceof BrareNiaBlockItem;
        if (!main && !off) return;

        // base shoulder height
        Vec3 base = player.position().add(0, player.getBbHeight() * 0.75, 0);

        Vec3 look = player.getLookAngle().normalize();
        // Turns the horizontal look direction by 90 degrees to get a sideways axis. When the
        // player looks straight up or down, the near-zero vector normalizes to zero and no
        // sideways offset is applied.
        Vec3 side = new Vec3(look.z, 0, -look.x).normalize();
        // A grid in the offhand uses the positive side, and it wins when both hands hold one; a
        // main-hand grid alone uses the negative side.
        Vec3 sideOffset = side.scale(off ? 0.35 : -0.35);

        // forward arm extension so flames aren't under hand/face
        Vec3 forward = look.scale(0.40);

        Vec3 pos = base.add(sideOffset).add(forward);

        SimpleParticleType particle =
                blue ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;

        // Sends two particles to nearby players, with a horizontal spread of 0.04, a vertical
        // spread of 0.01 and a speed of 0.01.
        server.sendParticles(
                particle,
                pos.x, pos.y, pos.z,
                2,
                0.04, 0.01, 0.04,
                0.01
        );
    }
}
