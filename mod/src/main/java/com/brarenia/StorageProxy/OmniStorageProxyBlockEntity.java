/*
 * Block entity for the grid storage proxy. It wraps a StorageNetworkNode whose first argument is
 * the proxy energy usage, read from config when the block entity is built, and keeps the grid link
 * as a plain storage reference.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.BlockEntities;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.network.impl.node.storage.StorageNetworkNode;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class OmniStorageProxyBlockEntity extends AbstractOmniStorageProxy<StorageNetworkNode> {

    public OmniStorageProxyBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntities.INSTANCE.getOmniProxxy(), pos, state,  new StorageNetworkNode(
            Platform.getConfig().getBrareNia().getProxyEnergyUsage(),
            0L,
           1
         ));
    }

    public static OmniStorageProxyBlockEntity createNormal(BlockPos pos, BlockState state) {
        return new OmniStorageProxyBlockEntity(pos, state);
    }

    @Override
    public void setStorageReference(UUID uuid) {
       storageReference = uuid;
    }

    @Override
    public UUID getStorageReference() {
        return storageReference;
    }

    @Override
    public void updateActiveness() {
        
    }

    /**
     * Fixed figures: stored and capacity always report 1000, and extract returns the requested
     * amount without touching any storage.
     */
    public long getStored() {
        return 1000;
    }

    public long getCapacity() {
        return 1000;
    }

    public long extract(long l) {
        return l;
    }

}
