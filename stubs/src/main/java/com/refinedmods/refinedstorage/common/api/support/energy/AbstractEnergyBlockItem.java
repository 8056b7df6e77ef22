// Stand-in for Refined Storage 2's AbstractEnergyBlockItem; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.energy;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** A block item that carries the energy of its block. */
public abstract class AbstractEnergyBlockItem extends BlockItem {
    protected final EnergyItemHelper energyItemHelper;

    protected AbstractEnergyBlockItem(final Block block, final Item.Properties properties,
                                      final EnergyItemHelper energyItemHelper) {
        super(block, properties);
        this.energyItemHelper = energyItemHelper;
    }

    /** A new stack of this item, filled to its energy capacity through its energy capability. */
    public ItemStack createAtEnergyCapacity() {
        final ItemStack stack = new ItemStack(this);
        final IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        if (energy != null) {
            energy.receiveEnergy(energy.getMaxEnergyStored() - energy.getEnergyStored(), false);
        }
        return stack;
    }
}
