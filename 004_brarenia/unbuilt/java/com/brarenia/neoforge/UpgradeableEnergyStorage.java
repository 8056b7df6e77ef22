/*
 * Energy buffer that fills its own stored amount up to capacity and forwards any overflow to the
 * global storage registered under its UUID, while extraction draws only on the local amount.
 * SIMULATE leaves stored unchanged in both directions.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.RefinedTypesUtil;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.core.CoreValidations;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeableEnergyStorage implements EnergyStorage {

    /**
     * A capacity below stored is accepted here; receive then clamps free space to 0.
     */
    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeableEnergyStorage.class);
    /**
     * Key into GLOBAL_STORAGES, read only when receive has overflow.
     */
    private UUID uuid;
    private long stored;
    public void setStored(long stored) {
        this.stored = stored;
    }
    private long capacity;

    public UpgradeableEnergyStorage(long capacity, UUID id) {
        CoreValidations.validateNotNegative(capacity, "Capacity must be non-negative");
        this.capacity = capacity;
        this.uuid = id;
    }

    @Override
    public long getStored() {
        return stored;
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    @Override
    public long receive(long amount, Action action) {
        if (amount <= 0) {
            return 0;
        }
        // E.g. capacity 100, stored 70, amount 50: space 30, accepted 30, excess 20 forwarded.
        long spaceRemaining = Math.max(0, capacity - stored);
        long acceptedInternally = Math.min(amount, spaceRemaining);
        long excess = amount - acceptedInternally;

        if (action == Action.EXECUTE && acceptedInternally > 0) {
            stored += acceptedInternally;
        }

        // Energy that doesn't fit here is forwarded to the grid's global storage
        long insertedExternally = 0;
        if (excess > 0) {
            OmniItemProxxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
            // With no storage under this UUID, the excess is not counted in the result.
            if (proxy != null) {
                insertedExternally = RefinedTypesUtil.safeEnergyInsert(proxy.getOrCreateStorage(), excess, action);
            }
        }
        return acceptedInternally + insertedExternally;
    }

    @Override
    public long extract(long amount, Action action) {
        // Never reaches the global storage, even when local energy runs short.
        long maxExtract = Math.min(stored, amount);

        if (maxExtract > 0 && action == Action.EXECUTE) {
            stored -= maxExtract;
        }

        return maxExtract;
    }
}
