// Stand-in for Minecraft's BlockEntityRenderDispatcher (the host); passed to renderers only.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
