/*
 * Network payload pairing a storage UUID with its CurioStats. The hand-written codec writes the
 * UUID and then the four shorts, and decode reads them back in the same order. On receipt, handle
 * puts the stats into BrareNiaBlockItem's client map under that UUID, replacing any earlier entry
 * for the same storage.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CurioStatsPacket(UUID storageRef, CurioStats curioStats) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CurioStatsPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("curio_stats"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CurioStatsPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CurioStatsPacket decode(RegistryFriendlyByteBuf buf) {
            final UUID id = buf.readUUID();
            // Local names differ from the record's, but positions line up: tier is type, total is
            // t, totalStrong is s, upgrades is u. Reads must stay in the order encode writes, or
            // values land in the wrong components.
            final short tier = buf.readShort();
            final short total = buf.readShort();
            final short totalStrong = buf.readShort();
            final short upgrades = buf.readShort();
            return new CurioStatsPacket(id, new CurioStats(tier, total, totalStrong, upgrades));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CurioStatsPacket msg) {
            buf.writeUUID(msg.storageRef);
            buf.writeShort(msg.curioStats.type());
            buf.writeShort(msg.curioStats.t());
            buf.writeShort(msg.curioStats.s());
            buf.writeShort(msg.curioStats.u());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    public static void handle(CurioStatsPacket pkt, PacketContext ctx) {
        BrareNiaBlockItem.CLIENT_CURIOS_STATS.put(pkt.storageRef, pkt.curioStats);
    }
}
