// Stand-in for NeoForge's IFluidHandlerItem: a fluid handler of an item stack, which can change the item.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container as it is now (a drained bucket becomes an empty bucket). */
    ItemStack getContainer();
}
