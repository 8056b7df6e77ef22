// Stand-in for Refined Types' EnergyInsertableStorage: inserts energy into the block's energy storage.
package com.ultramega.refinedtypes.type.energy;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyInsertableStorage implements InsertableStorage {
    private final EnergyCapabilityCache capabilityCache;

    public EnergyInsertableStorage(EnergyCapabilityCache capabilityCache) {
        this.capabilityCache = capabilityCache;
    }

    /** The energy the block holds now. */
    public long getAmount(ResourceKey resource) {
        IEnergyStorage storage = capabilityCache.getCapability();
        if (resource != EnergyResource.ENERGY_RESOURCE || storage == null) {
            return 0;
        }
        return storage.getEnergyStored();
    }

    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        IEnergyStorage storage = capabilityCache.getCapability();
        if (resource != EnergyResource.ENERGY_RESOURCE || storage == null || amount <= 0) {
            return 0;
        }
        return storage.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), action == Action.SIMULATE);
    }
}
