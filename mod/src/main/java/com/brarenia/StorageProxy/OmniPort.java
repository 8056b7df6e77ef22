/*
 * Block entity for a deposit port that hands its inherited handler to automation on every side.
 * Instances made through createNormal are recorded in OmniPortHandler.LOADED. The port counts as
 * active while that handler's link and range check passes.
 */
package com.brarenia.StorageProxy;

import com.brarenia.neoforge.BlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class OmniPort  extends AbstractDepositProxy {

    public OmniPort(BlockPos pos, BlockState state) {
        super(BlockEntities.INSTANCE.getProxyDeposit(), pos, state);

    }

    public boolean isActive() {
        return this.handler.verifyHandler();
    }
    public static OmniPort createNormal(BlockPos pos, BlockState state) {
        var prox =  new OmniPort(pos, state);
        OmniPortHandler.LOADED.add(prox);
        return prox;
    }

    @Override
    public void setStorageReference(UUID uuid) {
       this.storageReference  = uuid;
    }

    @Override
    public UUID getStorageReference() {
        return this.storageReference;
    }

    @Override
    public void updateActiveness() {
        updateActiveState();
    }

    /**
     * The side is ignored; all faces share one handler.
     */
    public OmniPortHandler getHandler(Direction side) {
        return this.handler;
    }

}
