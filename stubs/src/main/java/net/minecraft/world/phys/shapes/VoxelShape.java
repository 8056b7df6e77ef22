// Stand-in for Minecraft's VoxelShape (the host); a plain box, only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB bounds;

    VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    public AABB bounds() {
        return bounds;
    }
}
