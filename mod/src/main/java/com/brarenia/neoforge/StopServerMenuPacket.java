package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * Sent when the client suppresses a chest screen during auto-loot. The server marks the player in
 * BrareNiaBlockItem.STOP_CLIENT_SERVER, and the held Omni Grid's next tick loots the open
 * container into storage and closes it.
 */
public record StopServerMenuPacket() implements CustomPacketPayload {
    public static final Type<StopServerMenuPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_stop_server_menu"));

    /**
     * The unit codec writes no bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopServerMenuPacket> STREAM_CODEC =
            StreamCodec.unit(new StopServerMenuPacket());

    /**
     * Records the id of the menu the player has open.
     */
    public static void handle(StopServerMenuPacket packet, PacketContext ctx) {
        Player player = ctx.getPlayer();
        BrareNiaBlockItem.STOP_CLIENT_SERVER.put(player.getUUID(), player.containerMenu.containerId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
