// Stand-in for Minecraft's EntityModelSet (the host): the model layers the host loaded, baked on request.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** Host side: loads the layer definitions (as collected from RegisterLayerDefinitions). */
    public void setRoots(Map<ModelLayerLocation, LayerDefinition> definitions) {
        roots.clear();
        roots.putAll(definitions);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }
}
