// Stand-in for NeoForge's Capabilities: the item, fluid and energy capability ids the mod uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Holds one block and one item capability per kind, named under the neoforge namespace with the
 * same path for both.
 */
public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                BlockCapability.createSided(id("item_handler"), IItemHandler.class);
        public static final ItemCapability<IItemHandler, Void> ITEM =
                ItemCapability.createVoid(id("item_handler"), IItemHandler.class);

        private ItemHandler() {
        }
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.createSided(id("fluid_handler"), IFluidHandler.class);
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM =
                ItemCapability.createVoid(id("fluid_handler"), IFluidHandlerItem.class);

        private FluidHandler() {
        }
    }

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK =
                BlockCapability.createSided(id("energy"), IEnergyStorage.class);
        public static final ItemCapability<IEnergyStorage, Void> ITEM =
                ItemCapability.createVoid(id("energy"), IEnergyStorage.class);

        private EnergyStorage() {
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("neoforge", path);
    }
}
