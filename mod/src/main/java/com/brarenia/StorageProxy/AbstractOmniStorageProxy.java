/*
 * Gives a Refined Storage storage-container node a storage found by UUID in
 * BrareNiaBlockItem.GLOBAL_STORAGES, and saves that UUID under "sid". resolve wraps the UUID in an
 * OmniProxxyStorage and reuses that wrapper until the UUID changes. On each server tick, doWork
 * announces the disk state twice during a 100-tick warm-up, resets energy usage and activeness on
 * a slow rate limiter, and attaches the node to an OmniSelfNetwork for "controller" blocks.
 * Setting the level or marking the entity changed on the server makes this entity the node's
 * provider again.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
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

public abstract class AbstractOmniStorageProxy<T extends AbstractStorageContainerNetworkNode> extends AbstractBaseNetworkNodeContainerBlockEntity<T> implements AbstractStorageContainerNetworkNode.Provider, StorageProxy, EnergyProvider {
    /**
     * Registered as the node's listener in the constructor, so the node's disk state changes are
     * reported through this entity, and doWork can fire it directly.
     */
    public final DiskStateChangeListener diskStateListener = new DiskStateChangeListener(this);
    public boolean isActive = false;
    private boolean resolved = false;
    private boolean isController = false;
    public UUID storageReference;
    public OmniProxxyStorage storage;

    protected AbstractOmniStorageProxy(BlockEntityType<?> type, BlockPos pos, BlockState state, T node) {
        // The raw cast lets a wildcard block entity type reach the generic superclass constructor.
        super((BlockEntityType) type, pos, state, node);
        mainNetworkNode.setListener(diskStateListener);
    }

    @Override
    public Component getName() {
        return Component.literal("Omni Storage Proxy");
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (level != null && !level.isClientSide) {
            initialize(level);
        }
    }

    /**
     * The disk index is ignored, so every disk resolves to the same storage. The result is empty
     * when there is no UUID or position, or when the UUID is not registered. A new wrapper is
     * built only when none exists or its id differs. Proxies with PROXY_ACCESSOR leave the
     * position unset.
     */
    public Optional<Storage> resolve(final int disk) {
        if (storageReference != null && worldPosition != null) {
            OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference);
            if (proxy == null) return Optional.empty();
            if (storage == null || !(storageReference.equals(storage.id))) {
                storage = new OmniProxxyStorage(storageReference);
                if (!proxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
                    storage.thisPosition = worldPosition;
                }
            }
            return Optional.of(storage);
        } else return Optional.empty();
    }

    private int initialCounter = 0;
    /**
     * At 1/10 permit per second, tryAcquire succeeds at most about once every ten seconds of real
     * time, whatever the tick rate.
     */
    private RateLimiter activenessDetector = RateLimiter.create(1 / 10d);

    @Override
    public void doWork() {
        // Warm-up counts from 1 to 100. At counts 50 and 100 it marks the entity changed and
        // re-announces the disk state, then stops until reset sets the counter to 0.
        if (initialCounter < 100) {
            initialCounter++;
            if (initialCounter >= 100 || initialCounter == 50) {
                setChanged();
                diskStateListener.onStorageStateChanged();
            }
        }
        if (activenessDetector.tryAcquire()) {
            // Energy usage is set to the configured base value whenever the UUID is registered.
            // Activeness is always reported as true, which also pushes a block update to clients.
            if (storageReference != null && BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
                OmniStorageProxy prox = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference);
                long baseConsumption = Platform.getConfig().getBrareNia().getProxyEnergyUsage();
                mainNetworkNode.setEnergyUsage(baseConsumption);
            }
            activenessChanged(true);
            setChanged();
        }
        if (!resolved) {
            // Controller blocks are recognised by their item registry path containing
            // "controller".
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this.getBlockState().getBlock().asItem());
            isController = id.getPath().contains("controller");
        }
        if (isController && storageReference != null) {
            if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
                // The network is replaced only when it is missing, of another type, or keyed by a
                // different UUID, so a matching network stays in place across ticks. An
                // unregistered UUID clears the network. Non-controller blocks skip this step.
                if (mainNetworkNode.getNetwork() == null || !(mainNetworkNode.getNetwork() instanceof OmniSelfNetwork self) || !storageReference.equals(self.id)) {
                    mainNetworkNode.setNetwork(new OmniSelfNetwork(storageReference));
                    mainNetworkNode.setActive(true);
                }
            } else {
                mainNetworkNode.setNetwork(null);
            }
        }
        super.doWork();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractOmniStorageProxy.class);

    /**
     * Restarts the warm-up, so the two disk-state announcements at counts 50 and 100 happen again.
     */
    public void reset() {
        initialCounter = 0;
    }

    private void initialize(Level level) {
        mainNetworkNode.setProvider(this);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide) {
            initialize(level);
        }
    }

    @Override
    public void activenessChanged(boolean newActive) {
        // After the superclass handles the change, the block is sent to clients so they see the
        // new state.
        super.activenessChanged(newActive);
        PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // The reference is read before the superclass load runs, so it is already set when that
        // load runs. If the key is absent, the current value stays.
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
        // The key is written only when a reference exists, so an unlinked proxy saves no "sid".
        if (storageReference != null) {
            tag.putUUID("sid", storageReference);
        }

    }

    @Override
    public void writeConfiguration(CompoundTag tag, HolderLookup.Provider provider) {
        super.writeConfiguration(tag, provider);
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Both branches return the same empty tag, so client updates carry no entity data.
        CompoundTag tag = new CompoundTag();
        if (mainNetworkNode.getNetwork() == null) return tag;
        else {
            return tag;
        }
    }

    @Override
    protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(final BlockState oldBlockState, final BlockState newBlockState) {
        // The node is refreshed only when the block's facing changes, not for other state changes.
        return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
    }
}
