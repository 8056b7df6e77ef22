/*
 * Opens the portable crafting grid menu from live objects captured when the provider is built.
 * getMenuData takes a one-time snapshot (grid settings, energy stored and capacity, command data,
 * slot reference) that BrareNiaMenuData.STREAM_CODEC writes out. createMenu hands the same live
 * objects to BrareNiaItemContainerMenu's full constructor, so the menu works on them directly. The
 * snapshot and the built menu therefore start from the same grid, energy storage and slot.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.grid.GridData;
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
    private final OmniUtilityInventory diskInventory;
    private final SlotReference slotReference;

    private final OmniCommandData brareNiaCommandData;

    BrareNiaItemExtendedMenuProvider(Component name, BrareNia grid, EnergyStorage energyStorage, OmniUtilityInventory diskInventory, SlotReference slotReference, OmniCommandData brareNiaCommandData) {
        this.name = name;
        this.grid = grid;
        this.energyStorage = energyStorage;
        this.diskInventory = diskInventory;
        this.slotReference = slotReference;
        this.brareNiaCommandData = brareNiaCommandData;
    }

    @Override
    public BrareNiaMenuData getMenuData() {
        // Stored and capacity are read once, when this runs, so the data carries their values at
        // that moment. Optional.of throws on null, so slotReference must be set whenever menu data
        // is requested.
        return new BrareNiaMenuData(
            GridData.of(grid),
            energyStorage.getStored(),
            energyStorage.getCapacity(),
            grid.getData(),
            Optional.of(slotReference)
        );
    }

    @Override
    public StreamEncoder<RegistryFriendlyByteBuf, BrareNiaMenuData> getMenuCodec() {
        // Must be the same codec that decodes BrareNiaMenuData, or the fields will be read out of
        // step.
        return BrareNiaMenuData.STREAM_CODEC;
    }

    @Override
    public Component getDisplayName() {
        return name;
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // The argument order here (disk inventory before grid) follows the menu constructor, not
        // this class's own constructor, which takes grid first.
        return new BrareNiaItemContainerMenu(syncId, inventory, diskInventory, grid, energyStorage, slotReference, brareNiaCommandData);
    }
}
