// Stand-in for NeoForge's RegisterKeyMappingsEvent (the host); keeps the key mappings registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** Host side: what the mod registered. */
    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
