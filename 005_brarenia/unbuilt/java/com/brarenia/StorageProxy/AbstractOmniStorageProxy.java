/*
 * Presents a storage, looked up by UUID in BrareNiaBlockItem.GLOBAL_STORAGES, to a Refined Storage
 * network node as that node's provider. resolve builds an OmniProxxyStorage for the current UUID
 * and reuses it until the UUID changes. doWork runs once per tick. Over the first 100 calls it
 * twice forces setChanged and a disk-state update. About every ten seconds it refreshes energy
 * usage and activeness. For blocks whose item id contains "controller", it attaches an
 * OmniSelfNetwork. The UUID is saved under "sid".
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.impl.node.AbstractStorageContainerNetworkNode;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.storage.DiskStateChangeListener;
import com.refinedmods.refinedstorage.common.support.AbstractDirectionalBlock;
import com.refinedmods.refinedstorage.common.support.network.AbstractBaseNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.util.PlatformUtil;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOmniStorageProxy<T extends AbstractStorageContainerNetworkNode>
        extends AbstractBaseNetworkNodeContainerBlockEntity<T>
        implements AbstractStorageContainerNetworkNode.Provider, StorageProxy, EnergyProvider {

    /**
     * The constructor gives this listener to the node, and the warm-up in doWork fires it
     * directly.
     */
    public final DiskStateChangeListener diskStateListener = new DiskStateChangeListener(this);
    public boolean isActive = false;
    private boolean resolved = false;
    private boolean isController = false;

    public UUID storageReference;
    public OmniProxxyStorage storage;


    protected AbstractOmniStorageProxy(final BlockEntityType<?> type,
                                       final BlockPos pos,
                                       final BlockState state,
                                       final T node) {
        super(type, pos, state, node);
        mainNetworkNode.setListener(diskStateListener);
    }

    public Component getName() {
        return Component.literal("Omni Storage Proxy");
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // On the server each change also registers this as the node's provider again. Client
        // copies skip this.
        if (level != null && !level.isClientSide()) {
            initialize(level);
        }
    }

    @Override
    public Optional<Storage> resolve(int i) {
        // Returns empty while there is no UUID or no position.
        if (storageReference != null && worldPosition != null) {
            OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference);
            // Returns empty when the UUID is not registered in GLOBAL_STORAGES, even if it is set.
            if (proxy == null) {
                return Optional.empty();
            }
            // A new storage is built only when none exists or when its id differs from the current
            // UUID. Setting a new UUID therefore swaps the storage on the next resolve.
            if (storage == null || !storageReference.equals(storage.id)) {
                storage = new OmniProxxyStorage(storageReference);
                // The position is recorded only for proxies whose registered types lack
                // PROXY_ACCESSOR.
                if (!proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR))
                    storage.thisPosition = worldPosition;
            }
            return Optional.of(storage);
        }
        return Optional.empty();
    }

    /**
     * Counts doWork calls until it reaches 100. reset() sets it back to zero so the warm-up runs
     * again.
     */
    private int initialCounter = 0;
    /**
     * A rate of 0.1 permits gives one successful tryAcquire about every ten seconds. tryAcquire
     * never blocks.
     */
    private RateLimiter activenessDetector =
            RateLimiter.create(0.1);

    @Override
    public void doWork() {
        if (initialCounter < 100) {
            initialCounter++;
            // Fires on the 50th and the 100th call, twice per warm-up, so the network sees this
            // storage even if it was not ready on the first try.
            if (initialCounter >= 100 || initialCounter == 50) {
                setChanged();
                diskStateListener.onStorageStateChanged();
            }
        }

        if (activenessDetector.tryAcquire()) {
            if (storageReference != null && BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
                OmniItemProxxy prox = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference);
                // Energy usage is set to the configured proxy value only while the UUID is present
                // in GLOBAL_STORAGES.
                long baseConsumption = Platform.getConfig().getBrareNia().getProxyEnergyUsage();
                mainNetworkNode.setEnergyUsage(baseConsumption);
            }

            // On each permit activeness is set to true, which also sends a block update to
            // clients.
            this.activenessChanged(true);
            setChanged();
        }

        if (!resolved) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this.getBlockState().getBlock().asItem());
            // The controller flag comes from the block item's registry path. Any path containing
            // "controller" turns it on.
            isController = id.getPath().contains("controller");
        }

        if (isController && storageReference != null) {
            if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
                // A new OmniSelfNetwork is made only when there is no network or when the current
                // one is of another type. This stops a fresh network being created every tick.
                if (mainNetworkNode.getNetwork() == null ||
                        !(mainNetworkNode.getNetwork() instanceof OmniSelfNetwork)) {
                    mainNetworkNode.setNetwork(new OmniSelfNetwork(storageReference));
                    mainNetworkNode.setActive(true);
                }
            } else {
                // If the UUID is no longer registered, a controller drops its network.
                mainNetworkNode.setNetwork(null);
            }
        }

        // The base work runs after this class has set up the network, energy and activeness for
        // the tick.
        super.doWork();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractOmniStorageProxy.class);

    public void reset() {
        initialCounter = 0;
    }

    private void initialize(final Level level) {
        // Called from setLevel and setChanged, so the provider is set again whenever either
        // happens on the server.
        mainNetworkNode.setProvider(this);
    }

    @Override
    public void setLevel(final Level level) {
        super.setLevel(level);
        if (!level.isClientSide()) {
            initialize(level);
        }
    }

    @Override
    public void activenessChanged(final boolean newActive) {
        super.activenessChanged(newActive);
        // Sends a block update after the base class records the new state, so clients redraw the
        // block.
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // The UUID is read before the base load runs. If "sid" is absent, the current value is
        // kept.
        if (tag.contains("sid")) {
            storageReference = tag.getUUID("sid");
        }
        super.loadAdditional(tag, provider);
    }

    @Override
    public void readConfiguration(CompoundTag tag, HolderLookup.Provider provider) {
        super.readConfiguration(tag, provider);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (this.storageReference != null)
            tag.putUUID("sid", storageReference);
    }

    @Override
    public void writeConfiguration(CompoundTag tag, HolderLookup.Provider provider) {
        super.writeConfiguration(tag, provider);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // syncs block entity data to the client
        return ClientboundBlockEntityDataPacket.create(this);
    }


    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Both branches return the same empty compound, so the update packet carries no extra
        // fields.
        if (mainNetworkNode.getNetwork() == null) {
            return tag;
        }
        return tag;
    }


    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(final BlockState oldBlockState, final BlockState newBlockState) {
        // The network node is refreshed only when the block's facing direction changes, not on
        // other state changes.
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }
}
