// Stand-in for Minecraft's ServerGamePacketListenerImpl (the host); a server player's connection to its client.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Vanilla packets only update the client's own screen; there is no client here, so nothing happens. */
    public void send(Packet<?> packet) {
    }
}
