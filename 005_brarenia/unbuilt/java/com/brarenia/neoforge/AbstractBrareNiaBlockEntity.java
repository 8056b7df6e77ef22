/*
 * Ties a Refined Storage network node block to a virtual storage keyed by a UUID
 * (storageReference), whose live state is a proxxy object shared through
 * BrareNiaBlockItem.GLOBAL_STORAGES. On the server, setLevel migrates legacy inventory data and
 * hooks the node's provider, and loadAdditional restores the reference and other saved fields. The
 * update tick then does most of the work: fixVirtualData registers or loads the virtual inventory,
 * delayed transfer rebuilds run through ResetTransferCaches and setProxxy, energy is drawn from
 * the network, and the proxxy smelts, crafts and runs tasks at a speed-dependent interval.
 * storageReference must be set before setProxxy can bind anything, and pendingVirtualCorrection
 * blocks cache rebuilds until the inventory has been loaded.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.brarenia.customRender.OmniClientBlockPacket;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.storage.DiskStateChangeListener;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.AbstractDirectionalBlock;
import com.refinedmods.refinedstorage.common.support.direction.BiDirectionType;
import com.refinedmods.refinedstorage.common.support.energy.ItemBlockEnergyStorage;
import com.refinedmods.refinedstorage.common.support.network.AbstractBaseNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;
import com.refinedmods.refinedstorage.common.util.PlatformUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses choose the node type and implement setFilters and setNormalizer. As the node's
 * Provider, this entity is asked through resolve for the storage behind a slot.
 */
public abstract class AbstractBrareNiaBlockEntity<T extends AbstractStorageContainerNetworkNode> extends AbstractBaseNetworkNodeContainerBlockEntity<T> implements AbstractStorageContainerNetworkNode.Provider {
    /**
     * The same key that migrateLegacyData reads, as a literal, from legacy block entity data.
     */
    public static final String TAG_DISK_INVENTORY = "inv";
    private static final String TAG_DISKS = "disks";
    @Override
    public void setChanged() {
        super.setChanged();
        // On the server every save mark calls initialize again, which only re-sets this entity as
        // the node's provider.
        if(level != null && !level.isClientSide()) {
            initialize(level);
        }
    }

    /**
     * resourceHandler stays empty until setProxxy fills it, so before then this returns null for
     * every side.
     */
    public IItemHandler getItemHandler(Direction side) {
        return this.resourceHandler.get(side);
    }

