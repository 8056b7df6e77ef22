// Stand-in for NeoForge's IEnergyStorage: an energy buffer that can receive and give energy.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Returns the energy that was (or, simulated, would be) received. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Returns the energy that was (or, simulated, would be) extracted. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
