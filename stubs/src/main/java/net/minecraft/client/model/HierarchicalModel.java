// Stand-in for Minecraft's HierarchicalModel (the host): an entity model built from one root part.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public abstract ModelPart root();
}
