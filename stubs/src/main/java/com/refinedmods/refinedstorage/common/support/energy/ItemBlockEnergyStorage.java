// Stand-in for Refined Storage 2's ItemBlockEnergyStorage; a small working replacement (energy of a block item kept in its block entity data).
package com.refinedmods.refinedstorage.common.support.energy;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.impl.energy.AbstractProxyEnergyStorage;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ItemBlockEnergyStorage extends AbstractProxyEnergyStorage {
    private static final String TAG_STORED = "stored";

    private final ItemStack stack;

    /**
     * This stub ignores the block entity type, so the saved tag carries no block entity id;
     * Refined Storage's class writes the data through that type.
     */
    public ItemBlockEnergyStorage(final EnergyStorage energyStorage, final ItemStack stack,
                                  final BlockEntityType<?> blockEntityType) {
        super(energyStorage);
        this.stack = stack;
        final CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null) {
            readFromTag(energyStorage, data.copyTag());
        }
    }

    @Override
    public long receive(final long amount, final Action action) {
        final long inserted = super.receive(amount, action);
        if (inserted > 0 && action == Action.EXECUTE) {
            save();
        }
        return inserted;
    }

    @Override
    public long extract(final long amount, final Action action) {
        final long extracted = super.extract(amount, action);
        if (extracted > 0 && action == Action.EXECUTE) {
            save();
        }
        return extracted;
    }

    private void save() {
        final CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        final CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        writeToTag(tag, getStored());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    public static void writeToTag(final CompoundTag tag, final long stored) {
        tag.putLong(TAG_STORED, stored);
    }

    public static void readFromTag(final EnergyStorage energyStorage, final CompoundTag tag) {
        if (!tag.contains(TAG_STORED)) {
            return;
        }
        final long stored = tag.getLong(TAG_STORED);
        final long current = energyStorage.getStored();
        if (stored > current) {
            energyStorage.receive(stored - current, Action.EXECUTE);
        } else if (stored < current) {
            energyStorage.extract(current - stored, Action.EXECUTE);
        }
    }
}
