/*
 * Ties a placed grid block to a virtual storage named by the storageReference UUID and turns that
 * UUID into an OmniStorageProxy that other grids find through BrareNiaBlockItem.GLOBAL_STORAGES.
 * The server-side update() tick runs the work in order: a deferred rebuild of the per-side
 * resource handlers, checking the virtual data, a once-per-second pass for activeness, charging
 * and achievements, then smelting, crafting and periodic proxy tasks. loadAdditional clears the
 * proxy state, and getProxy, setProxxy or fixVirtualData resolve it again on demand. Clients
 * receive only the storage reference, through getUpdateTag and handleUpdateTag or onDataPacket.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.mojang.authlib.GameProfile;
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
import com.refinedmods.refinedstorage.common.support.direction.BiDirection;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grid block entity that links a placed block to a virtual storage through its storageReference
 * UUID. All processing, charging and crafting run server side from update(). The proxy is resolved
 * lazily and cached in BrareNiaBlockItem.GLOBAL_STORAGES under the same UUID.
 */
public abstract class AbstractBrareNiaBlockEntity<T extends AbstractStorageContainerNetworkNode> extends AbstractBaseNetworkNodeContainerBlockEntity<T> implements AbstractStorageContainerNetworkNode.Provider {
    /**
     * Key that migrateLegacyData looks for in the block entity data component to find an old
     * inline disk inventory.
     */
    public static final String TAG_DISK_INVENTORY = "inv";
    private static final String TAG_DISKS = "disks";
    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractBrareNiaBlockEntity.class);

    /**
     * UUID of the placing player, saved under "pbpid"; update looks it up among online players to
     * run autocrafting on their behalf.
     */
    private UUID placedBy;
    private final Map<Direction, BlockCapabilityCache<IEnergyStorage, Direction>> energyCaches = new EnumMap<>(Direction.class);
    private final Map<Direction, BlockCapabilityCache<IItemHandler, Direction>> containerCaches  = new EnumMap<>(Direction.class);
    private final Map<Direction, BlockCapabilityCache<IFluidHandler, Direction>> fluidCaches = new EnumMap<>(Direction.class);
    /**
     * Counts server ticks up to 100; at 100, update fires one neighborChanged on this block, and
     * the counter then stays at 100.
     */
    public int resetGrid = 0;
    /**
     * Raised only while loadAdditional parses enchantments; onDiskChanged returns early while it
     * is set.
     */
    private boolean disableUpdate = false;
    /**
     * Copied from the proxy's activeTasks each time update runs doTasks.
     */
    public int activeTaskCount = 0;
    public ItemEnchantments enchantments;
    /**
     * Null until resetProxy builds a proxy; loadAdditional clears it so the loaded storage id is
     * resolved again.
     */
    public @Nullable OmniStorageProxy proxxy;
    public InWorldBrareNia inWorldBrareNia;
    /**
     * Lowered by one on each rate-limited pass of update until it reaches zero.
     */
    public int activity = 0;
    /**
     * Together with pendingTransferRebuild this debounces handler rebuilds: each
     * UpdateTransferCaches call moves the request tick forward, and update rebuilds only once
     * TRANSFER_REBUILD_DELAY_TICKS have passed since the latest request. Example: requests at
     * ticks 100 and 103 trigger ResetTransferCaches at tick 108.
     */
    private long lastTransferUpdateRequestTick = 0L;
    private boolean pendingTransferRebuild = false;
    private static final int TRANSFER_REBUILD_DELAY_TICKS = 5;
    /**
     * One handler per side, filled by initCache during ResetTransferCaches; the same object serves
     * the item and the fluid capability, and a side not yet built returns null.
     */
    public final Map<Direction, BrareNiaResourceHandler> resourceHandler = new EnumMap<>(Direction.class);

    /**
     * Besides marking the block dirty, this rebinds the node provider on the server each time.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        if (level != null && !level.isClientSide()) {
            initialize(level);
        }
    }

    public IItemHandler getItemHandler(@Nullable Direction side) {
        return resourceHandler.get(side);
    }

    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        return resourceHandler.get(side);
    }

    /**
     * Shared by the network node and the InWorldBrareNia; update calls updateIfNecessary on it
     * every server tick.
     */
    public final  DiskStateChangeListener diskStateListener = new DiskStateChangeListener(this);
    private UpgradeableEnergyStorage energyStorage;
    /**
     * Holds one permit per second, and tryAcquire does not block, so the guarded block in update
     * runs at most about once a second.
     */
    private final RateLimiter activenessChangeRateLimiter = RateLimiter.create(1.0);
    /**
     * Set once the capacity has been sized from the proxy, so update stops calling
     * UpdateEnergyCapacity every tick.
     */
    private boolean updatedEnergy = false;

    public int customModel = 7;
    private static final String TAG_CUSTOM_MODEL = "CustomModel";
    public static final String TAG_STORAGE_ID = "sid";
    /**
     * Stays true until fixVirtualData finds the repository data and a ready proxy; until then
     * ResetTransferCaches does nothing.
     */
    public boolean pendingVirtualCorrection = true;

    protected AbstractBrareNiaBlockEntity(BlockPos pos, BlockState state, T node) {
        super(
                BlockEntities.INSTANCE.getBrareNia(),
                pos,
                state,
                node
        );
        // The starting capacity is the configured capacity times four; UpdateEnergyCapacity
        // resizes it once a proxy exists.
        this.energyStorage = createEnergyStorage(this,4);
        this.mainNetworkNode.setListener(diskStateListener);
    }

    public void initialize(Level level) {
        // Makes the node call resolve on this block entity to obtain its storage.
        this.mainNetworkNode.setProvider(this);
    }

    @Override
    public Component getName() {
        MutableComponent defaultName = ContentNames.omni_grid;
        return getCustomName() == null ? defaultName : getCustomName();
    }

    /**
     * Ignored on the client, before a level is set, while disableUpdate is raised, and for index 7
     * or below; otherwise it schedules a handler rebuild, pushes a block update to clients and
     * marks the block changed.
     */
    private void onDiskChanged(int index) {
        boolean isJustPlacedIntoLevelOrLoading = level == null || level.isClientSide();
        if (isJustPlacedIntoLevelOrLoading) return;
        if (disableUpdate || index <= 7){return;}//drop out during startup;
        UpdateTransferCaches();
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
        setChanged();
    }

    /**
     * Refreshes the grid's storage at once but only schedules the handler rebuild, which update
     * carries out later; level must be set, since the request tick is read from it.
     */
    public void UpdateTransferCaches() {
        if(inWorldBrareNia!=null) inWorldBrareNia.updateStorage();
        pendingTransferRebuild = true;
        lastTransferUpdateRequestTick = level.getGameTime();
    }

    /**
     * Returns without doing anything until fixVirtualData has cleared pendingVirtualCorrection,
     * then refreshes storage and energy capacity before touching handlers.
     */
    public void ResetTransferCaches() {
        if (pendingVirtualCorrection) return;
        inWorldBrareNia.updateStorage();
        UpdateEnergyCapacity();

        if (getInWorldBrareNia().storage == null) {
            LOGGER.debug("No storage, skipping cache update");
            return;
        }

        // For each of the six sides, the side is turned by the block's facing and east/west
        // results are flipped. Example, facing EAST: NORTH goes to EAST, while EAST goes to SOUTH
        // and then to NORTH. The mapping stays one-to-one, so every side gets a handler; existing
        // handlers are kept.
        if(setProxxy()) {
            for (Direction direction : Direction.values()) {
                BiDirection valueInternal = getBlockState().getValue(BiDirectionType.INSTANCE.getProperty());

                Direction facing = valueInternal.asDirection();

                Direction rotated = rotateDirection(direction, facing);
                if (direction == Direction.EAST || direction == Direction.WEST) {
                    rotated = rotated.getOpposite();
                }
                initCache(rotated);
            }
            // Rebuilt so that provide and blacklist commands register on the side handlers.
            resetProxy((ServerLevel) level);
        }
    }

    /**
     * Linear scan; an empty array gives false.
     */
    public static boolean contains(int[] array, int target) {
        for (int value : array) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a side given relative to the grid's facing; vertical facings leave it unchanged.
     */
    private Direction rotateByFacing(Direction local, Direction gridFacing) {
        return switch (gridFacing) {
            case NORTH -> local;
            case SOUTH -> local.getOpposite();
            case WEST -> local.getClockWise();
            case EAST -> local.getCounterClockWise();
            case UP, DOWN -> local;
        };
    }

    private BlockPos offsetPos(BlockPos origin, Direction dir) {
        return origin.relative(dir);
    }

    /**
     * The storage id is written only on a server level and only when a reference exists; an
     * exception from putUUID is swallowed and the key is simply missing.
     */
    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if(this.level instanceof ServerLevel serverLevel) {
            if(this.getStorageReference()!=null) {
                try{
                    tag.putUUID(TAG_STORAGE_ID, this.storageReference);
                }catch (Exception e){
                }
            }
        }
        if(enchantments!=null) {
            // If encoding fails, the result is empty and no "Enchantments" key is written.
            Optional<Tag> result = ItemEnchantments.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), enchantments).result();
            result.ifPresent(enchantTag -> tag.put("Enchantments", enchantTag));
        }
        ItemBlockEnergyStorage.writeToTag(tag, energyStorage.getStored());
        tag.putInt(TAG_CUSTOM_MODEL, customModel);
        writeConfiguration(tag, provider);
        if(placedBy!=null) tag.putUUID("pbpid", placedBy);
    }

    /**
     * Stops tryInitProxy from re-entering while an attempt is under way; resetProxy clears it on
     * failure, so a later call retries.
     */
    private boolean tryingInit = false;

    /**
     * Builds a new proxy from the repository data and replaces the GLOBAL_STORAGES entry for this
     * UUID, carrying over the old entry's craftCooldown. The facing comes from HORIZONTAL_FACING
     * when the state has it, otherwise NORTH. A missing repository entry or a failed creation
     * leaves proxxy and proxyReady untouched.
     */
    public void resetProxy(ServerLevel level){
        CustomData data = VirtualContainerUtil.getDataFromRepository(this.storageReference, level);
        if (data == null) {
            tryingInit = false;
            return;
        }
        Direction dir = Direction.NORTH;
        if(getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)) dir = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        OmniCommandData cmdData = null;
        float count = 0;
        if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
            count = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference).craftCooldown;
        }
        proxxy = OmniStorageProxy.createProxyFromUUID(
                level, storageReference, worldPosition, dir,null
        );
        if (proxxy == null) {
            tryingInit = false;
            return;
        }
        proxxy.craftCooldown = count;
        getProxy().updateTrackedBlock(level, worldPosition, storageReference);
        proxyReady = true;
        BrareNiaBlockItem.GLOBAL_STORAGES.put(storageReference, proxxy);
    }

    /**
     * Verifies the repository before resetProxy reads from it; this does nothing once a proxy is
     * ready or while no reference exists.
     */
    private void tryInitProxy(ServerLevel level) {
        if (proxyReady) return;
        if (storageReference == null) return;

        // Only try once per "real" missing state
        if (tryingInit) return;
        tryingInit = true;
        VirtualContainerUtil.verifyRepository(level, storageReference);
        resetProxy(level);
    }

    protected void onProxyReady() { /* optional hook for subclasses */ }


    /**
     * Needs a non-null proxy; on the client, or before resolution succeeds, getProxy returns null.
     */
    public OmniCommandData getOmniData(){ return getProxy().getCachedData(); }
    /**
     * Reports whether a proxy exists after trying to resolve one; on the client, or without a
     * reference, it returns false.
     */
    public boolean setProxxy() {
        if(level instanceof ServerLevel serverLevel) {
            if (storageReference == null) return false;
            tryInitProxy(serverLevel);
            return proxxy != null;
        }
        return false;
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        if(tag.contains("brarenia-ProxxyID")){
        }
        if (tag.contains(TAG_STORAGE_ID)) {
            // setStorageReference also builds the InWorldBrareNia if this is its first call.
            setStorageReference(tag.getUUID(TAG_STORAGE_ID));
        } else {
            // No ID saved - could be corruption or first load
            this.storageReference = null;
            // Don't create a new UUID yet - wait for verification later
        }

        // Reset proxy state
        proxxy = null;
        // Cleared so the loaded reference is resolved from scratch rather than through a proxy
        // built for earlier data.
        proxyReady = false;
        tryingInit = false;
        disableUpdate = true;
        // When the tag has no "Enchantments" key the field keeps its value; a parse failure yields
        // ItemEnchantments.EMPTY.
        if(tag.contains("Enchantments"))
            enchantments = ItemEnchantments.CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.get("Enchantments")).result().orElse(ItemEnchantments.EMPTY);
        disableUpdate = false;

        if (tag.contains(TAG_CUSTOM_MODEL, Tag.TAG_INT)) {
            this.customModel = tag.getInt(TAG_CUSTOM_MODEL);
        }

        // Reads into the storage the constructor made, so the capacity here is still the initial
        // one until UpdateEnergyCapacity runs.
        ItemBlockEnergyStorage.readFromTag(energyStorage, tag);
        readConfiguration(tag, provider);
        if(tag.hasUUID("pbpid")){
            placedBy = tag.getUUID("pbpid");
            setPlacedBy(placedBy);
        }
        // Resolves at once only when a server level is already attached; otherwise the first
        // getProxy, setProxxy or fixVirtualData call does it.
        if (this.level instanceof ServerLevel serverLevel && this.getStorageReference() != null) {
            // resolves the storage UUID into a proxy immediately
            setProxxy();
        }
    }

    /**
     * Runs every server tick from update. Without a reference it registers new storage using the
     * first online player and waits if nobody is online. With a reference it checks the repository
     * each tick, resolves the proxy once the data exists, and only then clears
     * pendingVirtualCorrection.
     */
    public void fixVirtualData() {
        if(!(level instanceof ServerLevel serverLevel)) return;
        if (storageReference == null) {
            if (!serverLevel.getServer().getPlayerList().getPlayers().isEmpty()) {
                Player player = serverLevel.getServer().getPlayerList().getPlayers().get(0);
                registerVirtualStorage(player);
                LOGGER.debug("[BrareNia] Registered storage {}", storageReference);
            }
            return;
        }
        VirtualContainerUtil.verifyRepository(level, storageReference);

        CustomData data = VirtualContainerUtil.getDataFromRepository(storageReference, serverLevel);
        if (data == null) return;

        if (!proxyReady) {
            tryInitProxy(serverLevel);
            if(!proxyReady) return;
            this.inWorldBrareNia.updateStorage();
            setChanged();
        }
        pendingVirtualCorrection = false;
    }

    /**
     * A fresh 1k Refined Storage disk is ticked once so that it gets a storage reference, which is
     * then read from its data component and adopted as this grid's reference.
     */
    public void registerVirtualStorage(Player player) {
        ItemStack virtualDisk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
        virtualDisk.inventoryTick(level, player, 0, false);
        com.refinedmods.refinedstorage.common.content.DataComponents RsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
        UUID newRef = virtualDisk.get(RsData.getStorageReference());
        setStorageReference(newRef);
    }

    /**
     * Marks the block for saving and, on the server, sends a client update, which carries the tag
     * built by getUpdateTag.
     */
    public void markDataDirty() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    /**
     * Applies only the storage reference from the packet; super is not called, so no other data
     * from the tag is applied here.
     */
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider provider) {
        CompoundTag tag = pkt.getTag();
        if (tag != null && tag.hasUUID("StorageReference")) {
            UUID newRef = tag.getUUID("StorageReference");
            setStorageReference(newRef);
        }
    }
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Send the update tag as the packet
        return ClientboundBlockEntityDataPacket.create(this);
    }
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        super.handleUpdateTag(tag, provider);
        if (tag.hasUUID("StorageReference")) {
            UUID newRef = tag.getUUID("StorageReference");
            setStorageReference(newRef);
        }
    }

    /**
     * Holds only the storage reference under "StorageReference", a different key from the "sid"
     * used in saved data.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (storageReference != null) {
            tag.putUUID("StorageReference", storageReference);
        }
        return tag;
    }


    /**
     * Compares item type only, ignoring count and components, and skips empty stacks.
     */
    public static boolean containsItem(ItemStack[] list, ItemStack item) {
        for (ItemStack stack : list) {
            if (!stack.isEmpty() && ItemStack.isSameItem(stack, item)) return true;
        }
        return false;
    }
    private static BlockEntityType<AbstractBrareNiaEntity> getBlockEntityType() {
        return BlockEntities.INSTANCE.getBrareNia();
    }
    /**
     * The network node is rebuilt only when the block's direction changes, not on other state
     * changes such as ACTIVE.
     */
    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(BlockState oldBlockState, BlockState newBlockState) {
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }

    public UpgradeableEnergyStorage createEnergyStorage(AbstractBrareNiaBlockEntity blockEntity,int multiplier) {
        return new UpgradeableEnergyStorage(
                Platform.getConfig().getBrareNia().getEnergyCapacity() * multiplier,
                blockEntity.storageReference
        );
    }

    /**
     * The capacity is the configured capacity times (proxy energy + 1), and the stored energy is
     * clamped before the capacity shrinks. Example: config 1000 and energy 2 give 3000, so a
     * stored 5000 drops to 3000. Nothing happens without a proxy.
     */
    public void UpdateEnergyCapacity() {
        if(proxxy!=null){
            long capacity = Platform.getConfig().getBrareNia().getEnergyCapacity() * (proxxy.energy + 1);
            energyStorage.setStored(Math.min(capacity, energyStorage.getStored()));
            energyStorage.setCapacity(capacity);
            updatedEnergy = true;
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Only server levels migrate and bind the provider; migration runs only when no reference
        // is set yet.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            if (this.getStorageReference() == null) {
                migrateLegacyData(serverLevel);
            }
            initialize(level);
        }
    }

    /**
     * Moves an old 80-slot inline inventory stored under "inv" into a newly created virtual
     * storage and adopts that storage's reference; it stops if the component, the key or the new
     * reference is missing.
     */
    private void migrateLegacyData(ServerLevel serverLevel) {
        var beData = this.components().get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (beData == null) return;

        var tag = beData.copyTag();
        if (!tag.contains(AbstractBrareNiaBlockEntity.TAG_DISK_INVENTORY)) return;

        ItemStack virtualDisk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
        virtualDisk.inventoryTick(serverLevel, null, 0, false);
        UUID newRef = virtualDisk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (newRef == null) return;

        this.setStorageReference(newRef);
        var inv = new net.minecraft.world.SimpleContainer(80);
        ContainerUtil.read(tag.getCompound(AbstractBrareNiaBlockEntity.TAG_DISK_INVENTORY), inv, serverLevel.registryAccess());
        // The legacy items move into the new virtual storage, as BrareNiaBlockItem does for a stack.
        VirtualContainerUtil.saveVirtualInventory(inv, newRef, serverLevel);
        tag.remove(AbstractBrareNiaBlockEntity.TAG_DISK_INVENTORY);
    }
    /**
     * Server tick. A deferred handler rebuild and the virtual-data check come first, so everything
     * after them sees the current proxy and references.
     */
    public void update(BlockState state) {
        if(getLevel().isClientSide) return;
        if (pendingTransferRebuild) {
            long now = level.getGameTime();
            if (now - lastTransferUpdateRequestTick >= TRANSFER_REBUILD_DELAY_TICKS) {
                pendingTransferRebuild = false;
                ResetTransferCaches();
            }
        }

        if (getLevel() == null)  return;
        fixVirtualData();
        // Counts the first 100 ticks of this instance, then notifies neighbours once with the
        // block as its own source.
        if (level!=null&& resetGrid < 100) {
            resetGrid++;
            if (resetGrid >= 100) {
                level.neighborChanged(getBlockPos(), state.getBlock(), getBlockPos());
            }
        }
        diskStateListener.updateIfNecessary();
        // Activeness is read every tick but written to the block state only inside the
        // rate-limited block below.
        boolean newActive = inWorldBrareNia.isGridActive();
        boolean activenessNeedsUpdate = state.getValue(BrareNiaBlock.ACTIVE) != newActive;
        if(!updatedEnergy) UpdateEnergyCapacity();

        // A null proxy here ends the whole tick, not just this block.
        if(activenessChangeRateLimiter.tryAcquire()) {
            if (proxxy == null) return;
            if(this.level instanceof ServerLevel serverLevel){
                attemptAchievement(serverLevel);
            }
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            if(activity > 0) activity--;
            if(inWorldBrareNia.level ==null) inWorldBrareNia.level = getLevel();
            if (activenessNeedsUpdate) {

                updateActivenessBlockState(state, newActive);
                inWorldBrareNia.activeChanged(newActive);
            }
            // Schedules one handler rebuild the first time this block runs with a proxy.
            if (!startupTransfer && level != null && !level.isClientSide()) {
                UpdateTransferCaches();
                startupTransfer = true;
            }

            // Charges only while the network holds more than a tenth of its capacity. It requests
            // the grid's missing energy capped by the charge rate, and the grid receives whatever
            // the network actually extracted. Example: network 1500/10000, grid 3000/4000, rate
            // 400 gives 400 moved.
            Network network = mainNetworkNode.getNetwork();
            if(network != null) {
                long storedPower = network.getComponent(EnergyNetworkComponent.class).getStored();
                long maxPower = network.getComponent(EnergyNetworkComponent.class).getCapacity();
                if(storedPower > maxPower / 10){
                    if(getEnergyStorage().getStored() < getEnergyStorage().getCapacity()){
                        long powerToTake = getEnergyStorage().getCapacity() - getEnergyStorage().getStored();
                        powerToTake = Math.min(powerToTake, Platform.getConfig().getBrareNia().omniNetworkChargeRate());
                        getEnergyStorage().receive(network.getComponent(EnergyNetworkComponent.class).extract(powerToTake), Action.EXECUTE);
                    }
                }
            }

        }

        // An inactive grid skips smelting, crafting, creative refills and periodic tasks.
        if(!getInWorldBrareNia().isGridActive()) return;

        if (getProxy() != null && level instanceof ServerLevel serverLevel) {
            // When diminishStress returns true, the rest of this tick is skipped.
            if (getProxy().diminishStress(energyStorage)) return;
            boolean canProcess = getProxy().attemptProcess();
            // attemptProcess is called every tick. The block runs when it succeeds or the craft
            // cooldown is below 4 + speed × 2, for example below 8 at speed 2.
            if (canProcess || getProxy().craftCooldown < 4 + proxxy.getSpeed() * 2) {
                if (getProxy().dirtyUI) {
                    getProxy().dirtyUI = false;
                }
                boolean smeltingChange = false;
                if (getProxy().getCachedData().isCoreInstalled(CoreTypes.FURNACE)) {
                    smeltingChange = getProxy().attemptSmelt(level, null);
                }//do smelting tasks server side
                boolean craftingChange = false;//do tasks even if may not receive UI change
                // Crafting runs as the placer when that player is online, otherwise with a null
                // player; without the autocrafting core, queued tasks are cleared.
                if (getProxy().getCachedData().isCoreInstalled(CoreTypes.AUTOCRAFTING)) {
                    ServerPlayer placer = null;
                    placer=serverLevel.getServer().getPlayerList().getPlayer(placedBy);
                    craftingChange = getProxy().getTaskManager().tickCrafting(level,placer);
                } else {
                    if (!getProxy().getTaskManager().getTasks().isEmpty()) {
                        getProxy().getTaskManager().clearAll();
                    }
                }
                // Printer drain taken from the storage adds to the proxy's stress.
                getProxy().stress += getProxy().getOrCreateStorage().consumePrinterDrain();
                // Only open menus bound to this grid receive the deltas, and only when smelting or
                // crafting reports a change.
                if (smeltingChange || craftingChange) {
                    for (ServerPlayer p : serverLevel.players()) {
                        if (p.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                            if (menu.brareNia instanceof InWorldBrareNia iwo) {
                                if (iwo == this.inWorldBrareNia) {
                                    // Only menus bound to this grid's InWorldBrareNia flush their
                                    // deltas.
                                    menu.flushDeltas();
                                }
                            }
                        }
                    }
                }
                // The creative utility zeroes stress, sets fuel to 25000 and fills the grid's
                // energy each processing pass.
                if (getProxy().utilityTypes.contains(UtilityType.CREATIVE)) {
                    getProxy().stress = 0;
                    getProxy().fuel = 25000;

                    if(energyStorage.getStored() < energyStorage.getCapacity()) {
                        energyStorage.receive(energyStorage.getCapacity() - energyStorage.getStored(), Action.EXECUTE);
                    }

                }

                getProxy().updateTrackedBlock(serverLevel, this.getBlockPos(), storageReference);
            }
        }
        if(proxxy == null) return;
        // The task interval is 9 ticks, or 6 while overclocked, minus twice the speed, with a
        // minimum of 1; creative uses 1. Example: speed 2 gives 5, or 2 when overclocked, and
        // speed 5 gives 1. Tasks run on game ticks divisible by the interval.
        int baseInterval = 9;
        if(getProxy().overclock>0) {
            getProxy().overclock--;
            spawnOverclockSmoke(getProxy().utilityTypes.contains(UtilityType.OVERCLOCKER));
            baseInterval=6;
        }

        int tickInterval;

        if (getProxy().utilityTypes.contains(UtilityType.CREATIVE)) {
            tickInterval = 1; // Special case
        } else {
            tickInterval = Math.max(1, baseInterval - (getProxy().getSpeed() * 2));
        }
        long now = level.getGameTime();
        if (now % tickInterval == 0 && proxxy != null) {
            getProxy().doTasks(true, null);
            activeTaskCount = getProxy().activeTasks;
        }
    }
    private RateLimiter rateLimiter = RateLimiter.create(0.1);
    /**
     * Each call has about a 10% chance to emit two particles just above the block centre:
     * soul-fire flames with the overclocker utility, plain flames otherwise.
     */
    private void spawnOverclockSmoke(boolean blue) {
        ServerLevel server = (ServerLevel) level;
        if(server.random.nextFloat()>=0.1){return;}
        SimpleParticleType particles = ParticleTypes.FLAME;
        if(blue){
            particles =  ParticleTypes.SOUL_FIRE_FLAME;
        }
        server.sendParticles(particles,
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0f,
                worldPosition.getZ() + 0.5,
                2,
                0.12, 0.02, 0.12, 0.01);
    }
    /**
     * Sends each nearby viewing player this grid's block targets. It counts the equipped proxies
     * that player owns with a tracked entry among the first four slots, and four or more grant the
     * "omni_sights" advancement.
     */
    public void attemptAchievement(ServerLevel serverLevel){
        for (Player player : getPlayersLookingAtBlock(serverLevel, this.getBlockPos(), 30.0 )) {
            if(player instanceof ServerPlayer sp){
                int gridCounter= 0;
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(sp,new OmniClientBlockPacket(storageReference,getProxy().getCachedData().blockTargets));
                for (var proxxy : BrareNiaBlockItem.GLOBAL_STORAGES.values()) {
                    if(player.getUUID().equals(proxxy.player) && proxxy.equipped){
                        for(int i=0;i<4;i++){
                            if(proxxy.getCachedData().tracked[i]!=null){
                                gridCounter++;
                                break;
                            }
                        }
                    }
                }
                if(gridCounter>=4) TransferUtils.giveAdvancement(sp,"omni_sights","sights");
            } else {
                return;
            }
        }
    }
    /**
     * Keeps players within 32 blocks of the block centre whose normalised look vector lies within
     * the given cone of the direction to the centre, tested as dot ≥ cos(tolerance); at 30 degrees
     * that means a dot of at least about 0.866. Dead players and spectators are excluded.
     */
    public static List<Player> getPlayersLookingAtBlock(ServerLevel level, BlockPos target, double toleranceDegrees) {
        if (level == null) return List.of();

        List<Player> result = new ArrayList<>();
        double cosTolerance = Math.cos(Math.toRadians(toleranceDegrees));

        Vec3 center = Vec3.atCenterOf(target);

        // Optional max distance if you want more than two chunks - increase or decrease as necessary
        double maxDistanceSq = 32 * 32; // two chunks roughly

        for (Player player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            if (player.level() != level) continue;

            double distSq = player.distanceToSqr(center);
            if (distSq > maxDistanceSq) continue;

            Vec3 eye = player.getEyePosition();
            Vec3 toBlock = center.subtract(eye).normalize();
            Vec3 look = player.getLookAngle().normalize();

            double dot = toBlock.dot(look);
            if (dot >= cosTolerance) {
                result.add(player);
            }
        }

        return result;
    }
    /**
     * The index is ignored. A storage is offered only while a global proxy exists for this UUID
     * with the disk drive core installed, and each call wraps the UUID in a new OmniProxxyStorage.
     */
    public Optional<Storage> resolve(int i) {
        if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference) &&
                BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference).getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
            return Optional.of(new OmniProxxyStorage(storageReference));
        }
        return Optional.empty();
    }

    /**
     * The name-based UUID comes from a fixed string, so the fake player's UUID is the same on
     * every run.
     */
    private static final GameProfile OMNI_FAKE_PROFILE =
            new GameProfile(UUID.nameUUIDFromBytes("omni-grid-fake-player".getBytes()), "[BrareNiaFake]");

    /**
     * Returns the online player for the UUID. With a null UUID or an offline player, it returns
     * this level's shared fake player from FakePlayerFactory, which drops it when its level
     * unloads, so it never returns null.
     */
    public static ServerPlayer getSafePlayer(ServerLevel level, @Nullable UUID uuid) {
        if (uuid != null) {
            ServerPlayer real = level.getServer()
                    .getPlayerList()
                    .getPlayer(uuid);

            if (real != null) return real;
        }

        return FakePlayerFactory.get(level, OMNI_FAKE_PROFILE);
    }
    /**
     * Same as getSafePlayer.
     */
    public static ServerPlayer getPlayerFromUUID(ServerLevel level, @Nullable UUID uuid) {
        return getSafePlayer(level,uuid);
    }
    /**
     * Turns a horizontal side clockwise by the facing's step count (EAST 1, SOUTH 2, WEST 3, NORTH
     * 0). Example: facing WEST turns NORTH to WEST. If either direction is vertical, the side is
     * returned unchanged.
     */
    public static Direction rotateDirection(Direction dir, Direction facing) {
        if (!dir.getAxis().isHorizontal() || !facing.getAxis().isHorizontal()) {
            return dir;
        }
        int rotationSteps = switch (facing) {
            case SOUTH -> 2;
            case WEST -> 3;
            case EAST -> 1;
            default -> 0;
        };
        Direction rotated = dir;
        for (int i = 0; i < rotationSteps; i++) {
            rotated = rotated.getClockWise();
        }

        return rotated;
    }
    /**
     * computeIfAbsent keeps a handler that already exists, so a rebuild does not replace the
     * handlers that commands have registered on.
     */
    public void initCache(Direction direction) {
        resourceHandler.computeIfAbsent(direction, side -> new BrareNiaResourceHandler(this));
    }

    private boolean startupTransfer = false;

    /**
     * Null until loading, legacy migration, registration or a client update sets it.
     */
    @Nullable protected UUID storageReference;

    /**
     * Set only after resetProxy succeeds and cleared on load; while it is false, getProxy tries to
     * resolve again on each call.
     */
    private boolean proxyReady = false;

    InWorldBrareNia getInWorldBrareNia() {
        return inWorldBrareNia;
    }
    /**
     * The data argument is ignored; this only requests the debounced rebuild.
     */
    public void updateOmniController(OmniCommandData data) {
        UpdateTransferCaches();
    }
    /**
     * Writes ACTIVE with a full block update, which also notifies neighbours and clients.
     */
    public void updateActivenessBlockState(BlockState state, boolean active) {
        if (this.level != null) {
            level.setBlockAndUpdate(getBlockPos(), state.setValue(BrareNiaBlock.ACTIVE, active));
        }
    }
    @Override
    public void activenessChanged(boolean newActive) {

        super.activenessChanged(newActive);
        // Sends a block update so clients see the new activeness.
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }

    protected abstract void setFilters(Set<ResourceKey> deepConvertedFilters);

    public UpgradeableEnergyStorage getEnergyStorage() {
        return this.energyStorage;
    }

    public UUID getStorageReference() {
        return this.storageReference;
    }

    protected abstract void  setNormalizer(UnaryOperator<ResourceKey> o);

    public void setStorageReference(UUID storageReference) {
        this.storageReference = storageReference;

        // The InWorldBrareNia is created only on the first call. Later calls change the field but
        // keep the grid built with the earlier reference.
        if (this.inWorldBrareNia == null) {
            LOGGER.info("uuid {}", this.storageReference);
            // The grid gets this block entity's energy storage and listener, and receives a level
            // supplier rather than the level itself, since the level may not be attached yet.
            this.inWorldBrareNia = new InWorldBrareNia(energyStorage,diskStateListener,this,this.storageReference);
            inWorldBrareNia.initRecipie(this::getLevel);
        }
    }

    /**
     * On a server it tries to resolve the proxy whenever none is ready, so it can return null; on
     * the client it returns the field unchanged.
     */
    @Nullable
    public OmniStorageProxy getProxy() {
        if (!proxyReady && level != null && level instanceof ServerLevel sl) {
            tryInitProxy(sl);
        }
        return proxxy;
    }
}
