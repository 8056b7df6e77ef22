// Stand-in for Minecraft's ItemTransforms (the host): item display transforms; passed through only.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
