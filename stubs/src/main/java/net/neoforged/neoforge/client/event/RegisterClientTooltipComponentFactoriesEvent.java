// Stand-in for NeoForge's RegisterClientTooltipComponentFactoriesEvent (the host); keeps the factory per tooltip data class.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;

/**
 * Each factory is wrapped to cast its argument to the registered class, so a mismatched component
 * throws ClassCastException.
 */
public class RegisterClientTooltipComponentFactoriesEvent extends Event {
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories =
            new HashMap<>();

    public <T extends TooltipComponent> void register(Class<T> type,
                                                      Function<? super T, ? extends ClientTooltipComponent> factory) {
        factories.put(type, component -> factory.apply(type.cast(component)));
    }

    /** Host side: what the mod registered. */
    public Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> getFactories() {
        return factories;
    }
}
