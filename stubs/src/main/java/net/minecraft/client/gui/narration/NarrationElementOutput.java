// Stand-in for Minecraft's NarrationElementOutput (the host); narration is not modelled.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
