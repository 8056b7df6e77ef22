package com.brarenia.neoforge;

import com.brarenia.OmniRegulator.StorageRestriction;
import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState;
import com.ultramega.refinedtypes.type.energy.EnergyResource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class OmniItemProxxy implements
    IItemHandler,
    StorageNetworkComponent,
    AutocraftingNetworkComponent,
    PatternProvider,
    EnergyProvider,
    PlatformSecurityNetworkComponent,
    EnergyNetworkComponent,
    SecurityNetworkComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);

    @Nullable
    public BlockPos blockPos;

    private List<UUID> linkedOmniGrids = new ArrayList<>();

    public Level level;

    public List<UtilityType> utilityTypes = new ArrayList<>();

    public float stress = 0.0F;

    public int energy = 0;

    private OmniCommandData commandData;

    private BrareNiaStorage omniStorage;

    public UUID uuid;

    @Nullable
    public UUID player;

    private OmniUtilityInventory inventory;

    public List<ExternalStorage> externalStorageProviders = new ArrayList<>();

    //energy section

    public int cachedStorageCount = 0;

    /**
     * Transfers energy between the proxxy and a player's inventory or targeted blocks.
     *
     * @param player    Target player
     * @param pushToPlayer true = Proxxy → Player, false = Player → Proxxy
     * @param omniTask  Transfer task
     * @return Total energy transferred (FE)
     */
    public long transferEnergy(Player player, boolean pushToPlayer, BrareNiaTask omniTask) {

        // Storage is fetched once and reused for the whole block-target pass.
        OmniRootStorage os = getOrCreateStorage();
        long transferred = 0;

        int systemTransferLimit = 1000;
        long maxAmountToTransfer;
        // CREATIVE removes the per-call limit entirely.
        if (os.hasUtilityType(UtilityType.CREATIVE)) {
            maxAmountToTransfer = Long.MAX_VALUE;
        } else {
            // Worked limits: an exponent of 0 gives 1000 FE, 1 gives 4000, 2 gives 16000 and 3
            // gives 64000. A huge power clamps to Long.MAX_VALUE on the cast. A negative exponent
            // of -5 or lower truncates to 0 and ends the call below.
            maxAmountToTransfer = (long) (systemTransferLimit* Math.pow(4, getEnergy() + getStacks()));//1,4,16,64
            if (maxAmountToTransfer <= 0)
                return transferred;
        }

        //Block Targetting Logic

        if (omniTask.isBlockTarget) {
            Level level = player.level();

            // Targets are discovered once per task and reused on later calls. The cache is rebuilt
            // only when it is null or empty.
            if (omniTask.cacheBlockTargets == null || omniTask.cacheBlockTargets.isEmpty()) {
                omniTask.cacheBlockTargets = omniTask.linkContainer ?
                    TransferUtils.discoverLinkedBlockTargets(level, omniTask.blockTarget) :
                    List.of(omniTask.blockTarget);
            }

            for (OmniBlockTarget bt : omniTask.cacheBlockTargets) {
                if (bt == null) continue;

                // The limit is checked before the range and capability lookups, so no block is
                // touched once the budget is spent.
                if (transferred >= maxAmountToTransfer)
                    break;

                BlockPos pos = bt.getPosition();
                Direction dir = bt.getDirection();

                // Compares squared distances to avoid a square root. The range is measured from
                // the player's block position.
                if (player.blockPosition().distSqr(pos) > getRemoteRange() * getRemoteRange())
                    continue;

                BlockEntity be = level.getBlockEntity(pos);
                if (be == null)
                    continue;

                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), be, dir);
                if (target == null)
                    continue;

                long remaining = maxAmountToTransfer - transferred;

                long moved = 0;

                if (pushToPlayer) {
                    // === Proxxy → Target ===
                    long energyAvailable = RefinedTypesUtil.safeEnergyExtract(os, remaining, Action.EXECUTE);

                    if (energyAvailable > 0) {
                        // IEnergyStorage works in int, so amounts are capped at Integer.MAX_VALUE.
                        // Whatever the target refuses goes back into the proxxy below, so
                        // extracted energy is not dropped.
                        int canReceive = target.receiveEnergy((int) Math.min(energyAvailable, Integer.MAX_VALUE), false);
                        moved = canReceive;

                        long leftover = energyAvailable - canReceive;
                        if (leftover > 0) {
                            RefinedTypesUtil.safeEnergyInsert(os, leftover, Action.EXECUTE);
                        }
                    }
                }else {
                    // === Target → Proxxy ===
                    //pull from the target
                    int energyAvailable = target.extractEnergy((int) Math.min(remaining, Integer.MAX_VALUE), false);

                    if (energyAvailable > 0) {
                        //insert into proxxy
                        long accepted = RefinedTypesUtil.safeEnergyInsert(os, energyAvailable, Action.EXECUTE);
                        moved = accepted;

                        long leftover = energyAvailable - accepted;
                        //push back to the target (This is what we didnt take)
                        if (leftover > 0) {
                            // Returns to the target the part the proxxy could not accept, so the
                            // pull is net only of what was stored.
                            target.receiveEnergy((int) Math.min(leftover, Integer.MAX_VALUE), false);
                        }
                    }
                }

                transferred += moved;
                VisibleEffect(level, pos, moved > 0);
            }

            //this is the end of the block targetting logic
            return transferred;
        }

        //Inventory Targetting Logic
        Inventory inv = player.getInventory();

        // End indices are exclusive: slots 0-8 are the hotbar and 9-35 the main inventory. With no
        // targeting mode set, the whole items list is scanned.
        int start = 0;
        int end = inv.items.size();

        if (omniTask.playerTargetting != null) {
            switch (omniTask.playerTargetting) {
                case INVENTORY_HOTBAR -> {
                    start = 0;
                    end = 36;
                }
                case HOTBAR -> {
                    start = 0;
                    end = 9;
                }
                case INVENTORY_NO_HOTBAR -> {
                    start = 9;
                    end = 36;
                }
                case OFFHAND -> {
                    // The offhand and ender chest modes return right away with the full budget.
                    // Main inventory and Curios slots are not visited in those modes.
                    return chargeItemEnergy(inv.offhand.get(0), pushToPlayer, maxAmountToTransfer, maxAmountToTransfer);
                }
                case ENDERCHEST -> {
                    Container ender = player.getEnderChestInventory();
                    return chargeContainerEnergy(ender, pushToPlayer, maxAmountToTransfer, maxAmountToTransfer);
                }
                case CONTAINER_ITEMS -> { //search for bags and charge the items inside those
                    // Scan items that are containers (bundles, shulker boxes, bags, etc.)

                    // === Player main inventory ===
                    for (int i = 0; i < player.getInventory().items.size(); i++) {
                        if (transferred >= maxAmountToTransfer)
                            break;

                        ItemStack stack = player.getInventory().getItem(i);
                        if (stack.isEmpty())
                            continue;

                        // The helper returns the new running total rather than a delta, so the
                        // result is assigned, not added.
                        transferred = tryTransferFromContainerItem(stack, player, transferred, maxAmountToTransfer, maxAmountToTransfer, pushToPlayer);
                    }

                    // === Curios slot items (if Curios is installed) ===
                    if (ModList.get().isLoaded("curios")) {
                        Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
                        if (opt.isPresent()) {
                            ICuriosItemHandler handler = opt.get();
                            int slotCount = handler.getSlots();

                            for (int i = 0; i < slotCount; i++) {
                                if (transferred >= maxAmountToTransfer)
                                    break;

                                ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                                if (stack.isEmpty())
                                    continue;

                                transferred = tryTransferFromContainerItem(stack, player, transferred, maxAmountToTransfer, maxAmountToTransfer, pushToPlayer);
                            }
                        }
                    }

                    return transferred;
                }
            }
        }

        // === Inventory Logic ===
        for (int i = start; i < end && transferred < maxAmountToTransfer; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty())
                continue;

            IEnergyStorage itemCap = stack.getCapability(Capabilities.EnergyStorage.ITEM, null);
            if (itemCap == null)
                continue;

            long moved = chargeItemEnergy(stack, pushToPlayer, maxAmountToTransfer - transferred, maxAmountToTransfer);

            // Marks the player inventory dirty only when energy actually moved.
            if (moved > 0)
                inv.setChanged();

            transferred += moved;
        }

        // === Curios slot items (if Curios is installed) ===
        if (ModList.get().isLoaded("curios")) {
            Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
            if (opt.isPresent()) {
                ICuriosItemHandler handler = opt.get();
                int slotCount = handler.getSlots();

                for (int i = 0; i < slotCount; i++) {
                    if (transferred >= maxAmountToTransfer)
                        break;

                    ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                    if (stack.isEmpty())
                        continue;

                    IEnergyStorage itemCap = stack.getCapability(Capabilities.EnergyStorage.ITEM, null);
                    if (itemCap == null)
                        continue;

                    long moved = chargeItemEnergy(stack, pushToPlayer, maxAmountToTransfer - transferred, maxAmountToTransfer);
                    if (moved > 0)
                        inv.setChanged();

                    transferred += moved;
                }
            }
        }

        return transferred;
    }

    /**
     * Charges or drains all items inside a Container (like the player's ender chest).
     */
    public long chargeContainerEnergy(Container cont, boolean pushToPlayer, long limit, long maxPerTick) {
        long transferred = 0;

        for (int i = 0; i < cont.getContainerSize() && transferred < limit; i++) {
            ItemStack stack = cont.getItem(i);
            if (stack.isEmpty()) continue;

            long moved = chargeItemEnergy(stack, pushToPlayer, limit - transferred, maxPerTick);
            transferred += moved;
        }

        return transferred;
    }

    /**
     * Attempts to push or pull energy from a single item.
     * Accounts for proxxy-to-proxxy restriction (will not act on Omni Grid Items).
     */
    public long chargeItemEnergy(ItemStack stack, boolean pushToPlayer, long limit, long maxPerTick) {
        // Items without an energy capability are skipped before any energy leaves the proxxy.
        IEnergyStorage itemCap = stack.getCapability(Capabilities.EnergyStorage.ITEM, null);
        if (itemCap == null) return 0;

        // Prevent proxxy-to-proxxy interaction
        if (stack.getItem() instanceof BrareNiaBlockItem) return 0;

        long moved = 0;

        if (pushToPlayer) {//proxxy to player
            // The amount is the smaller of the remaining budget and the per-call cap. Energy is
            // extracted first and any part the item refuses is inserted back into the proxxy.
            long energyAvailable = Math.min(limit, maxPerTick);
            energyAvailable = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), energyAvailable, Action.EXECUTE);
            if (energyAvailable <= 0) return 0;

            int accepted = itemCap.receiveEnergy((int) Math.min(energyAvailable, Integer.MAX_VALUE), false);
            moved = accepted;

            long leftover = energyAvailable - accepted;
            if (leftover > 0) {
                RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
            }

        } else {//player to proxxy
            long canExtract = Math.min(limit, maxPerTick);
            int extracted = itemCap.extractEnergy((int) Math.min(canExtract, Integer.MAX_VALUE), false);
            if (extracted <= 0) return 0;

            long inserted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
            moved = inserted;

            long leftover = extracted - inserted;
            // if we couldnt fit, put the rest back
            if (leftover > 0) {
                // leftover is never more than extracted, which is an int, so this cast cannot
                // overflow.
                itemCap.receiveEnergy((int) leftover, false);
            }
        }

        return moved;
    }

    /**
     * Attempts to transfer energy to or from the items held inside a container item.
     */
    private long tryTransferFromContainerItem(ItemStack containerStack, Player player, long movedTotal, long amountLimit, long maxPerTick, boolean pushToPlayer) {
        IItemHandler handler = containerStack.getCapability(Capabilities.ItemHandler.ITEM, null);
        if (handler == null)
            return movedTotal;

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack inside = handler.getStackInSlot(i);
            if (inside.isEmpty())
                continue;

            IEnergyStorage es = inside.getCapability(Capabilities.EnergyStorage.ITEM, null);
            if (es == null)
                continue;

            // All callers in this class pass the same value for amountLimit and maxPerTick, so
            // this is effectively the budget still left.
            long maxToMove = Math.min(amountLimit - movedTotal, maxPerTick);
            long moved = 0;

            if (pushToPlayer) {
                long extracted = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), maxToMove, Action.EXECUTE);
                if (extracted > 0) {
                    int received = es.receiveEnergy((int) Math.min(extracted, Integer.MAX_VALUE), false);
                    long leftover = extracted - received;
                    if (leftover > 0)
                        RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
                    moved = received;
                }
            } else {
                int extracted = es.extractEnergy((int) Math.min(maxToMove, Integer.MAX_VALUE), false);
                if (extracted > 0) {
                    long inserted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
                    long leftover = extracted - inserted;
                    if (leftover > 0)
                        es.receiveEnergy((int) leftover, false);
                    moved = inserted;
                }
            }

            if (moved > 0) {
                movedTotal += moved;
                updateGridIfOpen(EnergyResource.createEnergyResource(), moved);
                // Taking the stack out of slot i and inserting the same stack back passes its
                // changed energy through the container's own handler. The capability call above
                // only changed this stack object.
                handler.extractItem(i, inside.getCount(), false);
                handler.insertItem(i, inside, false);
                if (movedTotal >= amountLimit)
                    break;
            }
        }
        return movedTotal;
    }

    // Work units per configured FE cost; zero when the config value is not positive
    public static float safeActivity(float workUnits, int perFeConfig) {
        if (perFeConfig <= 0) {
            return 0.0F;
        }
        return workUnits / perFeConfig;
    }

    //storage

    public void initializeStorage() {
        //internal storages
        cachedStorageCount = 0;
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);

        List<Storage> initialStorageList = new ArrayList<>(); //so initially no storages to declare

        //add external storage keys to this storage
        initialStorageList.addAll(externalStorageProviders);

        List<UUID> ids = getUuids();
        for (UUID id : ids) {
            repo.get(id).ifPresentOrElse(
                initialStorageList::add,
                () -> LOGGER.warn("[Proxxy][getOrCreateStorage] No storage found for {}", id)
            );

            // Without the DISK_DRIVE core, only the first id is looked up. A missing storage for
            // that id still uses up the single allowed lookup.
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                break;
            }
        }

        // Counts external providers plus the internal storages that were found. Linked grids,
        // added after this line, are not included.
        cachedStorageCount = initialStorageList.size();

        for (UUID id : linkedOmniGrids) {
            OmniProxxyStorage lrops = new OmniProxxyStorage(id);
            initialStorageList.add(lrops);

            // Same rule for linked grids: only the first one is added unless the DISK_DRIVE core
            // is installed.
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                break;
            }
        }

        // Replaces any earlier storage object, so every call rebuilds the storage from scratch.
        omniStorage = new BrareNiaStorage(initialStorageList);

        OmniRootStorage os = omniStorage.getRootStorage();

        // Cleared before the slot scan, so removed utility items and regulators stop applying
        // after a rebuild.
        os.utilityTypes.clear();
        os.restrictionList = new ArrayList<>();

        // Slot range is half-open: PATTERN_SLOTS_END itself is not read. One stack can match more
        // than one of the checks below.
        for (int i = OmniUtilityInventory.PATTERN_SLOTS_START; i < OmniUtilityInventory.PATTERN_SLOTS_END; i++) {
            ItemStack item = inventory.getItem(i);
            if (item.getItem() instanceof OmniUtilityItem util) {//if is omni utility item then check the class and enable
                os.addUtilityType(util.getUtilityType());
            }
            if (item.getItem() instanceof UtilityBundle) {
                os.addUtilityTypesFromBundle(item);
            }
            // A regulator counts only if it carries a regulator upgrade state, and only when that
            // state names a resource.
            if (item.getItem() instanceof OmniRegulator regulator && item.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState())) {
                RegulatorUpgradeState state = item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState());
                state.resource().ifPresent(res -> {
                    os.addRestriction(new StorageRestriction(res, state.amount(), item.get(DataComponents.INSTANCE.getRestrictionMode())));
                });
            }

        }

        // Both fields now point to the same list, so later changes to os.utilityTypes show through
        // this field.
        utilityTypes = os.utilityTypes;
        if (os.hasUtilityType(UtilityType.CREATIVE)) {
            // This line only raises energy for CREATIVE; nothing in this method lowers it back
            // when CREATIVE is removed.
            energy = 4;
        }
    }

    //grid updates

    public void updateGridIfOpen(ResourceKey stack, long amount) {
        if (stack instanceof PlatformResourceKey res) {
            amount = 0;// delta updates are disabled
            updateGridIfOpen(res, amount);
        }
    }

    public void updateGridIfOpen(ItemStack stack, long amount) {
        amount = 0;// delta updates are disabled

        updateGridIfOpen(ItemResource.ofItemStack(stack), amount);
    }

    public void updateGridIfOpen(PlatformResourceKey resource, long amount) {
        amount = 0;// delta updates are disabled

        if (amount == 0) {
            return;
        }

        UUID ownerId = this.player;
        ServerLevel serverLevel = (level instanceof ServerLevel sl) ? sl : null;

        if (ownerId == null) {
            // Block grid broadcast only.
            if (serverLevel == null) return;
            for (ServerPlayer sp : getViewers()) {
                // Only players whose open menu points at this grid's storage receive the delta.
                if (!(sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) || menu.storageReference != uuid) continue;
                menu.recordDelta(resource, amount);
            }
            return;
        }

        // Player grid: update sender if they have the menu open.
        ServerPlayer sp = null;
        if (serverLevel != null) {
            sp = serverLevel.getServer().getPlayerList().getPlayer(ownerId);
        }

        if (sp == null) {
            // Player offline: broadcast to any viewers of this grid.
            if (serverLevel == null) return;
            for (ServerPlayer viewer : getViewers()) {
                if (viewer.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    menu.recordDelta(resource, amount);
                }
            }
            return;
        }

        if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.recordDelta(resource, amount);
            if (menu.brareNia.storage == null) {
                return;
            }
        }
    }

    private int stressSyncCooldown = 0;
    private static final boolean DEBUG_PROCESSING = false;

    public void updateStress(EnergyStorage eStorage) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Throttle all logic to 1 second (20 ticks)
        if (stressSyncCooldown-- > 0) return;
        stressSyncCooldown = 20;

        MinecraftServer server = serverLevel.getServer();
        if (server == null) return;

        // Sync to viewers
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu && uuid.equals(menu.storageReference)) {
                // Indices 3 and 4 must match the layout the client menu reads. Stress is truncated
                // toward zero when sent.
                menu.containerData.set(3, getCachedData().bruteforce ? 1 : 0);//bruteforce flag
                menu.containerData.set(4, (int) stress);//stress
                menu.containerData.setPower(eStorage.getStored()); // update container power data
                menu.broadcastChanges();
            }
        }
    }

    public List<ServerPlayer> getViewers() {
        List<ServerPlayer> list = new ArrayList<>();
        // Clients get an empty list. The list is built fresh on each call.
        if (!(level instanceof ServerLevel serverLevel)) return list; // empty for clients

        MinecraftServer server = serverLevel.getServer();
        if (server == null) return list;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.containerMenu instanceof AbstractBrareNiaContainerMenu menu &&
                uuid.equals(menu.storageReference)) {
                list.add(p);
            }
        }

        return list;
    }

    public boolean queueSmelting(MergedPattern pattern, @Nullable Player player, long amount) {
        if (pattern == null || pattern.getInputs().isEmpty()) {
            return false; // nothing valid
        }

        // Only the first input of the pattern is queued.
        ItemStack input = pattern.getInputs().getFirst();
        if (input.isEmpty()) return false;

        ItemResource inputResource = ItemResource.ofItemStack(input);

        boolean isBlockGrid = this.blockPos != null;
        // Viewers are collected only for a block grid with no acting player. In every other case
        // the broadcast loops below run over an empty list.
        List<ServerPlayer> viewers = Collections.emptyList();
        if (isBlockGrid && player == null && level instanceof ServerLevel serverLevel) {
            viewers = getViewers();
        }

        //merge feature
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey existing = commandData.getSmeltingItem(i);
            long existingAmount = commandData.furnaceData.toSmelt[i];

            if (existing instanceof ItemResource existingRes
                && existingAmount > 0
                && ItemStack.isSameItemSameComponents(existingRes.toItemStack(), input)) {

                long newAmount = existingAmount + amount;
                // With an amount of 0 nothing is written or sent, but the call still reports
                // success.
                boolean changed = newAmount != existingAmount;
                if (changed) {
                    commandData.furnaceData.toSmelt[i] = newAmount;

                    // A player grid updates only the calling player's menu, and only if that menu
                    // is open.
                    if (!isBlockGrid && player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                        updateClientSmeltSlot(menu, i, inputResource, newAmount);
                    }

                    if (isBlockGrid) {//send to all available viewers
                        for (ServerPlayer sp : viewers) {
                            if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                updateClientSmeltSlot(menu, i, inputResource, newAmount);
                            }
                        }
                    }
                }

                return true;
            }
        }

        // Second pass: the first free slot takes the input. A slot is free if it is null, not an
        // item, or has an amount of 0 or less. If all 8 slots hold other items, the call returns
        // false.
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey existing = commandData.getSmeltingItem(i);
            long existingAmount = commandData.furnaceData.toSmelt[i];

            boolean slotEmpty = existing == null
                || !(existing instanceof ItemResource)
                || existingAmount <= 0
                || ((ItemResource) existing).toItemStack().isEmpty();

            if (slotEmpty) {
                commandData.setSmeltingItem(i, inputResource);

                commandData.furnaceData.toSmelt[i] = amount;

                if (!isBlockGrid && player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    updateClientSmeltSlot(menu, i, inputResource, amount);
                }

                if (isBlockGrid) {
                    for (ServerPlayer sp : viewers) {
                        if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                            updateClientSmeltSlot(menu, i, inputResource, amount);
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    private void updateClientSmeltSlot(AbstractBrareNiaContainerMenu menu, int index, ItemResource resource, long amount) {
        var FurnaceEntry = menu.furnaceContainer.get(index);
        // Writes and marks the container changed only when the slot differs, so unchanged values
        // cause no extra client update.
        if (FurnaceEntry == null || FurnaceEntry.amount() != amount || !FurnaceEntry.resource().equals(resource)) {
            menu.furnaceContainer.set(index, new ResourceAmount(resource, amount));
            menu.furnaceContainer.toItemContainer().setChanged();
        }
    }

}
