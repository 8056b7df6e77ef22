/*
 * Keeps a portable grid item tied to a virtual storage through a storage reference UUID on the
 * stack, and shares per-reference runtime state through static maps. Placing the item copies the
 * reference, the placer, the model and the energy into the grid block entity, then hands a rebuild
 * step to the server executor. While the item sits in a server player's inventory, each tick
 * migrates legacy data, fetches or rebuilds the proxy in GLOBAL_STORAGES, tops up energy, runs
 * smelting, crafting and tasks, and handles a pending deposit from an open container. Using the
 * item opens a menu around a new BrareNia whose energy wrapper reports changes in grid activeness.
 * UpdatePlayerTransferCache builds a replacement proxy, carries the old proxy's data over, writes
 * the unbreakable and curios components back onto the stack, and registers the result.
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
 * Acts as its own upgrade destination (see getUpgrade) and as a slot reference handler, so the
 * grid can be opened from an inventory slot through the two-argument use path.
 */
public class BrareNiaBlockItem extends AbstractEnergyBlockItem implements SlotReferenceHandlerItem, UpgradeDestination {
    private static final Component HELP = IdentifierUtil.createTranslation("item", "omni_grid.help");
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaBlockItem.class);

    /**
     * Maps a storage reference UUID to its live proxy, and every static helper here reads and
     * replaces entries in it. The synchronized wrapper makes each single call atomic, while a
     * containsKey followed by a get is still two separate calls.
     */
    public static final Map<UUID, OmniStorageProxy> GLOBAL_STORAGES = Collections.synchronizedMap(new HashMap<>());
    /** The craft tasks of storages a grid menu dropped, until the storage is rebuilt. */
    public static final Map<UUID, List<OmniCraftTask>> QUEUED_TASKS = new HashMap<>();
    public static final java.util.HashMap<UUID, Long> lastOpened = new java.util.HashMap<>();
    /**
     * inventoryTick reads only whether a player's UUID is a key. When the key is present, one
     * deposit pass runs and then the key is removed; the stored Integer is not read in this class.
     */
    public static final java.util.HashMap<UUID, Integer> STOP_CLIENT_SERVER = new java.util.HashMap<>();
    public static final java.util.HashMap<UUID, OmniBlockTarget[]> CLIENT_BLOCK_TARGETS = new java.util.HashMap<>();
    /**
     * Used only on the client in createEnergyStorage, as the whole capacity multiplier when no
     * proxy is registered for the reference.
     */
    public static final java.util.HashMap<UUID, Short> MAX_POWER_CACHE = new java.util.HashMap<>();


    public static java.util.HashMap<UUID, Boolean> stopClient = new java.util.HashMap<>();

    protected final StorageContainerItemHelper helper;

    /**
     * Client-side display data for Curios integration.
     * Keyed by the grid UUID.
     */
    public static final Map<UUID, CurioStats> CLIENT_CURIOS_STATS = new ConcurrentHashMap<>();

    public static final String KEY = "brarenia-ProxxyID";

    /**
     * Limits the stack size to one and gets the energy helper from the storage API, which the
     * energy block item base class uses.
     */
    public BrareNiaBlockItem(Block block) {
        super(block, new Item.Properties().stacksTo(1), RefinedStorageApi.INSTANCE.getEnergyItemHelper());
        helper = RefinedStorageApi.INSTANCE.getStorageContainerItemHelper();
    }

    /**
     * Returns true only on the server and only when the placed block entity is a grid, which tells
     * the caller that the block entity data was handled here.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        if (level.isClientSide) return false;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AbstractBrareNiaBlockEntity<?> grid) {
            var rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;

            // --- Restore storage reference ---
            UUID ref = stack.get(rsData.getStorageReference());
            // The reference is copied only when the stack carries one. A proxy already registered
            // with the SPONGE utility absorbs fluids around the new position right away.
            if (ref != null) {
                grid.setStorageReference(ref);
                if(GLOBAL_STORAGES.containsKey(ref)) {
                    OmniStorageProxy proxxy = GLOBAL_STORAGES.get(ref);
                    if (proxxy.utilityTypes.contains(UtilityType.SPONGE)) {
                        proxxy.absorbFluidsAround(pos);
                    }
                }
            }

            // --- Restore player link ---
            if (player != null) {
                grid.setPlacedBy(player.getUUID());
            }

            // --- Restore custom model if present ---
            if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA)) {
                // Copies the integer from the item's custom model data so the placed block keeps
                // the item's look.
                grid.customModel = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA).value();
            }
            // --- Transfer item energy to the block ---
            IEnergyStorage itemPower = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            // Offers the item's whole stored amount with simulate false. The block may accept less
            // than it is offered, and the item's own storage is not drained by this call.
            IEnergyStorage blockPower = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, state, be, null);
            if (itemPower != null && blockPower != null) {
                blockPower.receiveEnergy(itemPower.getEnergyStored(), false);
            }
            // --- Deferred inventory rebuild and activation refresh ---
            if (level instanceof ServerLevel serverLevel) {
                // The queued task looks up the block entity at pos again instead of reusing grid,
                // so it acts on whatever grid is there when it runs.
                serverLevel.getServer().execute(() -> {
                    BlockEntity after = level.getBlockEntity(pos);
                    if (after instanceof AbstractBrareNiaBlockEntity<?> g) {
                        g.fixVirtualData();
                        g.initialize(level);
                        g.setLevel(level);                    // ensure proper context
                        g.diskStateListener.updateIfNecessary();
                        g.updateActivenessBlockState(g.getBlockState(), g.getInWorldBrareNia().isGridActive());
                        // ref is the value captured above and may be null; in that case
                        // containsKey is false and the block entity keeps its own proxy.
                        if(GLOBAL_STORAGES.containsKey(ref)) g.proxxy = GLOBAL_STORAGES.get(ref);
                        if(stack.has(net.minecraft.core.component.DataComponents.ENCHANTMENTS)) g.enchantments = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
                        g.markDataDirty();

                        LOGGER.debug("[BrareNiaPlacement] Forced virtual hydration + activation for {}", pos);
                    }
                });
            }
            // Marks the block entity for saving whether or not the executor task has already run.
            grid.setChanged();
            return true;
        }
        return false;
    }
    /**
     * Placing needs sneaking. A plain right-click, or a spot where the block can't survive or is
     * obstructed, opens the grid through use instead and refuses placement. Without a player,
     * such as from an automated placer, only the spot is checked.
     */
    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        Player player = context.getPlayer();
        CollisionContext collisionContext = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        // Any one of three conditions refuses placement: the block can't survive there, the spot
        // is obstructed, or a player is present and not sneaking. For example, a sneaking player
        // at a clear spot places the block, and the same player standing upright opens the grid
        // instead.
        if ((mustSurvive() && !state.canSurvive(context.getLevel(), context.getClickedPos()))
                || !context.getLevel().isUnobstructed(state, context.getClickedPos(), collisionContext) || (player != null && !player.isShiftKeyDown())) {
            // Called only for the side effect of opening the menu; its result is discarded.
            if (player != null) use(player.level(), player, context.getHand());
            return false;
        }
        return true;
    }
    /**
     * Scans command slots 0 to 15 and returns true at the first one whose action is 10 and that is
     * not disabled. This assumes that data.commands holds at least 16 entries.
     */
    public static boolean updateClientList(OmniCommandData data){
        for(int i = 0; i < 16; i++){
            OmniCommand cmd = data.commands[i];
            if(cmd.getAction() == 10 && !data.isCommandDisabled(i)){
                return true;
            }
        }
        return false;
    }
    @Override
    public net.minecraft.world.item.ItemStack getDefaultInstance() {
        var stack = super.getDefaultInstance();
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new net.minecraft.world.item.component.CustomModelData(7));
        return stack;
    }

    public UpgradeDestination getUpgrade() {
        return this;
    }

    /**
     * Builds a new proxy on every call, even when one is already registered, and then replaces the
     * registered one. It throws when createProxyFromUUID returns null, so callers never receive
     * null from here.
     */
    public static OmniStorageProxy UpdatePlayerTransferCache(ItemStack stack, Level level) {
        UUID id = getOrCreate(stack);
        VirtualContainerUtil.verifyRepository(level, id);
        OmniCommandData data = null;
        if(GLOBAL_STORAGES.containsKey(id)){
            data = GLOBAL_STORAGES.get(id).getCachedData();
        }
        OmniStorageProxy newProxy = OmniStorageProxy.createProxyFromUUID(level, id, null, null, stack);
        if (newProxy == null) throw new IllegalStateException("Failed to create proxy for " + id);
        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA)) {
            newProxy.color = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA).value();
        }

        // When DURABLE or CREATIVE is present the stack becomes unbreakable; otherwise the
        // component is removed, so losing those utilities undoes the effect on the next rebuild.
        if (newProxy.utilityTypes.contains(UtilityType.DURABLE) || newProxy.utilityTypes.contains(UtilityType.CREATIVE)) {
            stack.set(net.minecraft.core.component.DataComponents.UNBREAKABLE, new net.minecraft.world.item.component.Unbreakable(true));
        } else {
            stack.remove(net.minecraft.core.component.DataComponents.UNBREAKABLE);
        }
        if(stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)){
            newProxy.name = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        }
        // The previous proxy is read before the put below, so transferProxxyData copies from the
        // old state into the new proxy.
        OmniStorageProxy old = GLOBAL_STORAGES.get(id);
        if (old != null) {
            TransferUtils.transferProxxyData(old, newProxy);
        }

        // Runs only when the curios mod is loaded. A tier above zero writes the tier and the core
        // and upgrade counts for client display, and tier zero removes a stale component. Without
        // curios the component is left as it is.
        if (ModList.get().isLoaded("curios")) { // lightweight check
            int tier = ModInitializer.getHighestCuriosTier(newProxy.utilityTypes);
            if (tier > 0) {
                // Store tier AND core data for client-side display
                stack.set(
                        DataComponents.INSTANCE.getCuriosData(),
                        new CurioStats(
                                (short) tier,
                                newProxy.getCachedData().getNormalCoresInstalled(),
                                newProxy.getCachedData().getStrongCoresInstalled(),
                                newProxy.getCachedData().getTotalUpgradesInstalled()
                        )
                );
            } else {
                stack.remove(DataComponents.INSTANCE.getCuriosData());
            }
        }
        GLOBAL_STORAGES.put(id, newProxy);
        return newProxy;
    }
    /**
     * One-time migration. It returns early once the stack has a storage reference, so after the
     * reference is set it does nothing on later ticks.
     */
    public static void virtualStorageRegistry(ItemStack stack, Level level, Entity entity){
        if(level.isClientSide) return;
        var rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
        var omniData = DataComponents.INSTANCE;
        if (stack.has(rsData.getStorageReference())) return;
        // A throwaway 1K disk stack is ticked so that the storage API's own disk logic assigns a
        // reference and creates the storage. The reference is then taken from that disk, and the
        // disk itself is discarded.
        ItemStack virtualDisk = new ItemStack(
                com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K)
        );
        // Use existing logic for reference generation and repo creation
        virtualDisk.inventoryTick(level, entity, 0, false);

        UUID newRef = virtualDisk.get(rsData.getStorageReference());
        // Returns without touching the stack, so the next inventory tick tries the migration
        // again.
        if (newRef == null) {
            System.err.println("[BrareNiaMigration] Failed to initialize virtual storage reference!");
            return;
        }

        stack.set(rsData.getStorageReference(), newRef);
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> optStorage = repo.get(newRef);
        if (optStorage.isEmpty()) {
            System.err.println("[BrareNiaMigration] Could not find virtual storage repository for " + newRef);
            return;
        }

        SerializableStorage storage = optStorage.get();
        CustomData beData = stack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (beData != null) {
            // copyTag returns a copy, so removing "inv" takes effect only through the set call
            // that writes CustomData.of(tag) back.
            CompoundTag tag = beData.copyTag();
            if (tag.contains("inv")) {
                CompoundTag invTag = tag.getCompound("inv");
                // Copy items into virtual storage
                SimpleContainer inv = new SimpleContainer(80);
                ContainerUtil.read(invTag, inv, level.registryAccess());
                VirtualContainerUtil.saveVirtualInventory(inv, stack, level);
                // Mark the repository as dirty so it saves
                repo.markAsChanged();

                // === CLEANUP ===
                // Remove old legacy inventory to prevent re-import
                tag.remove("inv");
                stack.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));

                System.out.println("[BrareNiaMigration] Migrated items from legacy 'inv' to virtual storage for " + stack.getDisplayName().getString());
            }
        }

        // === Handle Omni Data Component Migration ===
        if(stack.has(omniData.CData())) {
            OmniCommandData commandData = stack.get(omniData.CData());
            if (commandData != null) {
                // Try to transfer commands to virtual storage
                boolean success = VirtualContainerUtil.saveOmniDataToVirtual(commandData, newRef, level);

                if (success) {
                    System.out.println("[BrareNiaMigration] Migrated OmniCommandData to virtual storage for " + stack.getDisplayName().getString());
                } else {
                    System.err.println("[BrareNiaMigration] Failed to migrate OmniCommandData for " + stack.getDisplayName().getString());
                }
            }

            // Always remove command data from the item, even if migration failed
            stack.remove(omniData.CData());

            // Also remove any lore
            if (stack.has(net.minecraft.core.component.DataComponents.LORE)) {
                stack.remove(net.minecraft.core.component.DataComponents.LORE);
            }
        }

        System.out.println("[BrareNiaMigration] Migration complete for " + stack.getDisplayName().getString());
        // After all migration steps, verify repo state
        VirtualContainerUtil.verifyRepository(level, newRef);
    }
    /**
     * Logs every live thread's name, state, and daemon or user flag, then each stack frame, all at
     * error level.
     */
    public static void dumpThreads() {
        var all = Thread.getAllStackTraces();
        for (var e : all.entrySet()) {
            Thread t = e.getKey();
            LOGGER.error("=== THREAD {} | {} | {} ===", t.getName(), t.getState(), t.isDaemon() ? "daemon" : "user");
            for (var el : e.getValue()) LOGGER.error("  at {}", el);
        }
    }
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        // Only server players drive the per-tick logic; other holders and the client return at
        // once.
        if(!(entity instanceof ServerPlayer player)) return;
        if(level.isClientSide) return;
        // Migration runs first so that the stack has a reference before the proxy lookup below.
        virtualStorageRegistry(stack, level, entity);
        OmniStorageProxy proxxy = getOrCreateProxy(stack, level);
        if(proxxy == null){
            UpdatePlayerTransferCache(stack, level);
            return;
        }
        // A change of dimension takes two ticks. The first tick in the new dimension only flags
        // the proxy dirty and returns. On the next tick levelKey still differs, but dirty is
        // already true, so control falls through to the rebuild below.
        if(proxxy.levelKey != player.level().dimension()){
            if(!proxxy.isDirty()) {
                proxxy.setDirty(true);
                return;
            }
        }
        if(proxxy.isDirty()){
            // The local proxxy is replaced by the rebuilt proxy. Marking the inventory changed
            // lets the component changes written by the rebuild reach the client.
            proxxy = UpdatePlayerTransferCache(stack, level);
            proxxy.setDirty(false);
            player.getInventory().setChanged();
        }
        proxxy.taskCenterPosition = player.blockPosition();
        if (proxxy.utilityTypes.contains(UtilityType.CURIOS_5) || proxxy.utilityTypes.contains(UtilityType.CREATIVE)){
            // healCD counts ticks. Every 100th tick heals the player by the HEALTH_REGEN value
            // divided by 12, so a value of 6 heals 0.5 health.
            proxxy.healCD++;
            if(proxxy.healCD >= 100){
                if(player.getAttribute(ModInitializer.HEALTH_REGEN) != null){
                    player.heal((float) player.getAttribute(ModInitializer.HEALTH_REGEN).getValue() / 12);
                }
                proxxy.healCD = 0;
            }
        }
        // Top up item energy from storage when low
        IEnergyStorage energyStorage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        int stored = energyStorage != null ? energyStorage.getEnergyStored() : 0;
        int max = energyStorage != null ? energyStorage.getMaxEnergyStored() : 0;
        // Low means below 10% of the maximum. With max 10000 and stored 900, energy is low, and
        // the deficit is 5000 - 900 = 4100. Up to that amount is pulled from storage to bring the
        // item back toward half full.
        boolean energyLow = max > 0 && (stored < max * 0.1);
        if(energyLow && RefinedTypesUtil.rtInstalled()){
            long deficit = (long)(max / 2) - stored;
            if (deficit > 0) {
                long extracted = RefinedTypesUtil.safeEnergyExtract(proxxy.getOrCreateStorage(), deficit, Action.EXECUTE);
                if (extracted > 0) {
                    // The extracted long is cast to int, and the item may accept less than that if
                    // its capacity is reached.
                    energyStorage.receiveEnergy((int) extracted, false);
                    // Passes a negative delta so an open grid view shows the energy taken from
                    // storage.
                    proxxy.updateGridIfOpen(EnergyResource.ENERGY_RESOURCE, -extracted);
                    stored = energyStorage.getEnergyStored();
                }
            }
        }
        // With no energy the task timer resets, and everything after this is skipped, including
        // the deposit pass and the final GLOBAL_STORAGES put.
        if (stored <= 0){
            proxxy.taskTimer = 0;
            return;
        }
        // Particles need an overclock above zero and a proxy already linked to a player; the
        // OVERCLOCKER utility chooses the blue flame.
        if (!level.isClientSide && proxxy.overclock > 0 && proxxy.player != null && player != null) {
            // Note: in inventoryTick, the entity is the holder
            spawnOverclockParticles(player, proxxy.utilityTypes.contains(UtilityType.OVERCLOCKER));
        }
        // A fresh energy storage view of this stack is passed in; a true result ends the tick
        // here.
        if(proxxy.diminishStress(createEnergyStorage(stack))){
            return;
        }
        // Run task loop
        if(proxxy.attemptProcess()) {

            // Slot 40 is the offhand index in the player inventory, so the item counts as held
            // when it is selected, in the offhand, or reported as equipped.
            boolean isHeld = isSelected || slot == 40 || TransferUtils.isThisStackEquipped(player, stack);
            proxxy.equipped = isHeld;
            // On the first processing tick the proxy links to this player and sends the block
            // targets to the client; later ticks call handleFire instead.
            if (proxxy.player == null) {
                proxxy.player = player.getUUID();
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, new OmniClientBlockPacket(proxxy.id, proxxy.getCachedData().blockTargets));
            } else {
                proxxy.handleFire(player);
            }
            boolean smeltingChange = false;
            if(proxxy.getCachedData().isCoreInstalled(CoreTypes.FURNACE)){
                smeltingChange = proxxy.attemptSmelt(level, player);
            }
            boolean craftingChange = false;
           // Without the autocrafting core, any leftover crafting tasks are cleared rather than
           // ticked.
           if(proxxy.getCachedData().isCoreInstalled(CoreTypes.AUTOCRAFTING)){
               craftingChange = proxxy.getTaskManager().tickCrafting(level, player);
           } else if(!proxxy.getTaskManager().getTasks().isEmpty()){
               proxxy.getTaskManager().clearAll();
           }
            boolean taskChange = false;
            // A single-pass loop, so each break skips the task run. LIMITER runs tasks only while
            // the item is held, and LIMITER_INVERTED runs them only while it is not held.
            for(int i = 0; i < 1; i++) {
                if (proxxy.utilityTypes.contains(UtilityType.LIMITER) && !isHeld) break;
                if (proxxy.utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) break;
                List<BrareNiaTask> tasks = proxxy.getCachedTasks();
                if (tasks == null || tasks.isEmpty()) break;
                proxxy.doTasks(isHeld, player);
            }
            if(taskChange || craftingChange || smeltingChange || proxxy.dirtyUI) {
                proxxy.resetUI(player); // Reset the UI
            }
            // Tracked resources update only while no container other than the player inventory is
            // open and the item is held.
            if(player instanceof ServerPlayer sp) {
                if(sp.containerMenu == sp.inventoryMenu && isHeld)
                    proxxy.updateTracked(sp, getOrCreate(stack));
            }
        }
        // The deposit pass runs only when a foreign, non-grid container is open. Each open task
        // pulls items from that container into the root storage, the total is added to stress, and
        // the container is closed. The key is removed in either case.
        if(STOP_CLIENT_SERVER.containsKey(player.getUUID())){
            if(player.containerMenu != player.inventoryMenu && !(player.containerMenu instanceof AbstractBrareNiaContainerMenu)){
                boolean showQuantity = false;
                boolean showNotif = false;
                int activity = 0;
                OmniRootStorage storage = proxxy.getOrCreateStorage();
                // Deposit items
                for(BrareNiaTask task : proxxy.cachedTasks) {
                    if(task.open) {
                        activity += TransferUtils.takeFromContainerMenu(task, storage, player);
                        if(task.notification == LootNotification.QUANTITY || task.notification == LootNotification.BOTH ) showQuantity = true;
                        if(task.notification != LootNotification.NONE ) showNotif = true;
                    }
                }
                proxxy.stress += activity;
                player.closeContainer();
                if(showNotif) {
                    if (activity > 0) {
                        if(showQuantity) {
                            player.displayClientMessage(Component.literal("Deposited " + activity + " items into Omni Grid storage").withStyle(ChatFormatting.AQUA), true);
                        }
                    } else {
                        player.displayClientMessage(Component.literal("No items deposited").withStyle(ChatFormatting.DARK_RED), true);
                    }
                }
                // Targets the block the player looks at, with reach extended by one block, and
                // sends an effect carrying the proxy color as a byte and whether anything was
                // deposited.
                BlockHitResult result = ModInitializer.getLookedAtBlock(player,
                        player.blockInteractionRange() + 1.0);
                if(result.getBlockPos() != null) {
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player,
                        new OmniEffectPacket(result.getBlockPos().asLong(), (byte) proxxy.color, activity > 0)
                    );
                }
            }
            STOP_CLIENT_SERVER.remove(player.getUUID());
        }

        // Maintain Energy

        if (energyStorage != null) {
            // Creative mode zeroes stress, sets both fuel values to 25000 and fills the item's
            // energy to the maximum on every tick.
            if (proxxy.utilityTypes.contains(UtilityType.CREATIVE)) {
                proxxy.stress = 0;
                proxxy.fuel = 25000;
                proxxy.getCachedData().furnaceData.fuel = 25000;
                if(energyStorage.getEnergyStored() < energyStorage.getMaxEnergyStored()){
                    energyStorage.receiveEnergy(energyStorage.getMaxEnergyStored() - energyStorage.getEnergyStored(), false);
                }
            }
            // Extracts any stored energy above the reported maximum.
            if(energyStorage.getEnergyStored() > energyStorage.getMaxEnergyStored()){
                int overflow = energyStorage.getEnergyStored() - energyStorage.getMaxEnergyStored();
                energyStorage.extractEnergy(overflow, false);
            }
        }
        // Writes the proxy back under the stack's reference, so a proxy rebuilt earlier in this
        // tick stays registered.
        GLOBAL_STORAGES.put(getOrCreate(stack), proxxy);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return false;
    }
    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        // Blocks that expose an item handler are not counted as mined by this item
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be, null);
                if (handler != null)
                    return false;
            }
        }
        return super.mineBlock(stack, level, state, pos, entity);
    }
    @Override
    public boolean canAttackBlock(BlockState state, Level world, BlockPos pos, Player player) {
        // Blocks that expose an item handler can't be attacked with this item
        Level level = player.level();
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, be, null);
                if (handler != null)
                    return false;
            }
        }
        return super.canAttackBlock(state, world, pos, player);
    }
    /**
     * Only reads the storage reference component, and returns null when the stack has none.
     */
    public static UUID getOrCreate(ItemStack stack) {
        return stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
    }
    /**
     * Returns the registered proxy or builds one. UpdatePlayerTransferCache already registers the
     * proxy it builds, so the put here stores the same value again.
     */
    public static OmniStorageProxy getOrCreateProxy(ItemStack stack, Level level){
        final UUID id = getOrCreate(stack);
        OmniStorageProxy proxy = GLOBAL_STORAGES.get(id);
        if (proxy == null) {
            proxy = UpdatePlayerTransferCache(stack, level);
            GLOBAL_STORAGES.put(id, proxy);
        }
        return proxy;
    }
    /**
     * Capacity is the configured energy capacity times a multiplier. When a proxy is registered,
     * the multiplier is 1 plus its energy value, so energy 3 gives four times the configured
     * capacity. On the client with no proxy, the cached value replaces the multiplier instead of
     * adding to 1.
     */
    public static EnergyStorage createEnergyStorage(ItemStack stack){
        int powerMultiplier = 1;
        if(GLOBAL_STORAGES.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()))){
            powerMultiplier += GLOBAL_STORAGES.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())).energy;
        } else if (MAX_POWER_CACHE.containsKey(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) && FMLEnvironment.dist.isClient()){
            powerMultiplier = MAX_POWER_CACHE.get(stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        }
        final EnergyStorage energyStorage = new UpgradeableEnergyStorage(Platform.getConfig().getBrareNia().getEnergyCapacity() * powerMultiplier, stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        return RefinedStorageApi.INSTANCE.asBlockItemEnergyStorage(energyStorage, stack, BlockEntities.INSTANCE.getBrareNia());
    }
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server resolves the slot reference and opens the menu. Both sides return
        // consume.
        if (player instanceof ServerPlayer serverPlayer && level.getServer() != null) {
            SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);
            slotReference.resolve(player).ifPresent(s -> use(serverPlayer, s, slotReference));
        }
        return InteractionResultHolder.consume(stack);
    }
    /**
     * Returns the size in bytes of the stack's uncompressed NBT as written by NbtIo.write. It
     * returns 0 when no tag is produced and -1 when any exception occurs.
     */
    public static int getSerializedSize(ItemStack stack, Level level) {
        try {
            CompoundTag tag = (CompoundTag) stack.saveOptional(level.registryAccess());
            if (tag == null) {
                return 0;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try (DataOutputStream dos = new DataOutputStream(baos)) {
                NbtIo.write(tag, dos);
            }

            return baos.size(); // уже в байтах
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    public void use(ServerPlayer player, ItemStack stack, SlotReference slotReference) {
        // A new energy wrapper is built for each opening, with capacity taken from the current
        // proxy through createEnergyStorage.
        BrareNiaEnergyStorage energyStorage = createEnergyStorageInternal(stack);
        Level level = player.serverLevel();
        OmniStorageProxy proxxy = getOrCreateProxy(stack, level);
        DiskInventory diskInventory = proxxy.getDiskInventory();
        // The disk inventory gets the current level's repository before the menu uses it.
        diskInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
        proxxy.dirtyUI = true;
        proxxy.distributeXP(player);
        UUID id = BrareNiaBlockItem.getOrCreate(stack);
        final BrareNia brareNia = new BrareNia(energyStorage, () -> {}, id, level);
        // Links the grid back into the energy wrapper, so that executed extracts can detect
        // changes in activeness.
        energyStorage.brareNia = brareNia;
        brareNia.updateStorage();
        brareNia.initRecipie(player::level);
        // Fills the grid's crafting matrix from the virtual storage of this reference before the
        // menu opens.
        VirtualContainerUtil.loadCraftingGridFromVirtual(id, level, brareNia.getCraftingMatrix());
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.getMenuOpener().openMenu(
                player,
                new BrareNiaItemExtendedMenuProvider(
                        Objects.requireNonNullElse(stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME), ContentNames.omni_grid),
                        brareNia,
                        energyStorage,
                        diskInventory,
                        proxxy.utilityContainer,
                        slotReference,
                        proxxy.getCachedData()
                )
        );
        // Caches the opened menu on the root storage only when the menu that opened is a grid
        // menu.
        if (player.containerMenu instanceof AbstractBrareNiaContainerMenu s) {
            proxxy.getOrCreateStorage().cachedMenu = s;
        }
    }

    private BrareNiaEnergyStorage createEnergyStorageInternal(ItemStack stack) {
        return new BrareNiaEnergyStorage(createEnergyStorage(stack));
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {

        // Reads client-side tracker data. The tracker tooltip is shown when at least one tracked
        // key is non-null; otherwise, or without a tracker, the fixed help text is shown.
        UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (ref != null && UpdateTracker.CLIENT_TRACKERS.containsKey(ref)) {
            ClientResourceTracker tracker = UpdateTracker.CLIENT_TRACKERS.get(ref);
            // Only show if there is actually data
            PlatformResourceKey[] resources = tracker.resources();
            boolean anyTracked = false;
            for (PlatformResourceKey key : resources) {
                if (key != null) {
                    anyTracked = true;
                    break;
                }
            }
            if (anyTracked) {
                return Optional.of(new ResourceTrackerTooltipComponent(tracker.resources(), tracker.counts()));
            }
        }
        return Optional.of(new HelpTooltipComponent(Component.literal("An upgraded version of the Portable Grid with a built-in crafting grid and can gain further functions with Omni Cores.")));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // Adds nothing beyond the base class lines.
        super.appendHoverText(stack, context, lines, flag);
    }

    /**
     * A no-argument method that returns a fixed literal; it is separate from getName(ItemStack)
     * below.
     */
    public Component getName()
    {
        return Component.literal("Omni Grid");
    }
    @Override
    public Component getName(ItemStack stack) {
        Component name = super.getName(stack);
        if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            return stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        }
        return name;
    }

    public ItemStack getStackRepresentation()
    {
        return new ItemStack(Items.INSTANCE.getBrareNia());
    }
    /**
     * Passes energy calls through to the wrapped storage and adds one step: an executed extract
     * that flips the grid between active and inactive calls activeChanged. Until brareNia is set,
     * and for simulated extracts, it is a plain pass-through.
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
                // Activeness is sampled before and after the extract so that only a real change
                // triggers the callback.
                final boolean wasActive = brareNia.isGridActive();
                final long extracted = super.extract(amount, action);

                final boolean isActive = brareNia.isGridActive();
                if (wasActive != isActive) {
                    brareNia.activeChanged(isActive);
                }

                return extracted;
            }

            return super.extract(amount, action);
        }
    }

    /**
     * Spawns flame particles in front of the player's hand that holds an Omni Grid.
     * The side offset depends on whether the off hand holds the item.
     */
    private void spawnOverclockParticles(ServerPlayer player, boolean blue) {
        ServerLevel server = player.serverLevel();
        // 10% chance per tick to spawn particles
        if (server.random.nextFloat() >= 0.10F) return;

        // Nothing spawns unless one of the two hands holds an item of this class.
        boolean main = player.getMainHandItem().getItem() instanceof BrareNiaBlockItem;
        boolean off = player.getOffhandItem().getItem() instanceof BrareNiaBlockItem;
        if (!main && !off) return;

        // Base position: near the hand, side chosen by which hand holds the item
        Vec3 base = player.position().add(0.0, player.getBbHeight() * 0.75, 0.0);
        Vec3 look = player.getLookAngle().normalize();
        // A horizontal vector perpendicular to the look direction; looking along +z, (0, 0, 1)
        // gives (1, 0, 0). When the look is nearly vertical, the vector is so short that normalize
        // returns zero, and no side offset is applied.
        Vec3 side = new Vec3(look.z, 0.0, -look.x).normalize();
        // The offhand shifts the position by +0.35 along the side vector and the main hand by
        // -0.35; the forward offset is 0.40.
        Vec3 sideOffset = side.scale(off ? 0.35 : -0.35);
        Vec3 forward = look.scale(0.40);

        Vec3 pos = base.add(sideOffset).add(forward);

        // Color selection: blue = soul fire flame, red = flame
        var particle = blue ? net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME : net.minecraft.core.particles.ParticleTypes.FLAME;
        // Sends two particles with a small horizontal spread and a speed of 0.01.
        server.sendParticles(particle, pos.x, pos.y, pos.z, 2, 0.04, 0.01, 0.04, 0.01);
    }
}
