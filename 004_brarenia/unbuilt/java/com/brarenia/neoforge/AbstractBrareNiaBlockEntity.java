/*
 * Runs a Refined Storage network-node block entity whose contents live in an 80-slot utility
 * inventory mirrored into a virtual storage keyed by a storageReference UUID. The server-side
 * update tick drives everything: it runs the delayed transfer-cache rebuild, loads virtual data
 * through fixVirtualData, syncs the ACTIVE block state, and once per second charges from the
 * network. While the grid is active it also runs the proxxy's smelting, crafting, energy drain and
 * periodic tasks. omniData, proxxy, storageReference and the per-direction capability caches are
 * shared by all of these. Nothing in ResetTransferCaches runs until fixVirtualData has cleared
 * pendingVirtualCorrection, and setProxxy needs omniData and a level.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.mojang.authlib.GameProfile;
import com.brarenia.Utils.OmniEnergyImporterTransferStrategyFactory;
import com.brarenia.Utils.OmniExporterStrategy;
import com.brarenia.Utils.OmniUpgradeState;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.CompositeImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.StorageState;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.storage.DiskStateChangeListener;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.AbstractDirectionalBlock;
import com.refinedmods.refinedstorage.common.support.direction.BiDirectionType;
import com.refinedmods.refinedstorage.common.support.energy.ItemBlockEnergyStorage;
import com.refinedmods.refinedstorage.common.support.network.AbstractBaseNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;
import com.refinedmods.refinedstorage.common.util.PlatformUtil;
import com.ultramega.refinedtypes.importer.EnergyImporterTransferStrategyFactory;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete subclasses supply the filter and normalizer hooks; this base owns the storage, energy,
 * sync and tick logic.
 */
