/*
 * Holds a block's link to a proxied storage by UUID and keeps a cached OmniProxxyStorage built
 * from that UUID. The UUID is saved under "sid" and read back on load. Each load clears the cache
 * and registers the entity in OmniPortHandler.LOADED, and setRemoved takes it out again.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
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
     * Grants one permit per ten seconds, so while a cache exists, getStorage rebuilds it at most
     * about that often.
     */
    private RateLimiter rateLimiter = RateLimiter.create(0.1);
    public GolemPortBlockEntity(BlockPos pos, BlockState blockState) {
        super(BlockEntities.INSTANCE.getGolemPort(), pos, blockState);
    }


    public OmniProxxyStorage getStorage(){
        // A null cache is rebuilt at once, whatever the limiter says. Otherwise the cache is
        // replaced only when the limiter grants a permit.
        if(this.storage == null || rateLimiter.tryAcquire()) {
            this.storage = new OmniProxxyStorage(this.storageReference);
        }
        return storage;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(GolemPortBlockEntity.class);
    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // A missing "sid" key resets the reference to null instead of keeping an older value. The
        // cache is cleared so the next getStorage builds from the loaded UUID.
        if (tag.contains("sid")) {
            this.storageReference = tag.getUUID("sid");
        } else {
            this.storageReference = null;
        }
        this.storage = null;

        super.loadAdditional(tag, provider);
        OmniPortHandler.LOADED.add(this);
    }

    @Override
    public void saveAdditional(CompoundTag tag,HolderLookup.Provider provider) {
        super.saveAdditional(tag,provider);
        if (storageReference != null) {
            tag.putUUID("sid", storageReference);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal or unloading takes this entity out of OmniPortHandler.LOADED, and loadAdditional puts it back.
        OmniPortHandler.LOADED.remove(this);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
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

    @Override
    public void updateActiveness() {

    }
}
