/*
 * Wraps another grid's operations and charges energy for each successful move. Extract and insert
 * pass the call to the delegate first. Only when it reports success is the amount from the
 * portable grid config taken, with Action.EXECUTE. Energy is never checked before the move.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridOperations;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.ExtractableStorage;
import com.refinedmods.refinedstorage.api.storage.InsertableStorage;
import com.refinedmods.refinedstorage.common.Platform;

class BrareNiaOperations implements GridOperations {
    private final GridOperations delegate;
    private final EnergyStorage energyStorage;

    BrareNiaOperations(final GridOperations delegate, final EnergyStorage energyStorage) {
        this.delegate = delegate;
        this.energyStorage = energyStorage;
    }

    @Override
    public boolean extract(
        final ResourceKey resource,
        final GridExtractMode extractMode,
        final InsertableStorage destination
    ) {
        // A failed extraction returns false and costs nothing, because the energy step sits inside
        // this branch.
        if (delegate.extract(resource, extractMode, destination)) {
            // Uses the portable grid's extract cost from config. The amount actually removed is
            // not checked, so the move counts as done whatever the storage held.
            energyStorage.extract(Platform.INSTANCE.getConfig().getPortableGrid().getExtractEnergyUsage(), Action.EXECUTE);
            return true;
        }
        return false;
    }

    @Override
    public boolean insert(final ResourceKey resource, final GridInsertMode insertMode, final ExtractableStorage source) {
        if (delegate.insert(resource, insertMode, source)) {
            // Insert uses the separate insert cost from the same config section, charged only
            // after the delegate reports success.
            energyStorage.extract(Platform.INSTANCE.getConfig().getPortableGrid().getInsertEnergyUsage(), Action.EXECUTE);
            return true;
        }
        return false;
    }
}