public abstract class AbstractBrareNiaBlockEntity<T extends AbstractStorageContainerNetworkNode> extends AbstractBaseNetworkNodeContainerBlockEntity<T> {
    public static final String TAG_DISK_INVENTORY = "inv";
    private static final String TAG_DISKS = "disks";
    public static final String TAG_OMNI_DATA = "brarenia:omni_command_data";
    /**
     * Holds the upgrade array and furnace data; it can come from the saved tag, from virtual
     * storage, from client packets, or be created empty when ResetTransferCaches finds none.
     */
    private OmniCommandData omniData;
    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractBrareNiaBlockEntity.class);
    /**
     * Saved under "pbpid"; the crafting step in update uses it to look up the online player who
     * placed the block.
     */
    private UUID placedBy;
    /**
     * These three caches are filled only by initCache, which is called per side from
     * ResetTransferCaches; each call replaces the side's earlier entry.
     */
    private final Map<Direction, BlockCapabilityCache<IEnergyStorage, Direction>> energyCaches = new EnumMap<>(Direction.class);
    private final Map<Direction, BlockCapabilityCache<IItemHandler, Direction>> containerCaches = new EnumMap<>(Direction.class);
    private final Map<Direction, BlockCapabilityCache<IFluidHandler, Direction>> fluidCaches = new EnumMap<>(Direction.class);
    /**
     * Counts update ticks up to 100; on reaching 100 it fires a single neighborChanged on this
     * position and then stops counting.
     */
    public int resetGrid = 0;
    public OmniCommandData getOmniData() {
        return omniData;
    }

    /**
     * setChanged re-runs initialize on the server, so each new data object also rebinds the
     * inventory as the node's provider.
     */
    public void setOmniData(OmniCommandData omniData) {
        this.omniData = omniData;
        setChanged();
    }


    /**
     * Each server-side dirty mark re-binds the storage repository and provider, not just the first
     * one.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        if(level != null && !level.isClientSide()) {
            initialize(level);
        }
    }


    /**
     * Both getters read the same per-side BrareNiaResourceHandler; the map is filled only in
     * setProxxy, so before that a lookup finds no entry and returns null.
     */
    public IItemHandler getItemHandler(Direction side) {
        return resourceHandler.get(side);
    }
    public IFluidHandler getFluidHandler(Direction side) {
        return resourceHandler.get(side);
    }



    /**
     * Set while inventories are loaded in bulk so that each slot write does not trigger
     * onDiskChanged's rebuild and block update.
     */
    private boolean disableUpdate = false;

    public int activeTaskCount = 0;
    public ItemEnchantments enchantments;
    @Nullable
    public OmniItemProxxy proxxy;

    public final InWorldBrareNia inWorldBrareNia;


    public int activity = 0;
    public final OmniUtilityInventory omniUtilityInventory ;
    /**
     * Together with pendingTransferRebuild this debounces rebuild requests; update rebuilds only
     * once 60 ticks have passed since the latest request.
     */
    private long lastTransferUpdateRequestTick = 0;
    private boolean pendingTransferRebuild = false;
    private static final int TRANSFER_REBUILD_DELAY_TICKS  = 60;


    public final DiskStateChangeListener diskStateListener = new DiskStateChangeListener(this);
    private UpgradeableEnergyStorage energyStorage;
    /**
     * Allows one permit per second, so the gated block in update runs at most about once a second
     * rather than every tick.
     */
    private final RateLimiter activenessChangeRateLimiter = RateLimiter.create(1);
    /**
     * Stays false until UpdateEnergyCapacity has found omniData, so update keeps retrying the
     * capacity calculation every tick until then.
     */
    private boolean updatedEnergy = false;
    public int customModel = 0;
    private static final String TAG_CUSTOM_MODEL = "CustomModel";
    private UUID storageReference;
    private static final String TAG_STORAGE_ID = "sid";
    /**
     * Starts true; ResetTransferCaches returns at once until fixVirtualData has loaded the virtual
     * inventory and data and cleared this flag.
     */
    public boolean pendingVirtualCorrection = true;
    /**
     * Makes the first rate-limited pass of update request one transfer rebuild after startup.
     */
    private boolean startupTransfer = false;

    /**
     * The inventory's change callback sends every slot change to onDiskChanged. The energy storage
     * starts at four times the configured capacity, and storageReference is still unset when it is
     * passed in. The main node reports disk state through diskStateListener.
     */
    protected AbstractBrareNiaBlockEntity(BlockPos pos, BlockState state, T node) {
        super(getBlockEntityType(), pos, state, node);
        this.omniUtilityInventory = new OmniUtilityInventory((inventory, slot) -> {
            onDiskChanged(slot);
        }, 80);
        this.energyStorage = createEnergyStorage(this, 4);
        this.inWorldBrareNia = new InWorldBrareNia(energyStorage, omniUtilityInventory, diskStateListener, this);
        this.mainNetworkNode.setListener(diskStateListener);
    }

    /**
     * Called from setLevel and from each server-side setChanged; it binds the inventory to the
     * level's storage repository and sets it as the main node's storage provider.
     */
    public void initialize(Level level){
        this.omniUtilityInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
        this.mainNetworkNode.setProvider(omniUtilityInventory);

    }



    @Override
    public Component getName() {
        MutableComponent defaultName = ContentNames.omni_grid;
        return getCustomName() == null ? defaultName : getCustomName();
    }


    /**
     * Only slots above 7 start a rebuild, and only on the server outside a bulk load. For example,
     * a change in slot 12 requests a rebuild, marks node storages 0 to 7 changed, pushes a block
     * update and marks the entity dirty, while a change in slot 3 does nothing here.
     */
    private void onDiskChanged(int slot) {
        boolean isJustPlacedIntoLevelOrLoading = this.level == null || this.level.isClientSide();
        if (!isJustPlacedIntoLevelOrLoading && !disableUpdate && slot > 7) {
            UpdateTransferCaches();

            for (int i = 0; i < 8; ++i) {
                this.mainNetworkNode.onStorageChanged(i);
            }
            PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
            setChanged();
        }
    }

    /**
     * Records the request tick instead of rebuilding at once, so each new request pushes the
     * rebuild back: requests at ticks 100 and 130 lead to one rebuild at tick 190. A level must be
     * set because the game time is read.
     */
    public void UpdateTransferCaches() {
        if (inWorldBrareNia != null) {
            inWorldBrareNia.updateStorage();
        }
        pendingTransferRebuild = true;
        lastTransferUpdateRequestTick = level.getGameTime();
    }
    /**
     * Runs the rebuild scheduled by UpdateTransferCaches. It makes sure omniData exists, refreshes
     * storage, recomputes energy capacity, and, if storage is present and a proxxy can be built,
     * recreates the capability caches for all six sides.
     */
    public void ResetTransferCaches() {
        if(pendingVirtualCorrection){ return;}
        if(this.omniData == null){
            this.omniData = VirtualContainerUtil.loadOmniDataFromVirtual(getStorageReference(), level);
            if(this.omniData == null){
                this.omniData = new OmniCommandData();
            }
        }

        inWorldBrareNia.updateStorage();
        this.UpdateEnergyCapacity();

        if (this.getInWorldBrareNia().storage == null) {
            LOGGER.debug("No storage, skipping cache update");
            return;
        }

        if (this.setProxxy()) {
            for (Direction neighborSide : Direction.values()) {
                // The facing is re-read from the block state for each side, so the mapping follows
                // the block's current rotation.
                Direction facing = getBlockState().getValue(BiDirectionType.INSTANCE.getProperty()).asDirection();
                // With facing EAST, NORTH rotates to EAST, and EAST rotates to SOUTH and then
                // flips to NORTH below; UP and DOWN are returned unchanged.
                Direction rotated = rotateDirection(neighborSide, facing);

                if(neighborSide == Direction.EAST || neighborSide == Direction.WEST) {
                    rotated = rotated.getOpposite();
                }
                initCache(rotated);
            }
        }
    }



    /**
     * Linear scan; an empty array gives false.
     */
    public static boolean contains(int[] arr, int id) {
        for (int i : arr) {
            if (i == id) return true;
        }
        return false;
    }

    /**
     * Turns a north-relative side into a world side; for example, with facing WEST, local NORTH
     * turns clockwise to EAST, and with facing SOUTH it becomes SOUTH.
     */
    private Direction rotateByFacing(Direction local, Direction facing) {
        return switch (facing) {
            case NORTH ->  local;
            case SOUTH -> local.getOpposite();
            case WEST ->  local.getClockWise();
            case EAST ->  local.getCounterClockWise();
            case UP, DOWN -> local; // Pas de rotation verticale
        };
    }

    private BlockPos offsetPos(BlockPos base, Direction direction) {
        return base.relative(direction);
    }

    /**
     * On the server with a reference, omniData and the inventory are written to virtual storage
     * before the UUID goes under "sid". If either write throws, the exception is discarded and
     * "sid" is left out of this save, while the enchantments, energy, model, configuration and
     * placer are still written.
     */
    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        super.saveAdditional(tag, lookupProvider);
        if (level instanceof ServerLevel serverLevel && getStorageReference()  != null) {
            try {
                OmniCommandData omniData2 = getOmniData();
                VirtualContainerUtil.saveOmniDataToVirtual(omniData2, getStorageReference() , serverLevel);
                VirtualContainerUtil.saveVirtualInventory(omniUtilityInventory, getStorageReference() , serverLevel);
                tag.putUUID(TAG_STORAGE_ID, storageReference);

            } catch (Exception e) {
            }
        }
        if (this.enchantments != null) {
            // The enchantments are written only when codec encoding succeeds; a failed result adds
            // nothing.
            Optional<Tag> optional = ItemEnchantments.CODEC.encodeStart(lookupProvider.createSerializationContext(NbtOps.INSTANCE), enchantments).result();
            optional.ifPresent(tag1 -> {
                tag.put("Enchantments", tag1);
            });
        }


        ItemBlockEnergyStorage.writeToTag(tag, energyStorage.getStored());
        tag.putInt(TAG_CUSTOM_MODEL, customModel);
        writeConfiguration(tag, lookupProvider);
       if (placedBy != null) {
            tag.putUUID("pbpid", placedBy);
        }
    }

    /**
     * Returns false and changes nothing unless the inventory, omniData and level are all present.
     * Otherwise it builds a new proxxy for the current facing and copies runtime state from the
     * previous one. On the first successful call it also creates one resource handler per side.
     * The proxxy is registered globally under the storage reference, and the in-world storage is
     * refreshed.
     */
    public boolean setProxxy() {
        if (
                this.omniUtilityInventory != null &&
                        this.omniData != null &&
                        this.level != null

        ) {

            OmniItemProxxy newProxxy = new OmniItemProxxy(
                    this.omniUtilityInventory,
                    this.getOmniData(),
                    this.level,
                    storageReference,
                    this.getBlockPos(),
                    this.getBlockState().getValue(BiDirectionType.INSTANCE.getProperty()).asDirection()
            );

            if (proxxy != null) {
                TransferUtils.transferProxxyData(proxxy, newProxxy);
            }
            if(resourceHandler.isEmpty()) {
                for (Direction direction : Direction.values()) {
                        BrareNiaResourceHandler relay = new BrareNiaResourceHandler(this);
                        resourceHandler.put(direction, relay);
                }
            }
            proxxy = newProxxy;
            proxxy.blockPos = getBlockPos();
            inWorldBrareNia.setId(storageReference);
            BrareNiaBlockItem.GLOBAL_STORAGES.put(getStorageReference (), proxxy);
            inWorldBrareNia.updateStorage();
            return true;
        }
        return false;
    }


    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        if (tag.contains("brarenia-ProxxyID")) {

        }
        // The reference is read first so that the virtual-storage reads further down can use it.
        if(tag.contains(TAG_STORAGE_ID)){
            storageReference  = tag.getUUID(TAG_STORAGE_ID);
        }
        disableUpdate = true;
        // Tag type 10 is a compound; omniData is taken from the tag, or created empty, only when
        // the inventory compound is present.
        if (tag.contains(TAG_DISK_INVENTORY, 10)) {
            ContainerUtil.read(tag.getCompound(TAG_DISK_INVENTORY), omniUtilityInventory, lookupProvider);
            if (tag.contains(TAG_OMNI_DATA)) {
                this.omniData = OmniCommandData.fromNbt(tag.getCompound(TAG_OMNI_DATA),lookupProvider);
            }else{
                this.omniData = new OmniCommandData();
            }
        }
        if (tag.contains("Enchantments")) {
            enchantments = ItemEnchantments.CODEC.parse(lookupProvider.createSerializationContext(NbtOps.INSTANCE), tag.get("Enchantments")).result().orElse(ItemEnchantments.EMPTY);
        }
        // When the level is already a server level, virtual storage overrides what was just read
        // from the tag, and the core slots are rewritten from that data. Without a level this is
        // left to fixVirtualData on a later tick.
        if (level instanceof ServerLevel serverLevel && getStorageReference() != null) {
                VirtualContainerUtil.getVirtualInventory(this.omniUtilityInventory,getStorageReference() , serverLevel);
                this.omniData = VirtualContainerUtil.loadOmniDataFromVirtual(getStorageReference() , serverLevel);
            VirtualContainerUtil.writeCoresFromOmniData(omniUtilityInventory, omniData);
        }

        disableUpdate = false;
        // Tag type 3 is an int, so a custom model stored as another type is ignored.
        if (tag.contains(TAG_CUSTOM_MODEL, 3)) {
            customModel = tag.getInt(TAG_CUSTOM_MODEL);
        }

        ItemBlockEnergyStorage.readFromTag(energyStorage, tag);

        readConfiguration(tag, lookupProvider);

        if (tag.hasUUID("pbpid")) {
            placedBy = tag.getUUID("pbpid");
            setPlacedBy(placedBy);
        }
    }


    /**
     * Called every update tick. Without a reference it registers one through the first online
     * player and retries each tick while nobody is online; the load happens on the next tick
     * because the pending flag stays set. With a reference it loads the virtual inventory and
     * data, builds a proxxy if there is none, hands the data to the controller and runs update
     * once. The flag is cleared before that nested update so that the branch is not entered again.
     * Later calls only reload when omniData is null.
     */
    public void fixVirtualData(){
        if (level == null || level.isClientSide) return;

        if(pendingVirtualCorrection && !level.isClientSide && level instanceof ServerLevel serverLevel) {
            if(storageReference == null) {
                if(serverLevel.getServer().getPlayerList().getPlayerCount() > 0){
                    ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayers().get(0);
                    registerVirtualStorage(player);
                    LOGGER.debug("Added storage reference {}",storageReference);
                }
            }else{
                this.disableUpdate = true;
                VirtualContainerUtil.getVirtualInventory(this.omniUtilityInventory, getStorageReference(), serverLevel);
                this.omniData = VirtualContainerUtil.loadOmniDataFromVirtual(getStorageReference(), serverLevel);
                VirtualContainerUtil.writeCoresFromOmniData(omniUtilityInventory, omniData);
                this.disableUpdate = false;
                this.inWorldBrareNia.setData(this.omniData);
                pendingVirtualCorrection = false;
                if(proxxy == null){
                    LOGGER.info("proxxy");
                    if (this.setProxxy()) {
                        proxxy.updateTrackedBlock(serverLevel, getBlockPos(), storageReference);
                    }
                    inWorldBrareNia.updateStorage();
                }
                LOGGER.info("fixed virtual data");
                updateOmniController(omniData);
                this.update(this.getBlockState());
                this.setChanged();
            }
        }else if(storageReference != null && this.omniData == null) {
            if(level instanceof ServerLevel serverLevel) {
                this.omniData = VirtualContainerUtil.loadOmniDataFromVirtual(storageReference, serverLevel);
                VirtualContainerUtil.getVirtualInventory(this.omniUtilityInventory, storageReference, serverLevel);
            }
        }
    }

    /**
     * Ticks a fresh 1K disk stack in this level so that it gets a storage reference component,
     * then adopts that UUID; only the UUID is kept, and if the component is absent the reference
     * becomes null.
     */
    public void registerVirtualStorage(Player player){
            ItemStack VirtualDISK = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
            VirtualDISK.inventoryTick(level, player, 0, false);
            com.refinedmods.refinedstorage.common.content.DataComponents rsData = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
            UUID newRef = VirtualDISK.get(rsData.getStorageReference());
            setStorageReference(newRef);
    }

    /**
     * Adds an explicit client update (UPDATE_CLIENTS flag) to the dirty mark so that clients
     * receive the new update tag.
     */
    public void markDataDirty() {
        // This will serialize components and send to clients when appropriate
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Client side: only omniData and the reference are taken from the packet, and super is not
     * called. The reference travels under "StorageReference", not the saved key "sid".
     */
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider lookupProvider) {
        CompoundTag tag = pkt.getTag();
        if (tag != null && tag.contains(TAG_OMNI_DATA)) {
            this.omniData = OmniCommandData.fromNbt(tag.getCompound(TAG_OMNI_DATA), lookupProvider);
        }
        if (tag != null && tag.hasUUID("StorageReference")){
            this.storageReference  = tag.getUUID("StorageReference");
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        // Initial chunk sync: the parent handles its fields first, then the same two fields as
        // onDataPacket are read.
        super.handleUpdateTag(tag, lookupProvider);
        if (tag.contains(TAG_OMNI_DATA)) {
            this.omniData = OmniCommandData.fromNbt(tag.getCompound(TAG_OMNI_DATA), lookupProvider);
        }
        if (tag.hasUUID("StorageReference")){
            this.storageReference  = tag.getUUID("StorageReference");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookupProvider) {
        // Builds a new tag instead of the full save data, so clients receive omniData, the slot
        // sync data with every state reported as NONE, and the reference.
        CompoundTag tag = new CompoundTag();

        if (this.omniData != null) {
            tag.put(TAG_OMNI_DATA, omniData.toNbt(lookupProvider));
        }
        tag.put(TAG_DISKS, this.omniUtilityInventory.toSyncTag(idx -> StorageState.NONE));
        if (this.storageReference != null) {
            tag.putUUID("StorageReference", this.storageReference);
        }
        return tag;
    }

    /**
     * Empty stacks are skipped and matching compares item type only, so counts and components do
     * not matter.
     */
    public static boolean containsItem(ItemStack[] array, ItemStack target) {
        for (ItemStack stack : array) {
            if (!stack.isEmpty() && ItemStack.isSameItem(stack, target)) {
                return true;
            }
        }
        return false;
    }

    private static BlockEntityType<AbstractBrareNiaEntity> getBlockEntityType() {
        return BlockEntities.INSTANCE.getBrareNia();
    }

    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(BlockState oldBlockState, BlockState newBlockState) {
        // The network node is rebuilt only when the facing changes, not on other block state
        // changes such as ACTIVE.
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }

    /**
     * Starts the capacity at config capacity times maxUpgrade; UpdateEnergyCapacity later replaces
     * it with the upgrade-based value.
     */
    private static UpgradeableEnergyStorage createEnergyStorage(AbstractBrareNiaBlockEntity blockEntity, int maxUpgrade) {
        return new UpgradeableEnergyStorage(
                Platform.getConfig().getBrareNia().getEnergyCapacity() * maxUpgrade,
                blockEntity.storageReference
        );
    }
    /**
     * Capacity is config capacity times (upgrades[3] + 1), and stored energy is clamped first. For
     * example, with a config of 1000, upgrades[3] = 2 and 5000 stored, the capacity becomes 3000
     * and the stored amount 3000.
     */
    public void UpdateEnergyCapacity() {
        if (this.omniData != null) {
            long newCapacity = Platform.getConfig().getBrareNia().getEnergyCapacity() * (omniData.getUpgrades()[3] + 1);
            energyStorage.setStored(Math.min(newCapacity, energyStorage.getStored()));
            energyStorage.setCapacity(newCapacity);
            updatedEnergy = true;
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // On the server, a block with no reference first runs migrateLegacyData, then binds
        // storage and sets up recipes with a level supplier.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            if (storageReference == null) {
                migrateLegacyData(serverLevel);
            }
            initialize(level);
            inWorldBrareNia.initRecipie(this::getLevel);
        }
    }


    private void migrateLegacyData(ServerLevel serverLevel) {
        // Does nothing unless the block entity data component exists and holds an "inv" compound.
        @Nullable CustomData beData = this.components().get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        if (beData == null) return;

        CompoundTag tag = beData.copyTag();
        if (!tag.contains("inv")) return;
        ItemStack virtualStack = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
        // The disk is ticked without a player to obtain a new storage reference; if none is
        // produced the method stops before writing anything.
        virtualStack.inventoryTick(serverLevel, null, 0, false);
        UUID newRef = virtualStack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (newRef == null) return;

        this.setStorageReference(newRef);

        // The "inv" contents are read into a 32-slot container and saved to virtual storage under
        // the new reference, together with omniData when present.
        SimpleContainer inv = new SimpleContainer(32);
        ContainerUtil.read(tag.getCompound("inv"), inv, serverLevel.registryAccess());

        VirtualContainerUtil.saveVirtualInventory(inv, newRef, serverLevel);
        if(omniData != null) {
            VirtualContainerUtil.saveOmniDataToVirtual(omniData, newRef, serverLevel);
        }

        tag.remove("inv");
    }

    /**
     * Server tick. The delayed rebuild runs first, then virtual-data loading, activeness sync and
     * the once-per-second work, then proxxy processing while the grid is active and storage is
     * present.
     */
    public void update(BlockState state) {
        if (this.getLevel().isClientSide) return;
        if(pendingTransferRebuild) {
            long now = level.getGameTime();
                // Rebuilds once 60 ticks have passed since the latest UpdateTransferCaches
                // request; the flag is cleared before the rebuild, so a request made during it
                // schedules another.
                if ((now - lastTransferUpdateRequestTick) >= 60) {
                    pendingTransferRebuild = false;
                    ResetTransferCaches();
                }
            }


        if(this.getLevel() != null){
            fixVirtualData();

            if (level != null && resetGrid < 100) {
                resetGrid ++;
                if(resetGrid >= 100) {
                    level.neighborChanged(getBlockPos(), state.getBlock(), getBlockPos());
                }
            }
            this.diskStateListener.updateIfNecessary();
            // The ACTIVE block state is compared with the grid's own activeness, and the state is
            // changed only inside the rate-limited block.
            boolean active = this.inWorldBrareNia.isGridActive();
            boolean activenessNeedsUpdate = state.getValue(BrareNiaBlock.ACTIVE) != active;
            boolean hasValidStorage = this.inWorldBrareNia.storage != null;

            if (!updatedEnergy) {
                this.UpdateEnergyCapacity();
            }
            if (this.activenessChangeRateLimiter.tryAcquire()) {
                if (level instanceof ServerLevel serverLevel) {
                    attemptAchievement(serverLevel);
                }
                level.updateNeighbourForOutputSignal(this.worldPosition, this.getBlockState().getBlock());
                // activity drops by one per rate-limited pass until it reaches zero.
                if (this.activity > 0) {
                    this.activity--;
                }
                if(this.inWorldBrareNia.level == null){
                    this.inWorldBrareNia.level = this.getLevel();
                }

                if (activenessNeedsUpdate) {
                    updateActivenessBlockState(state, active);
                    this.inWorldBrareNia.activeChanged(active);
                }
                // Rebuild the transfer caches once after startup
                if(!startupTransfer && this.level != null && !level.isClientSide()) {
                    this.UpdateTransferCaches();
                    startupTransfer = true;
                }
                Network network = this.mainNetworkNode.getNetwork();
                // Charge from the network while it holds more than a tenth of its capacity
                if (network != null && network.getComponent(EnergyNetworkComponent.class).getStored() > (network.getComponent(EnergyNetworkComponent.class).getCapacity() / 10) && this.getEnergyStorage().getStored() < this.getEnergyStorage().getCapacity()) {
                    // Asks for the smaller of the missing energy and the configured charge rate;
                    // with a capacity of 10000, 9000 stored and a rate of 500, it asks for 500 and
                    // then receives whatever the network actually extracts.
                    long energyRequired = this.getEnergyStorage().getCapacity() - this.getEnergyStorage().getStored();
                    energyRequired = Math.min(energyRequired, Platform.getConfig().getBrareNia().omniNetworkChargeRate());
                    this.getEnergyStorage().receive(network.getComponent(EnergyNetworkComponent.class).extract(energyRequired), Action.EXECUTE);
                }
            }


            boolean hasItemStorage = !containerCaches.isEmpty();
            boolean hasFluidStorage = !fluidCaches.isEmpty();

            if (this.getInWorldBrareNia().isGridActive() && hasValidStorage) {
                if (proxxy != null && this.level instanceof ServerLevel serverLevel) {
                    // A dirty proxxy is rebuilt and the rest of this tick is skipped, so its tasks
                    // wait until the next tick.
                    if (proxxy.isDirty()) {
                        setProxxy();
                        return;
                    } else if (proxxy.attemptProcess()) {
                        // Copies the proxxy's fuel into omniData's furnace data whenever the UI is
                        // marked dirty.
                        if (proxxy.dirtyUI){
                            omniData.furnaceData.fuel = proxxy.fuel;
                            proxxy.dirtyUI = false;
                        }
                        boolean refreshFurnace = false;
                        if (proxxy.getCachedData().isCoreInstalled(CoreTypes.FURNACE)) {
                              refreshFurnace = proxxy.attemptSmelt(level, null);
                        }

                        boolean refreshPrinter = false;
                        if (proxxy.getCachedData().isCoreInstalled(CoreTypes.AUTOCRAFTING)) {
                            ServerPlayer player = null;
                            // The crafting tick gets the placer's player only while that player is
                            // online.
                            player = serverLevel.getServer().getPlayerList().getPlayer(placedBy);
                            refreshPrinter = proxxy.getTaskManager().tickCrafting(level, player);
                        }else if(!proxxy.getTaskManager().getTasks().isEmpty()){
                            proxxy.getTaskManager().clearAll();
                        }
                        // Printer drain accumulates as a fractional amount in drain and is paid
                        // out in whole units below.
                        proxxy.drain += proxxy.getOrCreateStorage().consumePrinterDrain();
                        if (refreshFurnace || refreshPrinter) {
                            // Scans every player in the level and flushes only those menus bound
                            // to this exact in-world instance.
                            List<ServerPlayer> playersNearby = serverLevel.players();
                            for (ServerPlayer trackedPlayer : playersNearby) {
                                if (trackedPlayer.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                    if(menu.brareNia instanceof InWorldBrareNia inWorldBrareNia && inWorldBrareNia == this.inWorldBrareNia) {
                                        menu.flushDeltas();
                                    }
                                }
                            }
                        }

                        // The creative utility clears the drain, fixes fuel at 25000 and refills
                        // energy to capacity on each processed tick.
                        if(proxxy.utilityTypes.contains(UtilityType.CREATIVE)){
                            proxxy.drain = 0f;
                            proxxy.fuel = 25000;
                            omniData.furnaceData.fuel = 25000;
                            if(energyStorage.getStored() < energyStorage.getCapacity()){
                                energyStorage.receive(energyStorage.getCapacity() - energyStorage.getStored(), Action.EXECUTE);
                            }
                        }else if (proxxy.drain > 1) {
                            // Only the whole part of the drain is extracted and the fraction
                            // carries over: a drain of 3.7 extracts 3 and leaves 0.7. Exactly 1.0
                            // is not above 1, so it waits for more.
                            long toRemove = (long) proxxy.drain;
                            proxxy.drain -= toRemove;
                            energyStorage.extract(toRemove, Action.EXECUTE);
                        }

                        proxxy.updateTrackedBlock(serverLevel, getBlockPos(), storageReference);
                    }
                }
                if(proxxy == null) return;
                long game_time = level.getGameTime();
                // Sets the task period: 9 ticks, or 6 while overclocked (one overclock tick is
                // used per game tick), then minus twice the speed with a floor of 1; creative
                // always uses 1. For example, speed 2 without overclock gives 5, so tasks run when
                // game time is a multiple of 5.
                int process = 9;
                if(proxxy.overclock > 0){
                    proxxy.overclock-=1;
                    spawnOverclockSmoke(proxxy.utilityTypes.contains(UtilityType.OVERCLOCKER));
                    process = 6;
                }
                if(proxxy.utilityTypes.contains(UtilityType.CREATIVE)){ process = 1;}else{
                    process = Math.max(1, process - (proxxy.getSpeed()*2));
                }
                if (game_time % process == 0 && proxxy != null) {
                    proxxy.doTasks(true, null);
                }
            }
        }
    }

    /**
     * Casts the level to a server level and emits particles on only about 10% of calls: two
     * flames, or soul-fire flames when the overclocker utility is present, just above the block's
     * top centre.
     */
    private void spawnOverclockSmoke(boolean isOmniChip) {
        ServerLevel server = (ServerLevel) level;

        float chance = 0.1f;

        if (server.random.nextFloat() >= chance) return;

        SimpleParticleType particle = ParticleTypes.FLAME;

        if (isOmniChip) {
            particle = ParticleTypes.SOUL_FIRE_FLAME;
        }

        server.sendParticles(
                particle,
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0f,
                worldPosition.getZ() + 0.5,
                2,
                0.12,
                0.02,
                0.12,
                0.01
        );
    }


    /**
     * Targets the neighbour in the given direction, accessed from its opposite face. Every
     * registered factory is collected by resource type, so two factories with the same type make
     * toMap throw. The energy entry is then replaced with the omni exporter, which uses upgrade
     * level 4 under the creative utility and upgrades[3] otherwise.
     */
    private ExporterTransferStrategy createExporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction newDirection = direction.getOpposite();
        BlockPos newBlockPos = blockPos.relative(direction);
        List<ExporterTransferStrategyFactory> factories = new ArrayList<>(RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll());
        int omniUpgradeState = proxxy.getOrCreateStorage().hasUtilityType(UtilityType.CREATIVE) ? 4 : omniData.getUpgrades()[3];
        Map<Class<? extends ResourceKey>, ExporterTransferStrategy> strategies = factories
                .stream()
                .collect(Collectors.toMap(ExporterTransferStrategyFactory::getResourceType,
                        factory -> factory.create(serverLevel, newBlockPos, newDirection, new OmniUpgradeState(
                                omniData.getUpgrades()[1],
                                omniData.getUpgrades()[3]
                        ), false)));
        strategies.put(EnergyResource.class, new OmniEnergyExporterStrategyFactory().create(serverLevel, newBlockPos, newDirection, new OmniUpgradeState(
                omniData.getUpgrades()[1],
                (omniUpgradeState)
        ), false));



        return new OmniExporterStrategy(strategies, storageReference);
    }

    /**
     * For each player within 30 degrees of looking at the block, this counts that player's
     * equipped proxies with any of tracked[0..3] set, one per proxy, and grants the advancement at
     * four or more. A player in the list who is not a ServerPlayer ends the whole method.
     */
    public void attemptAchievement(ServerLevel serverLevel) {
        List<Player> players = getPlayersLookingAtBlock(serverLevel, getBlockPos(), 30);
        for(Player p : players){
            int gridCounter = 0;
            if(p instanceof ServerPlayer serverPlayer){
            }else{
                return;
            }
                for (OmniItemProxxy proxy : BrareNiaBlockItem.GLOBAL_STORAGES.values()) {
                    if (p.getUUID().equals(proxy.player) && proxy.equipped){
                        for(int i = 0; i < 4; ++i){
                            if(proxy.getCachedData().tracked[i] != null){
                                gridCounter ++;
                                break;
                            }
                        }
                    }
                }
        if(gridCounter >= 4){
            TransferUtils.giveAdvancement((ServerPlayer) p,"omni_sights" , "sights");
        }
        }
    }

    /**
     * A fluid tag on the "c" namespace with path "experience".
     */
    public static final TagKey<Fluid> EXPERIENCE = TagKey.create(Registries.FLUID, ResourceLocation.tryBuild("c","experience"));
    /**
     * A view-cone test: the player must be alive, not spectating, in this level, within 32 blocks
     * (1024 is 32 squared, measured from the player's position) and looking within maxAngleDegrees
     * of the block centre from the eyes. At 30 degrees a dot product of at least about 0.866
     * passes.
     */
    public static List<Player> getPlayersLookingAtBlock(
            ServerLevel level,
            BlockPos target,
            double maxAngleDegrees
    ) {
        if (level == null) return List.of();

        List<Player> result = new ArrayList<>();

        double maxAngleCos = Math.cos(Math.toRadians(maxAngleDegrees));
        Vec3 targetCenter = Vec3.atCenterOf(target);

        double maxDistanceSq = 1024;

        for (Player player : level.players()) {

            if (!player.isAlive() || player.isSpectator()) continue;
            if (player.level() != level) continue;

            double distSq = player.distanceToSqr(targetCenter);
            if (distSq > maxDistanceSq) continue;

            Vec3 eye = player.getEyePosition();
            Vec3 toBlock = targetCenter.subtract(eye).normalize();

            Vec3 lookVec = player.getLookAngle().normalize();

            double dot = toBlock.dot(lookVec);

            if (dot >= maxAngleCos) {
                result.add(player);
            }
        }

        return result;
    }

    /**
     * Every registered energy importer factory is replaced with the omni one, and all factories
     * are combined into one composite strategy that targets the neighbour's opposite face and
     * passes upgrades[1] and upgrades[3].
     */
    private ImporterTransferStrategy createImporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction newDirection = direction.getOpposite();
        BlockPos newBlockPos = blockPos.relative(direction);
        List<ImporterTransferStrategyFactory> factories = new ArrayList<>(RefinedStorageApi.INSTANCE.getImporterTransferStrategyRegistry().getAll());
        factories.removeIf(importerTransferStrategyFactory ->
                importerTransferStrategyFactory instanceof EnergyImporterTransferStrategyFactory
        );
        factories.add(new OmniEnergyImporterTransferStrategyFactory());
        return new CompositeImporterTransferStrategy(factories.stream().map((factory) ->
                factory.create(serverLevel, newBlockPos, newDirection, new OmniUpgradeState(
                        omniData.getUpgrades()[1],
                        omniData.getUpgrades()[3]
                ))).toList());
    }

    /**
     * The UUID is derived from a fixed name, so the fake profile has the same identity on every
     * run.
     */
    private static final GameProfile OMNI_FAKE_PROFILE = new GameProfile(
            UUID.nameUUIDFromBytes("omni-grid-fake-player".getBytes()), "[BrareNiaFake]");

    private static final Map<ServerLevel, FakePlayer> FAKE_PLAYERS = new WeakHashMap<>();

    /**
     * Prefers the online player with this UUID and falls back to a fake player for this level when
     * the UUID is null or that player is offline.
     */
    public static ServerPlayer getSafePlayer(ServerLevel level, @Nullable UUID playerUUID) {
        if (playerUUID != null) {
            ServerPlayer real = level.getServer().getPlayerList().getPlayer(playerUUID);
            if (real != null) return real;
        }
        return FakePlayerFactory.get(level, OMNI_FAKE_PROFILE);
    }

    public static ServerPlayer getPlayerFromUUID(ServerLevel serverLevel, @Nullable UUID playerUUID) {
        return getSafePlayer(serverLevel, playerUUID);
    }

    /**
     * Turns local clockwise once per quarter turn of facing (NORTH 0, EAST 1, SOUTH 2, WEST 3);
     * for example, SOUTH facing takes EAST to SOUTH and then to WEST. If either direction is
     * vertical, local is returned unchanged.
     */
    public static Direction rotateDirection(Direction local, Direction facing) {
        if(!local.getAxis().isHorizontal() || !facing.getAxis().isHorizontal()){return local;}
        int i = switch (facing) {
            case SOUTH -> 2;
            case WEST -> 3;
            case EAST -> 1;
            default -> 0;
        };
        Direction temp = local;
        for (int j = 0; j < i; j++) {
            temp = temp.getClockWise();
        }
        return temp;
    }

    /**
     * One handler per side, created once by setProxxy and then reused across proxxy rebuilds.
     */
    public final Map<Direction, BrareNiaResourceHandler> resourceHandler = new EnumMap<>(Direction.class);

    /**
     * Only on the server, this caches the energy, item and fluid capabilities of the adjacent
     * block in that direction, using the same direction as the query context.
     */
    public void initCache(Direction direction) {
        if (level instanceof ServerLevel serverLevel) {
            BlockPos targetPos = worldPosition.relative(direction);
            energyCaches.put(direction, BlockCapabilityCache.create(Capabilities.EnergyStorage.BLOCK, serverLevel, targetPos, direction));
            containerCaches.put(direction, BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK, serverLevel, targetPos, direction));
            fluidCaches.put(direction, BlockCapabilityCache.create(Capabilities.FluidHandler.BLOCK, serverLevel, targetPos, direction));
        }
    }


    InWorldBrareNia getInWorldBrareNia() {
        return this.inWorldBrareNia;
    }
    /**
     * Stores the data, which marks the entity dirty, and schedules a delayed transfer rebuild.
     */
    public void updateOmniController(OmniCommandData data) {
        setOmniData(data);
        UpdateTransferCaches();
    }

    public void updateActivenessBlockState(BlockState state, boolean newActive) {
        if (level != null) {
            // setBlockAndUpdate notifies neighbours and clients of the new ACTIVE value.
            level.setBlockAndUpdate(this.getBlockPos(), state.setValue(BrareNiaBlock.ACTIVE, newActive));
        }
    }

    @Override
    public void activenessChanged(boolean newActive) {
        super.activenessChanged(newActive);
        // After the parent's handling, clients are sent a block update so that they see the new
        // activeness.
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }

    public OmniUtilityInventory getOmniUtilityInventory() {
        return omniUtilityInventory;
    }

    public EnergyStorage getEnergyStorage() {
        return this.energyStorage;
    }
    protected abstract void setFilters(Set<ResourceKey> filters);

    protected abstract void setNormalizer(UnaryOperator<ResourceKey> normalizer);


    public UUID getStorageReference() {
        return this.storageReference;
    }

    public void setStorageReference(UUID storageReference) {
        this.storageReference = storageReference;
    }
}
