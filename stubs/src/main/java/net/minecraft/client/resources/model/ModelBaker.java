// Stand-in for Minecraft's ModelBaker (the host): bakes a model by id.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public interface ModelBaker {
    BakedModel bake(ResourceLocation location, ModelState state);
}
