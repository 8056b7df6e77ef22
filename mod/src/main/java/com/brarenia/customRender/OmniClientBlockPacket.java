/*
 * Carries a UUID and up to eight block targets from server to client and stores them on arrival.
 * The codec writes the UUID, then exactly eight entries, each prefixed by a presence flag. handle
 * puts the decoded array into BrareNiaBlockItem.CLIENT_BLOCK_TARGETS under the UUID.
 */
package com.brarenia.customRender;

import com.brarenia.Utils.ModUtil;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OmniClientBlockPacket(
        UUID uuid,
        OmniBlockTarget[] targets) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OmniClientBlockPacket> PACKET_TYPE = new CustomPacketPayload.Type<>(
            ModUtil.OmniIdentifier("omni_block_target_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OmniClientBlockPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OmniClientBlockPacket decode(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            // Decoding always yields an 8-element array, with null wherever the flag was false.
            OmniBlockTarget[] targets = new OmniBlockTarget[8];
            for (int i = 0; i < 8; i++) {
                boolean hasTarget = buf.readBoolean();
                if (hasTarget) {
                    targets[i] = OmniBlockTarget.CODEC.decode(buf);
                } else {
                    targets[i] = null;
                }
            }
            return new OmniClientBlockPacket(id, targets);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, OmniClientBlockPacket msg) {
            buf.writeUUID(msg.uuid());
            OmniBlockTarget[] targets = msg.targets();
            for (int i = 0; i < 8; i++) {
                // A null or short array is padded with absent entries and anything past index 7 is
                // dropped, so 3 targets still write 8 flags, the last 5 false.
                OmniBlockTarget target = (targets != null && i < targets.length) ? targets[i] : null;
                if (target != null) {
                    buf.writeBoolean(true);
                    OmniBlockTarget.CODEC.encode(buf, target);
                } else {
                    buf.writeBoolean(false);
                }
            }
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }


    public static void handle(OmniClientBlockPacket packet, PacketContext ctx) {
        // Replaces any array already stored for the same UUID.
        BrareNiaBlockItem.CLIENT_BLOCK_TARGETS.put(packet.uuid(), packet.targets());
    }



}
