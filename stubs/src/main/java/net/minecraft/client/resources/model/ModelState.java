// Stand-in for Minecraft's ModelState (the host): a model rotation; passed through only.
package net.minecraft.client.resources.model;

public interface ModelState {
}
