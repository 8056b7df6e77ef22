// Stand-in for Minecraft's ModelPart (the host): a baked model part with its offset and named children.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelPart {
    private final float x;
    private final float y;
    private final float z;
    private final Map<String, ModelPart> children;

    public ModelPart(PartPose pose, Map<String, ModelPart> children) {
        this.x = pose.x;
        this.y = pose.y;
        this.z = pose.z;
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** Moves the pose to this part's origin (model units are 1/16 block). */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
    }
}
