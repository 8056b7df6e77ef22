/*
 * Holds energy in an internal buffer and spills over to a shared energy handler found by this
 * storage's UUID. receive fills the buffer first and forwards only the surplus, while extract
 * drains the linked handler first and takes the rest from the buffer. The link is looked up in
 * BrareNiaBlockItem.GLOBAL_STORAGES on every call. It is used only when that proxy lists
 * ENERGY_HANDLER among its utility types.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.core.CoreValidations;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeableEnergyStorage implements EnergyStorage {

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeableEnergyStorage.class);

    /**
     * Key into GLOBAL_STORAGES; because the lookup happens on each call, changing it relinks the
     * storage at once.
     */
    public UUID uuid;

    private long stored;

    public void setStored(long stored) {
        this.stored = stored;
    }

    private long capacity;

    public UpgradeableEnergyStorage(long capacity, UUID uuid) {
        CoreValidations.validateNotNegative(capacity, "Capacity must be non-negative");
        this.capacity = capacity;
        this.uuid = uuid;
    }

    @Override
    public long getStored() {
        return stored;
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    public long receive(long amount, Action action) {
        if (amount <= 0) return 0;
        // Clamped at zero so that a buffer holding more than its capacity, for example after
        // setCapacity lowers it, accepts nothing instead of going negative.
        long spaceRemaining = Math.max(0, capacity - stored);
        long acceptedInternally = Math.min(amount, spaceRemaining);
        // Example: with capacity 1000, stored 800 and amount 500, 200 is accepted and 300 is
        // excess for the linked handler.
        long excess = amount - acceptedInternally;

        // A simulation computes the same split but leaves stored unchanged.
        if (action == Action.EXECUTE && acceptedInternally > 0) {
            stored += acceptedInternally;
        }

        // Whatever does not fit internally is forwarded to the linked energy handler, if any
        long insertedExternally = 0;
        if (excess > 0) {
            OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
            if (proxy != null && proxy.utilityTypes.contains(UtilityType.ENERGY_HANDLER)) {
                insertedExternally = RefinedTypesUtil.safeEnergyInsert(proxy.getOrCreateStorage(), excess, action);
            }
        }

        return acceptedInternally + insertedExternally;
    }

    @Override
    public long extract(long amount, Action action) {
        if (amount <= 0) return 0;
        // The linked energy handler is drained first, the internal buffer covers the rest
        long fromExternal = 0;
        {
            OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
            if (proxy != null && proxy.utilityTypes.contains(UtilityType.ENERGY_HANDLER)) {
                // Clamped to amount so that the internal share computed below never becomes
                // negative.
                fromExternal = Math.min(amount, RefinedTypesUtil.safeEnergyExtract(proxy.getOrCreateStorage(), amount, action));
            }
        }
        // Example: asking for 500 with 300 from the handler takes up to 200 from the buffer, or
        // less if the buffer holds less.
        long fromInternal = Math.min(stored, amount - fromExternal);
        if (fromInternal > 0 && action == Action.EXECUTE) {
            stored -= fromInternal;
        }
        return fromExternal + fromInternal;
    }
}
