package com.brarenia.neoforge;

import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.RefinedTypesUtil;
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
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presents one grid to NeoForge as an item handler and to Refined Storage as storage,
 * autocrafting, energy and security components at once. Energy and storage calls go through
 * getOrCreateStorage().
 */
public class OmniStorageProxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent,
        PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent,
        SecurityNetworkComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniStorageProxy.class);
    @Nullable
    public BlockPos blockPos;
    private List<UUID> linkedOmniGrids;
    public Level level;
    public OmniCommandData data;
    private BrareNiaStorage omniStorage;
    public UUID id;
    @Nullable
    public UUID player;
    private DiskInventory diskInventory;
    public List<ExternalStorage> externalStorageProviders;
    public int cachedStorageCount;

    public float stress;

    public int updateTrackerCD;
    private int stressSyncCooldown;
    public long[] trackValues;

    public long chargeItemEnergy(ItemStack stack, boolean pushToPlayer, long amountLeft, long energyPerTick) {

        /* ================= ENERGY STORAGE CHECK ================= */

        IEnergyStorage target = Capabilities.EnergyStorage.ITEM.getCapability(stack, null);
        if (target == null) return 0;

        // The grid's own block item is never charged or drained, so a grid cannot feed energy
        // through itself.
        if (stack.getItem() instanceof BrareNiaBlockItem) return 0;

        long moved = 0;

        /* ================= PUSH: NETWORK → ITEM ================= */

        if (pushToPlayer) {

            // The transfer is capped by both the remaining budget and the per-tick rate. For
            // example, a budget of 5000 at 1000 per tick moves at most 1000 here.
            long allowed = Math.min(amountLeft, energyPerTick);

            long extracted = RefinedTypesUtil.safeEnergyExtract(
                    getOrCreateStorage(),
                    allowed,
                    Action.EXECUTE
            );

            if (extracted <= 0) return 0;

            // The long is narrowed to int for the NeoForge API. Whatever the item refuses is put
            // back into the network below, so energy taken and not delivered is not lost.
            int inserted = target.receiveEnergy((int) extracted, false);

            long leftover = extracted - inserted;

            if (leftover > 0) {
                RefinedTypesUtil.safeEnergyInsert(
                        getOrCreateStorage(),
                        leftover,
                        Action.EXECUTE
                );
            }

            moved = inserted;

        } else {

            long allowed = Math.min(amountLeft, energyPerTick);

            // Anything the network cannot accept is pushed back into the item. The return value
            // counts only energy that reached the network.
            int extracted = target.extractEnergy((int) allowed, false);

            if (extracted <= 0) return 0;

            long inserted = RefinedTypesUtil.safeEnergyInsert(
                    getOrCreateStorage(),
                    extracted,
                    Action.EXECUTE
            );

            long leftover = extracted - inserted;

            if (leftover > 0) {
                target.receiveEnergy((int) leftover, false);
            }

            moved = inserted;
        }

        return moved;
    }

    private long tryTransferFromContainerItem(ItemStack containerStack, Player player, long totalMoved, long limit, long energyPerTick, boolean pushToPlayer) {
        // 1. Check if this item contains other items (Backpacks, Bags, etc.)
        IItemHandler itemHandler = Capabilities.ItemHandler.ITEM.getCapability(containerStack, null);
        if (itemHandler == null) return totalMoved;

        // 2. Loop through the contents of the bag
        for (int j = 0; j < itemHandler.getSlots(); j++) {
            ItemStack subStack = itemHandler.getStackInSlot(j);
            if (subStack.isEmpty()) continue;

            // 3. Check for Energy in the nested item
            IEnergyStorage nestedEnergy = Capabilities.EnergyStorage.ITEM.getCapability(subStack, null);
            if (nestedEnergy != null) {
                // The budget left is limit minus what earlier slots already moved, so the running
                // total never exceeds limit.
                long energyToMove = Math.min(limit - totalMoved, energyPerTick);

                long transferred = 0;

                if (pushToPlayer) {
                    // EXTRACT from Grid -> INSERT into Nested Item
                    long extracted = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), energyToMove, Action.EXECUTE);
                    if (extracted > 0) {
                        int accepted = nestedEnergy.receiveEnergy((int) extracted, false);
                        long leftover = extracted - accepted;

                        if (leftover > 0) {
                            RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
                        }
                        transferred = accepted;
                    }
                } else {
                    // EXTRACT from Nested Item -> INSERT into Grid
                    int extracted = nestedEnergy.extractEnergy((int) energyToMove, false);
                    if (extracted > 0) {
                        long accepted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
                        long leftover = extracted - accepted;

                        if (leftover > 0) {
                            nestedEnergy.receiveEnergy((int) leftover, false);
                        }
                        transferred = accepted;
                    }
                }

                // 4. Record the moved energy on the grid
                if (transferred > 0) {
                    totalMoved += transferred;
                    updateGridIfOpen(EnergyResource.ENERGY_RESOURCE,  transferred);

                    // 5. Take the stack out and put it back into its slot
                    itemHandler.extractItem(j, subStack.getCount(), false);
                    itemHandler.insertItem(j, subStack, false);

                    // Stops once the budget is used up. Otherwise all slots are visited.
                    if (totalMoved >= limit) break;
                }
            }
        }
        return totalMoved;
    }

    public static float safeActivity(float activeFE, int configuredMaxFE) {
        // A zero or negative maximum yields 0 instead of Infinity or NaN. For example, 500 of 1000
        // gives 0.5.
        if (configuredMaxFE <= 0) return 0f; // Avoid DivisionByZero/Infinity
        return activeFE / (float) configuredMaxFE;
    }

    /**
     * Rebuilds the root storage from scratch on each call. With no level, it returns early and
     * leaves the previous storage in place.
     */
    private void initializeStorage() {
        if (level == null) {
            LOGGER.warn("[BrareNia] initializeStorage: level is null");
            return;
        }
        this.omniStorage = new BrareNiaStorage();


        var rootStorage = omniStorage.getRootStorage();

        /* Disk slots */
        if (diskInventory != null) {
            diskInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
            // Only disk slots 0 to 7 are scanned, and empty slots are skipped.
            for (int i = 0; i < 8; i++) {
                if ( diskInventory.resolve(i).isPresent()) {
                    rootStorage.addSource(diskInventory.resolve(i).get());
                }
            }
        }

        /* External storages */
        for (var external : externalStorageProviders) {
            // Null entries in the provider list are ignored.
            if (external != null) rootStorage.addSource(external);
        }

        /* Linked OmniGrids */
        for (var gridID : linkedOmniGrids) {

            Optional<SerializableStorage> gridOpt =
                    RefinedStorageApi.INSTANCE.getStorageRepository(level).get(gridID);

            // Linked grids missing from the level's storage repository are skipped.
            if (gridOpt.isEmpty()) continue;

            SerializableStorage storage = gridOpt.get();


                OmniProxxyStorage proxy = new OmniProxxyStorage(id);
                rootStorage.addSource(proxy);

        }

        LOGGER.debug("[BrareNia] Storage rebuilt: {} sources", cachedStorageCount);
    }

    public void updateGridIfOpen(ResourceKey stack, long deltaAmount) {
        if (stack instanceof PlatformResourceKey basic) {
            deltaAmount = 0;
            updateGridIfOpen(basic, deltaAmount);
        }
    }

    public void updateGridIfOpen(ItemStack stack, long deltaAmount) {
        deltaAmount = 0;
        updateGridIfOpen(ItemResource.ofItemStack(stack), deltaAmount);
    }

    public void updateGridIfOpen(PlatformResourceKey stack, long deltaAmount) {
        deltaAmount = 0;
        if (deltaAmount == 0) return;

        UUID targetUuid = this.player;
        ServerLevel serverLevel = (this.level instanceof ServerLevel s) ? s : null;

        if (targetUuid == null) {
            if (serverLevel == null) return;

            for (ServerPlayer sp : getViewers()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    if (menu.storageReference == this.id) {
                        menu.recordDelta(stack, deltaAmount);
                    }
                }
            }
            return;
        }

        ServerPlayer playerEntity = null;
        if (serverLevel != null) {
            playerEntity = serverLevel.getServer().getPlayerList().getPlayer(targetUuid);
        }

        if (playerEntity == null) {
            if (serverLevel == null) return;

            for (ServerPlayer sp : getViewers()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    menu.recordDelta(stack, deltaAmount);
                }
            }
            return;
        }

        if (playerEntity.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.recordDelta(stack, deltaAmount);
            if (menu.brareNia.storage == null) return;

        }
    }

    public void updateStress(EnergyStorage energyStorage) {
        if (!(level instanceof ServerLevel s)) return;


        // The counter is decremented on every call, and a sync happens only when it has reached
        // zero. Starting from 0, the first call syncs, then 20 calls are skipped, so every 21st
        // call syncs.
        if (stressSyncCooldown-- > 0) {

            return;
        }
        stressSyncCooldown = 20;
        MinecraftServer server = s.getServer();
        if (server == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (id.equals(menu.storageReference)) {

                    menu.containerData.set(3, this.getCachedData().bruteforce ? 1 : 0);
                    // Stress is truncated to an int for the menu's data slots.
                    menu.containerData.set(4, (int) stress);
                    menu.containerData.setPower(energyStorage.getStored());

                    menu.broadcastChanges();

                }
            }
        }
    }



    /**
     * Lists only players whose open omni grid menu refers to this proxy's id. The list is empty
     * off the server.
     */
    public List<ServerPlayer> getViewers() {
        List<ServerPlayer> list = new ArrayList<>();

        if (!(level instanceof ServerLevel s)) return list;
        MinecraftServer server = s.getServer();
        if (server == null) return list;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (id.equals(menu.storageReference)) {
                    list.add(player);
                }
            }

        }
        return list;
    }


    public boolean queueSmelting(MergedPattern smeltRecipe, @Nullable Player player, long requestedAmount) {
        if (smeltRecipe == null || smeltRecipe.getInputs().isEmpty()) return false;

        ItemStack inputItem = smeltRecipe.getInputs().getFirst();
        if (inputItem.isEmpty()) return false;
        ItemResource inputRes = ItemResource.ofItemStack(inputItem);

        // A non-null block position marks a placed grid. In that case, menu updates go to all
        // viewers, not to one player.
        boolean isGrid = this.blockPos != null;

        List<ServerPlayer> viewers = Collections.emptyList();
        // Viewers are looked up only for a placed grid with no requesting player.
        if (isGrid && player == null && this.level instanceof ServerLevel) {
            viewers = getViewers();
        }

        // 1. Try to find an existing slot that matches this item (Stack it)
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey current = this.data.getSmeltingItem(i);
            long currentAmount = this.data.furnaceData.toSmelt[i];

            if (current instanceof ItemResource itemRes && currentAmount > 0) {
                if (ItemStack.isSameItemSameComponents(itemRes.toItemStack(), inputItem)) {
                    long newTotal = currentAmount + requestedAmount;
                    // With a requested amount of 0, the total is unchanged and no menu is touched,
                    // but the request still counts as queued.
                    if (newTotal != currentAmount) {
                        this.data.furnaceData.toSmelt[i] = newTotal;
                        if (!isGrid) {
                            if (player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                updateClientSmeltSlot(menu, i, inputRes, newTotal);
                            }
                        } else {

                            for (ServerPlayer sp : viewers) {
                                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                    updateClientSmeltSlot(menu, i, inputRes, newTotal);
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // 2. Otherwise put it into the first free slot
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey current = this.data.getSmeltingItem(i);
            long amount = this.data.furnaceData.toSmelt[i];
            // A slot counts as free when it has no key, a non-item key, no remaining amount, or an
            // empty stack.
            boolean isEmpty = (current == null) ||
                    (!(current instanceof ItemResource)) ||
                    (amount <= 0) ||
                    ((ItemResource)current).toItemStack().isEmpty();

            if (isEmpty) {
                this.data.setSmeltingItem(i, inputRes);
                this.data.furnaceData.toSmelt[i] = requestedAmount;
                if (!isGrid) {
                    if (player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                        updateClientSmeltSlot(menu, i, inputRes, requestedAmount);
                    }
                } else {
                    for (ServerPlayer sp : viewers) {
                        if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                            updateClientSmeltSlot(menu, i, inputRes, requestedAmount);
                        }
                    }
                }
                return true;
            }
        }

        // All 8 slots are busy with other items.
        return false;
    }

    private void updateClientSmeltSlot(AbstractBrareNiaContainerMenu menu, int slot, ItemResource res, long amount) {

        var currentStack = menu.furnaceContainer.get(slot);

        // The menu slot is rewritten only when the amount or resource differs, which avoids
        // needless change notifications.
        if (currentStack == null || currentStack.amount() != amount || !currentStack.resource().equals(res)) {
            menu.furnaceContainer.set(slot, new ResourceAmount(res, amount));

            menu.furnaceContainer.toItemContainer().setChanged();
        }
    }


    public void updateTracked(ServerPlayer player, UUID storageUUID) {
        if (this.getCachedData() == null) return;

        // This path counts down by 10 per call. With a rate of 40, calls see 40, 30, 20, 10, and
        // the fifth call refreshes.
        if (updateTrackerCD > 0) {
            updateTrackerCD-=10;
            return;
        }

        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = this.getCachedData().tracked;
        if (tracked == null) return;


        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldValues = new long[4];
        Map<PlatformResourceKey, Integer> trackedIndexMap = new HashMap<>();

        // The previous keys and values are saved first, so changes can be detected after the
        // recount.
        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldValues[i] = trackValues[i];

            if (tracked[i] != null) {
                trackedIndexMap.put(tracked[i], i);
                trackValues[i] = 0;
            }
        }

        // With no tracked keys, the previous values stay in the array and nothing is sent.
        if (trackedIndexMap.isEmpty()) return;

        OmniRootStorage root = getOrCreateStorage();


        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = tracked[i];
            if (key == null ) {

                trackValues[i] = 0;
            } else {
                long trackedAmount = root.get(key);
                // Negative amounts from storage are shown as 0.
                trackValues[i] = Math.max(0, trackedAmount);
            }
        }

        boolean changed = false;

        for (int i = 0; i < 4; i++) {
            if (oldTracked[i] != tracked[i] || oldValues[i] != trackValues[i]) {
                changed = true;
                // Monitor cost is added to stress once for each slot that changed, so four changed
                // slots add it four times.
                this.stress += Platform.getConfig().getBrareNia().getMonitorCost();

            }
        }

        if (!changed) return;

        sendTrackerPacketToPlayer(player, storageUUID, tracked, trackValues);
    }

    public void updateTrackedBlock(
            ServerLevel level,
            BlockPos pos,
            UUID storageUUID
    ) {
        if (this.getCachedData() == null) return;

        // The block path counts down by 1 per call. With a rate of 40, it refreshes on every 41st
        // call.
        if (updateTrackerCD > 0) {
            updateTrackerCD--;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = this.getCachedData().tracked;
        if (tracked == null) return;

        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldValues = new long[4];
        Map<PlatformResourceKey, Integer> trackedIndexMap = new HashMap<>();

        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldValues[i] = trackValues[i];

            if (tracked[i] != null) {
                trackedIndexMap.put(tracked[i], i);
                trackValues[i] = 0;
            }
        }

        if (trackedIndexMap.isEmpty()) return;

        OmniRootStorage root = getOrCreateStorage();
        Collection<ResourceAmount> all = root.getAll();

        // Amounts are summed per key across all stacks in storage. If a key is tracked in two
        // slots, the map keeps only the later index, so only that slot receives the sum.
        for (ResourceAmount stack : all) {
            Integer index = trackedIndexMap.get(stack.resource());
            if (index != null) {
                trackValues[index] += stack.amount();
            }
        }

        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            if (oldTracked[i] != tracked[i] || oldValues[i] != trackValues[i]) {
                changed = true;
            }
        }

        if (!changed) return;

        // The packet gets its own copy of the keys, separate from the cached array.
        PlatformResourceKey[] newTracked = new PlatformResourceKey[4];
        System.arraycopy(tracked, 0, newTracked, 0, 4);
        int radius = 2;
        // Shifting by 4 converts block coordinates to chunk coordinates. For example, x = 35 falls
        // in chunk 2.
        int centerX = pos.getX() >> 4;
        int centerZ = pos.getZ() >> 4;

        for (ServerPlayer player : level.players()) {
            if (player.level() != level) continue;

            int playerChunkX = player.chunkPosition().x;
            int playerChunkZ = player.chunkPosition().z;

            // Players within 2 chunks on each axis receive the update, a 5 by 5 chunk square
            // around the block.
            if (Math.abs(playerChunkX - centerX) <= radius &&
                    Math.abs(playerChunkZ - centerZ) <= radius) {

                sendTrackerPacketToPlayer(player, storageUUID, newTracked, trackValues);
            }
        }
    }

    private void sendTrackerPacketToPlayer(ServerPlayer player, UUID storageUUID, PlatformResourceKey[] tracked, long[] trackValues) {
        UpdateTracker packet = new UpdateTracker(storageUUID, tracked, trackValues);
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, packet);
    }

    private ItemResource norm(ItemStack stack) {
        // Builds a fresh single stack of the item, dropping count and components.
        return ItemResource.ofItemStack(new ItemStack(stack.getItem()));
    }

    private long tryInsertIntoBlock(BlockEntity be, IItemHandler handler, ItemResource itemRes, long amount){

        // The amount is narrowed to int for the stack count.
        ItemStack stack = itemRes.toItemStack().copyWithCount((int) amount);

        long insertedTotal = 0;

        for (int i = 0; i < handler.getSlots(); i++) {
            if (stack.isEmpty()) break;
            // Each slot receives what earlier slots refused. The loop stops once nothing is left,
            // and the result is the total actually inserted.
            ItemStack remainder = handler.insertItem(i, stack, false);
            int inserted = stack.getCount() - remainder.getCount();
            insertedTotal += inserted;
            stack = remainder;
        }
        return insertedTotal;
    }
    private long tryInsertFluidsIntoBlock(BlockEntity be, Direction side, FluidResource fluidRes, long amount){


        // The fluid handler is looked up at the block entity's position on the given side. Without
        // one, nothing is inserted.
        IFluidHandler fluidHandler = level.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(),  side);
        if (fluidHandler == null) return 0;

        // The amount is narrowed to int for the fluid stack, and the return value is what the
        // handler actually filled.
        FluidStack stack = new FluidStack(fluidRes.fluid(), (int) amount);
        int filled = fluidHandler.fill(stack, IFluidHandler.FluidAction.EXECUTE);

        return filled;
    }
}
