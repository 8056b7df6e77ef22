// Stand-in for Minecraft's MultiBufferSource (the host); passed through to drawing code that does nothing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
