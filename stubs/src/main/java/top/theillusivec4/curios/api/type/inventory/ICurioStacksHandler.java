// Stand-in for Curios' ICurioStacksHandler: the slots of one curio slot type; only what the mod reads.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface ICurioStacksHandler {
    IItemHandlerModifiable getStacks();

    int getSlots();
}
