/*
 * Binds a BrareNia to a block entity placed in a level. The constructor passes the block entity's
 * CData component and level to the base class, so the block entity must already have both. Menus
 * stay open only while Container.stillValidBlockEntity accepts the player. The grid is active only
 * when the base check passes and the redstone mode accepts the block's neighbor signal.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.storage.StateTrackedStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InWorldBrareNia extends BrareNia {
    private final AbstractBrareNiaBlockEntity blockEntity;

    public AbstractBrareNiaBlockEntity getBlockEntity() {
        return blockEntity;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(InWorldBrareNia.class);
    InWorldBrareNia(
            final EnergyStorage energyStorage,
            final OmniUtilityInventory diskInventory,
            final StateTrackedStorage.Listener diskListener,
            final AbstractBrareNiaBlockEntity blockEntity
    ) {
        super(energyStorage, diskInventory, diskListener, blockEntity.components().get(DataComponents.INSTANCE.CData()), blockEntity.getLevel());
        this.blockEntity = blockEntity;
    }

    @Override
    public boolean canMenuStayOpen(final Player player) {
        return Container.stillValidBlockEntity(blockEntity, player);
    }

    @Override
    public boolean isGridActive() {
        final Level level = blockEntity.getLevel();
        final BlockPos pos = blockEntity.getBlockPos();
        // The level null check runs before hasNeighborSignal, so a block entity with no level
        // reports inactive instead of failing.
        return super.isGridActive()
                && level != null
                && blockEntity.getRedstoneMode().isActive(level.hasNeighborSignal(pos));
    }


}
