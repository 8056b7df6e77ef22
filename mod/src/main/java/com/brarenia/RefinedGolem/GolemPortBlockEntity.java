/*
 * Backs a port block that holds a UUID storage reference and exposes a proxy storage built from
 * that reference. The reference is saved and loaded under the "sid" key. Loading also drops the
 * cached proxy and adds the entity to OmniPortHandler.LOADED, and removal takes it out again.
 * getStorage rebuilds the proxy when it is missing or when the rate limiter grants a permit, and
 * setting a new reference clears the cache so the next call rebuilds it.
 */
package com.brarenia.RefinedGolem;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.StorageProxy.OmniPortHandler;
import com.brarenia.StorageProxy.StorageProxy;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.neoforge.BlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolemPortBlockEntity extends BlockEntity implements StorageProxy {
    public boolean isActive = false;
    public UUID storageReference;
    public OmniProxxyStorage storage;
    private boolean lastActive = false;
    /**
     * At 0.1 permits per second, the limiter allows a periodic rebuild about once every ten
     * seconds.
     */
    private RateLimiter rateLimiter = RateLimiter.create(0.1);
    private static final Logger LOGGER = LoggerFactory.getLogger(GolemPortBlockEntity.class);

    public GolemPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntities.INSTANCE.getGolemPort(), pos, blockState);
    }

    public OmniProxxyStorage getStorage(){
        // Rebuild the proxy storage when missing, or periodically as the rate limiter allows
        if(this.storage == null || rateLimiter.tryAcquire()){
            this.storage = new OmniProxxyStorage(this.storageReference);
        }
        return this.storage;
    }
    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if(tag.contains("sid")){
            storageReference = tag.getUUID("sid");
        }else{
            // A tag without the key clears any earlier reference instead of keeping it.
            storageReference = null;
        }
        storage = null;
        super.loadAdditional(tag, registries);
        OmniPortHandler.LOADED.add(this);

    }
    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A null reference writes nothing, which loadAdditional reads back as null.
        if(storageReference != null){
            tag.putUUID("sid", storageReference);
        }
    }
    @Override
    public void setRemoved() {
        super.setRemoved();
        OmniPortHandler.LOADED.remove(this);
    }
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void updateActiveness() {

    }

    @Override
    public void setStorageReference(UUID uuid) {
        this.storage = null;
        this.storageReference = uuid;
    }

    @Override
    public UUID getStorageReference() {
        return this.storageReference;
    }
}
