// Stand-in for Minecraft's Packet (the host): a message to a listener; only a marker here.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
