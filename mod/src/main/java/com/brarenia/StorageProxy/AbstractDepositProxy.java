/*
 * Deposit block entity with a single OmniPortHandler that reads the storage UUID and position
 * through method references. It saves the UUID under "sid", checks activeness through the handler
 * at most once per second, and tells ProxyDepositBlock when the result changes. Loading adds it to
 * OmniPortHandler.LOADED and removal takes it out.
 */
package com.brarenia.StorageProxy;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.OmniProxxyStorage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDepositProxy extends BlockEntity implements StorageProxy {
    public boolean isActive = false;
    public OmniPortHandler handler;
    public UUID storageReference;
    public OmniProxxyStorage storage;
    /**
     * Starts false, so the first true result from the handler causes a block update.
     */
    private boolean lastActive = false;

    protected AbstractDepositProxy(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        handler = new OmniPortHandler(this::getStorageReference, this::getBlockPos);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDepositProxy.class);

    private static final BooleanProperty ACTIVE =
            BooleanProperty.create("active");
    private final RateLimiter rateLimiter =
            RateLimiter.create(1.0); // 1 per second cap

    public void updateActiveState() {
        // Non-blocking. Calls within about a second of the last permit do nothing.
        if (!rateLimiter.tryAcquire()) return;
        boolean nowActive = handler.verifyHandler();
        if (nowActive != lastActive) {
            lastActive = nowActive;
            // The block state changes only on the server and only for a ProxyDepositBlock. If
            // level is not yet set, only lastActive and the dirty flag change.
            if (this.level != null && !this.level.isClientSide && getBlockState().getBlock() instanceof ProxyDepositBlock block) {
                block.updateActiveState(nowActive, this.level, this.worldPosition);
            }
            setChanged();
        }
    }


    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.contains("sid")) {
            storageReference = tag.getUUID("sid");
        } else {
            // Cleared when "sid" is absent, so loading data without it does not keep an older
            // UUID.
            storageReference = null;
        }
        super.loadAdditional(tag, provider);
        // Checks activeness right after loading. The rate limiter may turn this call into a no-op.
        updateActiveState();
        // Registers in LOADED on every load, and removal of the block entity takes it out again.
        OmniPortHandler.LOADED.add(this);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (storageReference != null) {
            tag.putUUID("sid", storageReference);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        OmniPortHandler.LOADED.remove(this);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Clients receive this block entity's update tag when the block is updated.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
