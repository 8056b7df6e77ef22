// Stand-in for NeoForge's RegisterClientExtensionsEvent (the host); keeps the extensions registered per item.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    private final Map<Item, IClientItemExtensions> itemExtensions = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            itemExtensions.put(item, extensions);
        }
    }

    /** Host side: what the mod registered. */
    public Map<Item, IClientItemExtensions> getItemExtensions() {
        return itemExtensions;
    }
}
