// Stand-in for Refined Storage 2's EnergyStorageAdapter; a small working replacement (exposes a Refined Storage energy storage as NeoForge energy).
package com.refinedmods.refinedstorage.neoforge.support.energy;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;

import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyStorageAdapter implements IEnergyStorage {
    private final EnergyStorage energyStorage;

    public EnergyStorageAdapter(final EnergyStorage energyStorage) {
        this.energyStorage = energyStorage;
    }

    @Override
    public int receiveEnergy(final int toReceive, final boolean simulate) {
        return (int) energyStorage.receive(toReceive, simulate ? Action.SIMULATE : Action.EXECUTE);
    }

    @Override
    public int extractEnergy(final int toExtract, final boolean simulate) {
        return (int) energyStorage.extract(toExtract, simulate ? Action.SIMULATE : Action.EXECUTE);
    }

    @Override
    public int getEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, energyStorage.getStored());
    }

    @Override
    public int getMaxEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, energyStorage.getCapacity());
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
