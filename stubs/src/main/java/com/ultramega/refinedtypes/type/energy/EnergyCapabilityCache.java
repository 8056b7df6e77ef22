// Stand-in for Refined Types' EnergyCapabilityCache: the energy storage of the block at a position, seen from a side.
package com.ultramega.refinedtypes.type.energy;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nullable;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyCapabilityCache {
    private final ServerLevel level;
    private final BlockPos pos;
    private final Direction direction;

    public EnergyCapabilityCache(ServerLevel level, BlockPos pos, Direction direction) {
        this.level = level;
        this.pos = pos;
        this.direction = direction;
    }

    @Nullable
    IEnergyStorage getCapability() {
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, direction);
    }

    /** The energy resource when the block holds energy, else nothing. */
    public Iterator<ResourceKey> createIterator() {
        IEnergyStorage storage = getCapability();
        if (storage == null || storage.getEnergyStored() <= 0) {
            return Collections.emptyIterator();
        }
        return Collections.<ResourceKey>singletonList(EnergyResource.ENERGY_RESOURCE).iterator();
    }
}
