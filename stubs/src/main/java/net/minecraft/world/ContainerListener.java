// Stand-in for Minecraft's ContainerListener (the host); only what the mod calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
