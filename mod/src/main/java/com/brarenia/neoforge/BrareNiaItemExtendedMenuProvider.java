/*
 * Carries everything needed to open the item-form grid menu. getMenuData and getMenuCodec supply
 * what is encoded for the receiving side. createMenu builds the menu from the same captured
 * fields, so both sides share the slot reference and command data. All fields are fixed at
 * construction, but getMenuData reads energy and cached proxy data again each time it is called.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.UtilityContainer;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

class BrareNiaItemExtendedMenuProvider implements ExtendedMenuProvider<BrareNiaMenuData> {
    private final Component name;
    private final BrareNia grid;
    private final EnergyStorage energyStorage;
    private final DiskInventory diskInventory;
    private final UtilityContainer utilityContainer;
    private final SlotReference slotReference;
    private final OmniCommandData brareNiaCommandData;

    /**
     * brareNiaCommandData may be null and is passed unchanged into the menu.
     */
    BrareNiaItemExtendedMenuProvider(final Component name,
                                     final BrareNia grid,
                                     final EnergyStorage energyStorage,
                                     final DiskInventory diskInventory,
                                     final UtilityContainer utilityContainer,
                                     final SlotReference slotReference,
                                     @Nullable OmniCommandData brareNiaCommandData) {
        this.name = name;
        this.grid = grid;
        this.energyStorage = energyStorage;
        this.diskInventory = diskInventory;
        this.utilityContainer = utilityContainer;
        this.slotReference = slotReference;
        this.brareNiaCommandData = brareNiaCommandData;
    }

    @Override
    public BrareNiaMenuData getMenuData() {
        // Energy stored and capacity are read at call time, so the client sees a snapshot taken
        // when the data is built. slotReference must be non-null here, because Optional.of throws
        // on null.
        return new BrareNiaMenuData(
                GridData.of(grid),
                energyStorage.getStored(),
                energyStorage.getCapacity(),
                grid.storage.getProxxy().getCachedData(),
                Optional.of(slotReference)
        );
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, BrareNiaMenuData> getMenuCodec() {
        return BrareNiaMenuData.STREAM_CODEC;
    }

    @Override
    public Component getDisplayName() {
        return name;
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(final int syncId, final Inventory inventory, final Player player) {
        return new BrareNiaItemContainerMenu(
            syncId,
            inventory,
            diskInventory,
            utilityContainer,
            grid,
            energyStorage,
            slotReference,
            brareNiaCommandData
        );
    }
}
