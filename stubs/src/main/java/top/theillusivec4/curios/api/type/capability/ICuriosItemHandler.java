// Stand-in for Curios' ICuriosItemHandler: an entity's curio inventory; only what the mod reads.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** The slot handlers by slot type id (e.g. "ring"). */
    Map<String, ICurioStacksHandler> getCurios();

    /** All equipped curio slots of every type, as one item handler. */
    IItemHandlerModifiable getEquippedCurios();

    int getSlots();
}