    /**
     * Uses the same per-side handler as getItemHandler, so one object serves both item and fluid
     * access for a side.
     */
    public IFluidHandler getFluidHandler(Direction side) {
        return this.resourceHandler.get(side);
    }

    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractBrareNiaBlockEntity.class);
    /**
     * UUID of the player who placed the block, saved under "pbpid". The update tick uses it to
     * look up the online player handed to autocrafting.
     */
    private UUID placedBy;
    private final Map<Direction, BlockCapabilityCache<IEnergyStorage, Direction>> energyCaches = new EnumMap<>(Direction.class);
    private final Map<Direction, BlockCapabilityCache<IItemHandler, Direction>> containerCaches = new EnumMap<>(Direction.class);

    private final Map<Direction, BlockCapabilityCache<IFluidHandler, Direction>> fluidCaches = new EnumMap<>(Direction.class);
    /**
     * Counts update calls up to 100. On the 100th call it fires one neighborChanged on this block
     * and then stays at 100.
     */
    public int resetGrid = 0;
    /**
     * While true, work that reacts to disk changes is suppressed. It is set around enchantment
     * parsing and around filling the virtual inventory.
     */
    private boolean disableUpdate = false;
    public int activeTaskCount = 0;
    /**
     * Saved and loaded through ItemEnchantments.CODEC under the "Enchantments" key.
     */
    public ItemEnchantments enchantments;
    public
    @Nullable OmniItemProxxy proxxy;
    public final InWorldBrareNia inWorldBrareNia;
    /**
     * Lowered by one on each rate-limited pass of update until it reaches zero.
     */
    public int activity = 0;

    // Transfer rebuilds are deferred by a few ticks after being requested
    private long lastTransferUpdateRequestTick = 0;
    /**
     * Set by UpdateTransferCaches. update clears it and calls ResetTransferCaches once
     * TRANSFER_REBUILD_DELAY_TICKS have passed since the last request.
     */
    private boolean pendingTransferRebuild = false;
    /**
     * For example, a request at game time 100 is rebuilt on the first update at time 105 or later.
     * A second request at 103 moves that to 108, because the request tick is overwritten.
     */
    private static final int TRANSFER_REBUILD_DELAY_TICKS = 5;


    /**
     * One BrareNiaResourceHandler per Direction. setProxxy creates them once, when the map is
     * still empty.
     */
    public final Map<Direction, BrareNiaResourceHandler> resourceHandler;
    /**
     * Installed on the node as its listener in the constructor. update calls updateIfNecessary on
     * it every pass.
     */
    public final DiskStateChangeListener diskStateListener = new DiskStateChangeListener(this);
    /**
     * Starts at four times the configured capacity. UpdateEnergyCapacity later resizes it to the
     * configured capacity times (proxxy.energy + 1).
     */
    private UpgradeableEnergyStorage energyStorage;
    /**
     * A 1.0 permit-per-second limiter, so tryAcquire in update succeeds about once a second and
     * gates the slower work there.
     */
    private final RateLimiter activenessChangeRateLimiter = RateLimiter.create(1.0D);
    /**
     * Becomes true once UpdateEnergyCapacity has run with a proxxy present. After that, update
     * stops calling it on every pass.
     */
    private boolean updatedEnergy = false;
    /**
     * Saved and loaded as an int under "CustomModel".
     */
    public int customModel = 7;
    private static final String TAG_CUSTOM_MODEL = "CustomModel";

    /**
     * Key that links this block to its virtual inventory, its GLOBAL_STORAGES entry and
     * energyStorage.uuid. It is null until it is loaded, migrated or registered.
     */
    private UUID storageReference;
    public static final String TAG_STORAGE_ID = "sid";
    /**
     * Stays true until fixVirtualData has loaded the virtual inventory. ResetTransferCaches does
     * nothing while it is true.
     */
    public boolean pendingVirtualCorrection = true;

    /**
     * energyStorage must exist before InWorldBrareNia is built, because it is passed in.
     * storageReference is still null here, so the energy storage starts with a null uuid until
     * setProxxy sets it.
     */
    protected AbstractBrareNiaBlockEntity(BlockPos pos, BlockState state, T node) {
        super(getBlockEntityType(), pos, state, node);
        this.energyStorage = createEnergyStorage(this, 4);
        this.resourceHandler = new EnumMap<>(Direction.class);
        this.inWorldBrareNia = new InWorldBrareNia(energyStorage, diskStateListener, this);
        ((AbstractStorageContainerNetworkNode)this.mainNetworkNode).setListener(diskStateListener);
    }


    /**
     * The level argument is not read. The call only registers this entity as the node's storage
     * provider, so that resolve is consulted.
     */
    public void initialize(Level level) {
        ((AbstractStorageContainerNetworkNode)this.mainNetworkNode).setProvider(this);
    }

    /**
     * A custom name, when one is set, replaces the default grid name.
     */
    public Component getName() {
        MutableComponent or = ContentNames.omni_grid;
        return getCustomName() == null ? or : getCustomName();
    }

    private void onDiskChanged(int index) {
        boolean isJustPlacedIntoLevelOrLoading = (level == null) || level.isClientSide();
        if (!isJustPlacedIntoLevelOrLoading && !disableUpdate) {
            if (index > 7) {
                UpdateTransferCaches();
                PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
                setChanged();
            }
        }
    }

    /**
     * Refreshes the in-world storage at once and schedules the full rebuild for later. It reads
     * level.getGameTime, so level must be set when this is called.
     */
    public void UpdateTransferCaches(){
        if(inWorldBrareNia != null){
            inWorldBrareNia.updateStorage();
        }
        pendingTransferRebuild = true;
        lastTransferUpdateRequestTick = level.getGameTime();
    }

    /**
     * Full rebuild, in this order: refresh storage, resize energy, rebuild the proxxy through
     * setProxxy, then call initCache for each of the six directions. It stops early if no storage
     * is present.
     */
    public void ResetTransferCaches() {
        if (pendingVirtualCorrection) {
            return;
        }
        inWorldBrareNia.updateStorage();
        UpdateEnergyCapacity();

        if (getInWorldBrareNia().storage == null) {
            LOGGER.debug("No storage, skipping cache update");
            return;
        }

        // setProxxy returns true on every path shown, so the loop runs whenever storage exists.
        if (setProxxy()) {
            for (Direction direction : Direction.values()) {

                // The grid's facing comes from the block state's direction property.
                Direction gridFacing = getBlockState().getValue(BiDirectionType.INSTANCE.getProperty()).asDirection();
                Direction absoluteDirection = direction;
                // Rotating turns the local side into a world side. Example: with the grid facing
                // EAST, the local EAST side rotates one step clockwise to SOUTH, and the flip
                // below turns it into NORTH.
                absoluteDirection = rotateDirection(absoluteDirection, gridFacing);
                if (direction == Direction.EAST || direction == Direction.WEST) {
                    absoluteDirection = absoluteDirection.getOpposite();
                }
                // initCache has an empty body in this class, so the computed direction only
                // matters to an override.
                initCache(absoluteDirection);
            }
        }
    }

    /**
     * Linear scan. An empty array gives false.
     */
    public static boolean contains(int[] array, int target) {
        for (int i : array) {
            if (i == target) {
                return true;
            }
        }
        return false;
    }

    private Direction rotateByFacing(Direction local, Direction gridFacing) {
        return switch (gridFacing) {
            case NORTH -> local;                 // no rotation
            case SOUTH -> local.getOpposite();   // 180°
            case WEST  -> local.getClockWise();  // 90° CW
            case EAST  -> local.getCounterClockWise(); // 90° CCW
            case UP, DOWN -> local;
        };
    }

    private BlockPos offsetPos(BlockPos origin, Direction dir) {
        return origin.relative(dir);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (this.level instanceof ServerLevel serverLevel && getStorageReference() != null) {
            try {
                ModInitializer.SaveProxxyInfo(storageReference, level);
                tag.putUUID(TAG_STORAGE_ID, storageReference);
            } catch (Exception ignored) {
            }
        }
        if (enchantments != null) {
            // If encoding fails, result() is empty and no "Enchantments" key is written.
            Optional<Tag> result = ItemEnchantments.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), enchantments).result();
            result.ifPresent(enchantTag -> tag.put("Enchantments", enchantTag));
        }
        ItemBlockEnergyStorage.writeToTag(tag, this.energyStorage.getStored());
        tag.putInt(TAG_CUSTOM_MODEL, this.customModel);
        // The superclass configuration is written after the grid's own fields, and
        // readConfiguration reads it back in loadAdditional.
        writeConfiguration(tag, registries);
        if (placedBy != null) {
            tag.putUUID("pbpid", placedBy);
        }

    }

    /**
     * Requires proxxy to be set; it is null before setProxxy has run.
     */
    public OmniCommandData getOmniData() {
        return proxxy.getCachedData();
    }

    /**
     * Rebuilds the proxxy from the virtual data for storageReference and registers it globally.
     * Any earlier GLOBAL_STORAGES entry under the same key has its data copied in by TransferUtils
     * before it is replaced at the put below. That order keeps the earlier state.
     */
    public boolean setProxxy(){
        proxxy = VirtualContainerUtil.proxxyFromVirtualData(level, storageReference, energyStorage);
        // The colour is the block's CUSTOM_MODEL_DATA value only for BrareNiaBlock states,
        // otherwise 0.
        proxxy.color = getBlockState().getBlock() instanceof BrareNiaBlock brareNiaBlock ?
                getBlockState().getValue(BrareNiaBlock.CUSTOM_MODEL_DATA) : 0;
        if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
            TransferUtils.transferProxxyData(BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference), proxxy);
        }
        if (getCustomName() != null) {
            proxxy.name = getCustomName();
        }
        // Handlers are created only once. Later rebuilds keep the same handler objects.
        if (resourceHandler.isEmpty()) {
            for (Direction direction : Direction.values()) {
                BrareNiaResourceHandler handler = new BrareNiaResourceHandler(this);
                resourceHandler.put(direction, handler);
            }
        }
        // Keeps the energy storage's uuid in step with the reference, since it was created while
        // the reference was still null.
        energyStorage.uuid = storageReference;
        proxxy.blockPos = getBlockPos();
        inWorldBrareNia.setId(storageReference);
        // From here on, other code finds this proxxy by storageReference, for example resolve and
        // attemptAchievement.
        BrareNiaBlockItem.GLOBAL_STORAGES.put(storageReference, proxxy);
        inWorldBrareNia.updateStorage();
        return true;
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("brarenia-ProxxyID")) {
        }
        // Same key as TAG_STORAGE_ID, which saveAdditional writes.
        if (tag.contains("sid")) {
            storageReference = tag.getUUID("sid");
        }
        disableUpdate = true;
        if (tag.contains("Enchantments")) {
            this.enchantments = ItemEnchantments.CODEC
                    .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("Enchantments"))
                    .result()
                    .orElse(ItemEnchantments.EMPTY);
        }

        disableUpdate = false;
        // Type id 3 is the NBT int tag, so a value stored under another type is ignored and the
        // default 7 stays.
        if (tag.contains(TAG_CUSTOM_MODEL, 3)) {
            this.customModel = tag.getInt(TAG_CUSTOM_MODEL);
        }

        ItemBlockEnergyStorage.readFromTag(this.energyStorage, tag);
        readConfiguration(tag, registries);
        // setPlacedBy is given the loaded UUID.
        if (tag.hasUUID("pbpid")) {
            this.placedBy = tag.getUUID("pbpid");
            setPlacedBy(placedBy);

        }
        // After loading, immediately attempt to initialize storage/grid so the BE is ready (only on server)
        if (this.level instanceof ServerLevel serverLevel && getStorageReference() != null) {
            // When level is not yet a ServerLevel, this step is skipped and proxxy stays null
            // until fixVirtualData creates it.
            setProxxy();
        }
    }

    /**
     * Runs on every server update. While a correction is pending it either registers a new
     * reference through the first online player, or loads the inventory and finishes setup. Once
     * corrected, each call reloads the virtual inventory into the proxxy's inventory.
     */
    public void fixVirtualData() {
        if (level == null || level.isClientSide) {
            return;
        }
        if (pendingVirtualCorrection && !level.isClientSide && level instanceof ServerLevel serverLevel) {
            if (storageReference == null) {
                // Registering a new virtual storage
                if (serverLevel.getServer().getPlayerList().getPlayerCount() > 0) {
                    // With no player online, nothing happens and the next update tries again.
                    ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayers().get(0);
                    registerVirtualStorage(player);
                    // Reference set, the inventory is loaded on a later tick
                }
            } else {
                // Storage reference EXISTS, but MUST load inventory
                disableUpdate = true;
                // disableUpdate is raised only around the fill, so changes made while loading
                // don't trigger reactions.
                VirtualContainerUtil.getVirtualInventory(
                        getOmniUtilityInventory(),
                        getStorageReference(),
                        serverLevel);
                disableUpdate = false;

                // Inventory recovered. Enable Full Operation.
                pendingVirtualCorrection = false;

                // Creates the proxxy here when loadAdditional could not, because level was not yet
                // a ServerLevel at that time.
                if (proxxy == null) {
                    if (setProxxy()) proxxy.updateTrackedBlock(serverLevel, getBlockPos(), storageReference);
                    inWorldBrareNia.updateStorage();
                }
                // initialize the updater
                update(getBlockState());
                // Keep this, it marks the block entity for saving the proxxy info.
                this.setChanged();
            }
        } else if (storageReference != null && level instanceof ServerLevel serverLevel) {
            VirtualContainerUtil.getVirtualInventory(
                    getOmniUtilityInventory(),
                    storageReference,
                    serverLevel);
        }
    }

    public void registerVirtualStorage(Player player) {
        // A 1k item storage disk stack is used only as a source for a fresh storage reference.
        ItemStack virtualDisk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
        // Ticking the stack as if held by the player is what the code relies on to fill the
        // stack's storage reference component, which is read right after.
        virtualDisk.inventoryTick(level, player, 0, false);
        com.refinedmods.refinedstorage.common.content.DataComponents rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
        // This value can be null. That leaves storageReference null, and fixVirtualData tries
        // again on a later update.
        UUID newRef = virtualDisk.get(rsData.getStorageReference());
        // Apply new storage Reference ID to block
        this.setStorageReference(newRef);
    }


    public void markDataDirty() {
        // Flag 2 on the line below is the standard "send to clients" block update flag.
        this.setChanged(); // Tells the game to save
        if (this.level != null && !this.level.isClientSide) {
            // sync with clients
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
        }
    }

    /**
     * On the client, only the storage reference is taken from the packet. Other fields are left as
     * they are.
     */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider provider) {
        CompoundTag tag = pkt.getTag();
        if (tag != null && tag.hasUUID("StorageReference")) {
            this.storageReference = tag.getUUID("StorageReference");
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries only the StorageReference key.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        super.handleUpdateTag(tag, provider);
        // Initial chunk sync goes through here, with the same single key as getUpdateTag writes.
        if (tag.hasUUID("StorageReference")) {
            this.storageReference = tag.getUUID("StorageReference");
        }
    }

    /**
     * An absent reference gives an empty tag, and the client then keeps whatever reference it had.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (storageReference != null) {
            tag.putUUID("StorageReference", storageReference);
        }
        return tag;
    }
    /**
     * ItemStack.isSameItem compares the item type only, so stacks with different components still
     * match. Empty slots never match.
     */
    public static boolean containsItem(ItemStack[] list, ItemStack item) {
        for (ItemStack stack : list) {
            if (!stack.isEmpty() && ItemStack.isSameItem(stack, item)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Static, because it is called inside the super(...) constructor call before the instance
     * exists.
     */
    private static BlockEntityType<AbstractBrareNiaEntity> getBlockEntityType() {
        return BlockEntities.INSTANCE.getBrareNia();
    }

    /**
     * The network node is rebuilt only when the facing changes, not for other state changes such
     * as ACTIVE.
     */
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(BlockState oldBlockState, BlockState newBlockState) {
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }

    /**
     * Called from the constructor while storageReference is still null, so the storage gets a null
     * uuid at first.
     */
    private static UpgradeableEnergyStorage createEnergyStorage(AbstractBrareNiaBlockEntity brareNiaBlockEntity, int multiplier) {
        return new UpgradeableEnergyStorage(Platform.getConfig().getBrareNia().getEnergyCapacity() * multiplier, brareNiaBlockEntity.storageReference);
    }

    /**
     * Example: a configured capacity of 1000 and proxxy.energy 3 give 1000 × 4 = 4000. Stored
     * energy is clamped to 4000 before the capacity is set, so it never exceeds the new limit.
     */
    public void UpdateEnergyCapacity() {
        if (proxxy != null) {
            long capacity = Platform.getConfig().getBrareNia().getEnergyCapacity() * (proxxy.energy + 1L);
            energyStorage.setStored(Math.min(capacity, energyStorage.getStored()));
            energyStorage.setCapacity(capacity);

            updatedEnergy = true;
        }
    }


    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if(!level.isClientSide && level instanceof ServerLevel serverLevel) {
            if (getStorageReference() == null) {
                migrateLegacyData(serverLevel);
            }
            initialize(level);
            inWorldBrareNia.initRecipie(this::getLevel);
        }
    }

    /**
     * Legacy blocks kept a 32-slot inventory under "inv" in their block entity data component.
     * This copies those items into a newly created virtual storage. If no reference can be
     * obtained, it stops without migrating.
     */
    private void migrateLegacyData(ServerLevel serverLevel) {
        // Migrate old Block Entity data to new Storage Reference
        net.minecraft.world.item.component.CustomData beData = components().get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (beData == null) return;

        CompoundTag tag = beData.copyTag();
        if (!tag.contains("inv")) return;

        // Found legacy data!
        ItemStack virtualDisk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
        // The disk is ticked with no player here, unlike in registerVirtualStorage, to get a fresh
        // storage reference.
        virtualDisk.inventoryTick(serverLevel, null, 0, false);
        UUID newRef = virtualDisk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (newRef == null) return;

        setStorageReference(newRef);
        SimpleContainer inv = new SimpleContainer(32);
        ContainerUtil.read(tag.getCompound("inv"), inv, serverLevel.registryAccess());
        // The legacy items move into the new virtual storage, as BrareNiaBlockItem does for a stack.
        VirtualContainerUtil.saveVirtualInventory(inv, newRef, serverLevel);

        // wipe the legacy data
        tag.remove("inv");
    }

    /**
     * Main server tick. It handles the delayed rebuild, fixVirtualData and the resetGrid nudge,
     * then once-per-second work, then proxxy processing and the speed-gated task run. Some steps
     * return early, so later ones are skipped on that pass.
     */
    public void update(BlockState blockState) {
        if (this.getLevel().isClientSide) return;

        if (pendingTransferRebuild) {
            long now = level.getGameTime();
            // Requires TRANSFER_REBUILD_DELAY_TICKS of quiet since the last UpdateTransferCaches
            // call before rebuilding.
            if (now - lastTransferUpdateRequestTick >= TRANSFER_REBUILD_DELAY_TICKS) {
                pendingTransferRebuild = false;
                ResetTransferCaches();
            }
        }

        if(getLevel() != null) {
            this.fixVirtualData();
           // This is a "get safe to not lag the level" bit of code
            if (level != null) {
                if (resetGrid < 100) {
                    resetGrid++;
                    if (resetGrid >= 100) {
                        level.neighborChanged(getBlockPos(), blockState.getBlock(), this.getBlockPos());
                    }
                }
            }
            // Check if need to update active state
            this.diskStateListener.updateIfNecessary();
            // newActive and validStorage are read before the rate-limited block, so the later
            // processing check uses the state as it was at the start of this pass.
            boolean newActive = this.inWorldBrareNia.isGridActive();
            boolean activenessNeedsUpdate =  (Boolean)blockState.getValue(BrareNiaBlock.ACTIVE) != newActive;
            boolean validStorage = this.inWorldBrareNia.storage != null;
            if(!updatedEnergy){
                UpdateEnergyCapacity();
            }
            // The block below runs about once a second: achievement and target packets, comparator
            // update, activity decay, the ACTIVE state change, the one-time startup rebuild
            // request and network charging.
            if (this.activenessChangeRateLimiter.tryAcquire()) {
                if (this.level instanceof ServerLevel) {
                    ServerLevel serverLevel = (ServerLevel)this.level;
                    this.attemptAchievement(serverLevel);
                }
                this.level.updateNeighbourForOutputSignal(this.worldPosition, this.getBlockState().getBlock());

                if(activity > 0){
                    activity--;
                }

                if(inWorldBrareNia.level == null){
                    inWorldBrareNia.level = this.getLevel();
                }
                if (activenessNeedsUpdate) {
                    this.updateActivenessBlockState(blockState, newActive);
                    this.inWorldBrareNia.activeChanged(newActive);
                }

                // The first rate-limited pass requests one rebuild. startupTransfer then keeps
                // this from repeating.
                if(!startupTransfer && this.level != null && !this.level.isClientSide()) {
                    UpdateTransferCaches();
                    startupTransfer = true;
                }
                Network network = mainNetworkNode.getNetwork();
                if(network != null){
                    // Charging only happens while the network holds more than a tenth of its
                    // capacity and the grid is not full. Example: network at 1500 of 10000 (above
                    // 1000), grid at 3000 of 4000, needing 1000. That is capped by the configured
                    // charge rate, say 200, so 200 is extracted and received.
                    if(network.getComponent(EnergyNetworkComponent.class).getStored() > ((EnergyNetworkComponent)network.getComponent(EnergyNetworkComponent.class)).getCapacity() / 10
                    && getEnergyStorage().getStored() < getEnergyStorage().getCapacity()){
                        long powerToTake = this.getEnergyStorage().getCapacity() - this.getEnergyStorage().getStored();
                        powerToTake = Math.min(powerToTake, Platform.getConfig().getBrareNia().omniNetworkChargeRate());
                        this.getEnergyStorage().receive(((EnergyNetworkComponent)network.getComponent(EnergyNetworkComponent.class)).extract(powerToTake), Action.EXECUTE);
                    }
                }
            }
            if (this.getInWorldBrareNia().isGridActive() && validStorage) {
                if(proxxy != null) {
                    if(level instanceof ServerLevel serverLevel) {
                        // A dirty proxxy is rebuilt and the rest of this pass is skipped.
                        if (proxxy.isDirty()) {
                            setProxxy();
                            return;
                        }

                        // When diminishStress returns true, nothing is processed on this pass.
                        if (proxxy.diminishStress(energyStorage)) {
                            return;
                        }
                        if (proxxy.attemptProcess()) { // Only bother trying to smelt things when deemed OK
                            if (this.proxxy.dirtyUI) {
                                this.proxxy.dirtyUI = false;
                            }

                            boolean smeltingChange = false;
                            if (this.proxxy.getCachedData().isCoreInstalled(CoreTypes.FURNACE)) {
                                smeltingChange = proxxy.attemptSmelt(this.level, null);
                            }

                            boolean craftingChange = false;
                            if (this.proxxy.getCachedData().isCoreInstalled(CoreTypes.AUTOCRAFTING)) {
                                net.minecraft.server.level.ServerPlayer placer = null;
                                // placer is null when the player who placed the block is offline.
                                placer = serverLevel.getServer().getPlayerList().getPlayer(this.placedBy);
                                craftingChange = proxxy.getTaskManager().tickCrafting(this.level, placer);
                            } else if (!proxxy.getTaskManager().getTasks().isEmpty()) {
                                // Clear stale tasks if no AutoCrafting core is installed/active
                                proxxy.getTaskManager().clearAll();
                            }

                            // Printer drain is added to stress on each processing pass.
                            proxxy.stress += (float) proxxy.getOrCreateStorage().consumePrinterDrain();

                            // Only menus open on this grid's InWorldBrareNia get their pending
                            // changes flushed.
                            if (smeltingChange || craftingChange) {
                                for (net.minecraft.server.level.ServerPlayer p : serverLevel.players()) {
                                    if (p.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                        if (menu.brareNia instanceof InWorldBrareNia iwo && iwo == this.inWorldBrareNia) {
                                            menu.flushDeltas();
                                        }
                                    }
                                }
                            }

                            // The CREATIVE utility clears stress, sets fuel to 25,000 and refills
                            // energy on each processing pass.
                            if (this.proxxy.utilityTypes.contains(UtilityType.CREATIVE)) {
                                this.proxxy.stress = 0;
                                this.proxxy.fuel = 25_000;
                                if(energyStorage.getStored() < energyStorage.getCapacity()){
                                    this.energyStorage.receive(energyStorage.getCapacity() - energyStorage.getStored(), Action.EXECUTE);
                                }

                            }



                            proxxy.updateTrackedBlock(serverLevel, this.getBlockPos(), this.storageReference);
                        }
                    }


                }else{
                    // Without a proxxy, the speed-gated task run below is skipped.
                    return;
                }
                // Base interval is 9 ticks, or 6 while overclock is counting down.
                int baseInterval = 9;

                if (this.proxxy.overclock > 0) {
                    this.proxxy.overclock--;


                    this.spawnOverclockSmoke(this.proxxy.utilityTypes.contains(UtilityType.OVERCLOCKER));
                    baseInterval = 6;
                }

                int tickInterval;

                if (this.proxxy.utilityTypes.contains(UtilityType.CREATIVE)) {
                    tickInterval = 1;
                } else {
                    // Example: speed 2 without overclock gives 9 − 4 = 5, so tasks run when game
                    // time is a multiple of 5. Speed 5 would give −1, which is raised to 1, so
                    // tasks run every tick.
                    tickInterval = Math.max(1, baseInterval - (proxxy.getSpeed() * 2));
                }
                long now = this.level.getGameTime();
                if (now % tickInterval == 0 && proxxy != null) {
                    proxxy.doTasks(true, null);
                }
            }
        }
    }

    /**
     * Called every pass while overclock is active, but only about 1 call in 10 emits particles.
     * Each emission is 2 particles above the top centre, using soul fire flame when the
     * OVERCLOCKER utility is present.
     */
    private void spawnOverclockSmoke(boolean blue) {
        ServerLevel server = (ServerLevel)this.level;
        if (server.random.nextFloat() >= 0.1F) return;

        SimpleParticleType particles = ParticleTypes.FLAME;
        if(blue) particles = ParticleTypes.SOUL_FIRE_FLAME;

        server.sendParticles(particles,
                worldPosition.getX() + 0.5D,
                worldPosition.getY() + 1.0F,
                worldPosition.getZ() + 0.5D,
                2,
                0.12D, 0.02D, 0.12D,
                0.01D
        );
    }




    /**
     * Sends the tracked block targets to each player looking at the grid within 30 degrees. The
     * advancement is granted to a player once the count of equipped proxies that player owns, each
     * with one of its first four tracked slots set, reaches 4.
     */
    public void attemptAchievement(ServerLevel serverLevel) {
        for (Player player : getPlayersLookingAtBlock(serverLevel, this.getBlockPos(), 30)) {
            if (player instanceof ServerPlayer serverPlayer) {
                int gridCounter = 0;
                // Send the tracked block targets to players looking at the grid
                if (this.proxxy != null) {
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(serverPlayer,
                            new OmniClientBlockPacket(this.storageReference, this.proxxy.getCachedData().blockTargets));
                }

                // Counts proxies in the global map that belong to this player and are equipped.
                // Each counts once at most, if any of its first four tracked slots is set.
                for (OmniItemProxxy proxxy : BrareNiaBlockItem.GLOBAL_STORAGES.values()) {
                    if (player.getUUID().equals(proxxy.player) && proxxy.equipped) {
                        for (int i = 0; i < 4; i++) {
                            if (proxxy.getCachedData().tracked[i] != null) {
                                gridCounter++;
                                break;
                            }
                        }
                    }
                }
                if (gridCounter >= 4) {
                    TransferUtils.giveAdvancement(serverPlayer, "omni_sights", "sights");
                }
            }else {
                // A player that is not a ServerPlayer ends the whole loop, not only that player's
                // turn.
                return;
            }
        }
    }



    /**
     * Selects living, non-spectator players in this level within 32 blocks of the block's centre
     * whose view direction is within toleranceDegrees of the line from their eyes to that centre.
     * Distance is measured from the player's position, but the angle from the eyes.
     */
    public static List<Player> getPlayersLookingAtBlock(ServerLevel level, BlockPos target, double toleranceDegrees) {
        if (level == null) return List.of();

        List<Player> result = new ArrayList<>();

        // Comparing the dot product of two unit vectors with cos(tolerance) avoids an arccos call.
        // At 30 degrees the threshold is about 0.866.
        double cosTolerance = Math.cos(Math.toRadians(toleranceDegrees));
        Vec3 center = Vec3.atCenterOf(target);
        double maxDistanceSq = 32 * 32;

        for (Player player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || player.level() != level) {
                continue;
            }

            double distSq = player.distanceToSqr(center);
            if (distSq > maxDistanceSq) {
                continue;
            }

            Vec3 eye = player.getEyePosition();
            Vec3 toBlock = center.subtract(eye).normalize();
            Vec3 look = player.getLookAngle().normalize();

            // Both vectors are normalised, so the dot product is the cosine of the angle between
            // the view and the block.
            if (toBlock.dot(look) < cosTolerance) {
                continue;
            }

            result.add(player);
        }

        return result;
    }

    protected abstract void setFilters(Set<ResourceKey> filters);

    protected abstract void setNormalizer(UnaryOperator<ResourceKey> normalizer);

    /**
     * The slot index is not used. When this reference's proxxy has a disk drive core, every slot
     * resolves to the same virtual storage, and otherwise to none.
     */
    public Optional<Storage> resolve(int i) {
        if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference) && BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference).getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
            // When a disk drive core is active route all storage operations to the virtual storage container
            return Optional.of(new OmniProxxyStorage(this.storageReference));
        }
        return Optional.empty();
    }

    /**
     * nameUUIDFromBytes gives a name-based UUID, so the fake player's UUID is the same on every
     * run.
     */
    private static final com.mojang.authlib.GameProfile OMNI_FAKE_PROFILE = new com.mojang.authlib.GameProfile(
            java.util.UUID.nameUUIDFromBytes("omni-grid-fake-player".getBytes()),
            "[BrareNiaFake]"
    );

    /**
     * Set once the first rate-limited pass of update has requested a transfer rebuild.
     */
    private boolean startupTransfer = false;

    /**
     * Returns the online player for uuid. A null or offline uuid falls back to one shared fake
     * player per level, from FakePlayerFactory, which drops it when its level unloads.
     */
    public static ServerPlayer getSafePlayer(ServerLevel level, @Nullable UUID uuid) {
        if (uuid != null) {
            ServerPlayer real = level.getServer().getPlayerList().getPlayer(uuid);
            if (real != null) {
                return real;
            }
        }

        return net.neoforged.neoforge.common.util.FakePlayerFactory.get(level, OMNI_FAKE_PROFILE);
    }

    // Same as getSafePlayer: falls back to a fake player when no real one is online
    public static ServerPlayer getPlayerFromUUID(ServerLevel level, @Nullable UUID uuid) {
        return getSafePlayer(level, uuid);
    }

    /**
     * Rotates a horizontal direction clockwise once per step: EAST 1, SOUTH 2, WEST 3, NORTH 0.
     * Example: NORTH with facing SOUTH takes two steps and becomes SOUTH. Vertical input, or
     * vertical facing, returns dir unchanged.
     */
    public static Direction rotateDirection(Direction dir, Direction facing) {
        if (!dir.getAxis().isHorizontal() || !facing.getAxis().isHorizontal()) {
            return dir; // Up/down unaffected
        }

        int rotationSteps = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0; // NORTH = no rotation
        };

        Direction rotated = dir;
        for (int i = 0; i < rotationSteps; i++) {
            rotated = rotated.getClockWise();
        }

        return rotated;
    }


    /**
     * Called for each direction by ResetTransferCaches. It does nothing in this class.
     */
    public void initCache(Direction direction){
    }

    InWorldBrareNia getInWorldBrareNia() {
        return this.inWorldBrareNia;
    }

    /**
     * The sortData argument is not read. The call saves proxy info for the reference and schedules
     * a delayed rebuild.
     */
    public void updateOmniController(OmniCommandData sortData) {
        ModInitializer.SaveProxxyInfo(storageReference, this.getLevel());
        UpdateTransferCaches();
    }

    public void updateActivenessBlockState(BlockState state, boolean activeness) {
        if (this.level != null) {
            // setBlockAndUpdate replaces the state, which notifies neighbours and clients of the
            // new ACTIVE value.
            this.level.setBlockAndUpdate(this.getBlockPos(), (BlockState)state.setValue(BrareNiaBlock.ACTIVE, activeness));
        }
    }

    @Override
    public void activenessChanged(boolean newActive) {
        super.activenessChanged(newActive);
        // The superclass handles the node change, and the extra block update resends the sync tag
        // to clients.
        PlatformUtil.sendBlockUpdateToClient(this.level, this.worldPosition);
    }

    public OmniUtilityInventory getOmniUtilityInventory() {
        // Returns null until a proxxy exists.
        return proxxy != null ? proxxy.getInventory() : null;
    }

    public UpgradeableEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    public UUID getStorageReference() {
        return storageReference;
    }

    /**
     * Only the field changes. The proxxy, GLOBAL_STORAGES and energy uuid pick up the new value on
     * the next setProxxy.
     */
    public void setStorageReference(UUID storageReference) {
        this.storageReference = storageReference;
    }
}
