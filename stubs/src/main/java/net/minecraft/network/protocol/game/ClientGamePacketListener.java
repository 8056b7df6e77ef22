// Stand-in for Minecraft's ClientGamePacketListener (the host); only a marker here.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
