/*
 * Block entity base for a storage proxy that links to an Omni Grid by UUID and exposes that grid's
 * storage to a Refined Storage network node. The link UUID is saved under "sid" and looked up in
 * BrareNiaBlockItem.GLOBAL_STORAGES on each resolve, then wrapped in a cached OmniProxxyStorage.
 * On the server, the node is given this entity as its provider whenever the level is set or the
 * entity is marked changed. doWork periodically refreshes the energy usage and the disk state.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.Platform;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractOmniStorageProxy<T extends AbstractStorageContainerNetworkNode>
	extends AbstractBaseNetworkNodeContainerBlockEntity<T>
	implements AbstractStorageContainerNetworkNode.Provider {
	/**
	 * Registered as the node's listener in the constructor; doWork fires it to push storage state
	 * changes.
	 */
	public final DiskStateChangeListener diskStateListener;
	/**
	 * UUID of the linked Omni Grid, or null when unlinked; StorageProxyBlock sets and clears it
	 * directly.
	 */
	public UUID storageReference;
	/**
	 * Cached wrapper for storageReference; resolve replaces it when its id no longer matches.
	 */
	public OmniProxxyStorage storage;

	protected AbstractOmniStorageProxy(
		final BlockEntityType<?> type,
		final BlockPos pos,
		final BlockState state,
		final T networkNode
	) {
		super(type, pos, state, networkNode);
		this.diskStateListener = new DiskStateChangeListener(this);
		this.mainNetworkNode.setListener(diskStateListener);
	}


	@Override
	public Component getName() {
		return Component.literal("Omni Storage Proxy");
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// With no level yet, or on the client, nothing beyond the base call happens; only the
		// server re-registers the provider.
		if (level == null || level.isClientSide()) {
			return;
		}
		initialize(this.level);
	}

	/**
	 * Returns empty when the proxy is unlinked, has no position, or its grid is absent from
	 * GLOBAL_STORAGES, so the node sees no storage for an unloaded grid.
	 */
	public Optional<Storage> resolve(int slot) {
		if (storageReference == null || worldPosition == null) {
			return Optional.empty();
		}
		OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference);
		if (proxxy == null) {
			return Optional.empty();
		}
		// Rebuilds the wrapper only on first use or after relinking (for example, a cached id of A
		// with a storageReference of B). Otherwise every call returns the same instance. The proxy
		// position is recorded only for grids without the PROXY_ACCESSOR utility.
		if (storage == null || !storageReference.equals(storage.id)) {
			storage = new OmniProxxyStorage(storageReference);
			if (!proxxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
				storage.thisPosition = this.worldPosition;
			}
		}
		return Optional.of(storage);
	}

	/**
	 * Cube check, inclusive on each axis. Source (0,64,0), target (10,70,-5) and maxRange 10 give
	 * offsets of 10, 6 and 5, so the result is true; maxRange 9 gives false.
	 */
	public static boolean withinRange(
		BlockPos source,
		BlockPos target,
		int maxRange
	) {
		return Math.abs(source.getX() - target.getX()) <= maxRange &&
			Math.abs(source.getY() - target.getY()) <= maxRange &&
			Math.abs(source.getZ() - target.getZ()) <= maxRange;
	}

	/**
	 * Counts doWork calls up to 100; reset sets it back to 0 so the two delayed refreshes repeat
	 * after relinking.
	 */
	private int initialCounter = 0;
	/**
	 * Guava limiter at 0.1 permits per second, so the energy and change refresh below runs about
	 * once every ten seconds.
	 */
	private RateLimiter activenessDetector = RateLimiter.create(0.1);

	@Override
	public void doWork() {
		// Refresh the provider and disk state twice during the first ticks after loading or relinking
		if (initialCounter < 100) {
			initialCounter++;
			// Fires on the 50th and the 100th call; after that the counter no longer increases.
			if (initialCounter >= 100 || initialCounter == 50) {
				this.setChanged();
				diskStateListener.onStorageStateChanged();
			}
		}
		if (activenessDetector.tryAcquire()) {
			// The energy usage is set from config only while the linked grid is in
			// GLOBAL_STORAGES; otherwise the last value stays.
			if (storageReference != null && BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(storageReference)) {
				var prox = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageReference);
				long baseConsumption = Platform.getConfig().getBrareNia().getProxyEnergyUsage();
				this.mainNetworkNode.setEnergyUsage(baseConsumption);
			}
			// Runs whether or not the proxy is linked, so the provider is re-registered on each
			// limiter pulse.
			this.setChanged();
		}
		super.doWork();
	}

	public void reset() {
		initialCounter = 0;
	}

	private void initialize(final Level level) {
		this.mainNetworkNode.setProvider(this);
	}

	@Override
	public void setLevel(final Level level) {
		super.setLevel(level);
		// Client levels get no provider registration.
		if (!level.isClientSide()) {
			initialize(level);
		}
	}


	@Override
	public void activenessChanged(final boolean newActive) {
		super.activenessChanged(newActive);
		// Sends a block update so clients receive the changed active state.
		PlatformUtil.sendBlockUpdateToClient(level, worldPosition);
	}

	public boolean isActive = false;

	@Override
	public void loadAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
		// A tag without "sid" leaves storageReference as it was, rather than clearing it.
		if (tag.contains("sid")) {
			storageReference = tag.getUUID("sid");
		}
		super.loadAdditional(tag, provider);
	}

	@Override
	public void readConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
		super.readConfiguration(tag, provider);
	}

	@Override
	public void saveAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		// An unlinked proxy writes no "sid" key, which loadAdditional then skips.
		if (storageReference != null) {
			tag.putUUID("sid", storageReference);
		}
	}

	@Override
	public void writeConfiguration(final CompoundTag tag, final HolderLookup.Provider provider) {
		super.writeConfiguration(tag, provider);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(final HolderLookup.Provider provider) {
		final CompoundTag tag = new CompoundTag();
		if (this.mainNetworkNode.getNetwork() == null) {
			return tag;
		}
		return tag;
	}

	@Override
	protected boolean doesBlockStateChangeWarrantNetworkNodeUpdate(
		final BlockState oldBlockState,
		final BlockState newBlockState
	) {
		// Only a direction change triggers a node update, so a change to any other block state
		// property does not.
		return AbstractDirectionalBlock.didDirectionChange(oldBlockState, newBlockState);
	}
}
