// Stand-in for Minecraft's UnbakedModel (the host); only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public interface UnbakedModel {
    void resolveParents(Function<ResourceLocation, UnbakedModel> resolver);
}
