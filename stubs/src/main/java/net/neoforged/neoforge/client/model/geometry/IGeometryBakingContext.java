// Stand-in for NeoForge's IGeometryBakingContext (the host): the model's baking context; passed through only.
package net.neoforged.neoforge.client.model.geometry;

public interface IGeometryBakingContext {
}
