// Stand-in for NeoForge's ModelEvent (the host); only the geometry-loader registration the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public abstract class ModelEvent extends Event {
    public static class RegisterGeometryLoaders extends ModelEvent {
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders = new HashMap<>();

        public void register(ResourceLocation id, IGeometryLoader<?> loader) {
            loaders.put(id, loader);
        }

        /** Host side: what the mod registered. */
        public Map<ResourceLocation, IGeometryLoader<?>> getLoaders() {
            return loaders;
        }
    }
}
