// Stand-in for Minecraft's PartPose (the host): where a model part sits relative to its parent.
package net.minecraft.client.model.geom;

public final class PartPose {
    public static final PartPose ZERO = new PartPose(0, 0, 0);

    final float x;
    final float y;
    final float z;

    private PartPose(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z);
    }
}
