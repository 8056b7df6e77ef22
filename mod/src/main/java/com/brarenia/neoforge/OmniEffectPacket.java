/*
 * Network payload that tells the client to start or update a transfer effect at a block, carrying
 * a packed position, a colour byte and an on/off flag. The packet handler reuses the first client
 * effect at that position, updating and resetting it. A new effect is added only when no existing
 * effect matches.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OmniEffectPacket(long blockPos, byte color, boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OmniEffectPacket> PACKET_TYPE = new CustomPacketPayload.Type<OmniEffectPacket>(IdentifierUtil.createIdentifier("omni_effect"));
    /**
     * The position travels as a packed long, which handle unpacks with BlockPos.of.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniEffectPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_LONG, OmniEffectPacket::blockPos,
        ByteBufCodecs.BYTE, OmniEffectPacket::color,
        ByteBufCodecs.BOOL, OmniEffectPacket::active,
        OmniEffectPacket::new
);

    public static void handle(OmniEffectPacket packet, PacketContext ctx) {
        BlockPos blockPos = BlockPos.of(packet.blockPos());

        boolean found = false;

        for (OmniTransferEffect effect : OmniTransferEffect.clientEffects) {
            if (effect.blockPos.equals(blockPos)) {
                found = true;
                effect.color = packet.color();
                effect.active = packet.active();
                // break stops after the first match, so a duplicate at the same position further
                // in the list is left unchanged.
                effect.reset();
                break;
            }
        }

        if (!found) {
            OmniTransferEffect.clientEffects.add(
                    new OmniTransferEffect(blockPos, packet.color(), packet.active())
            );
        }
    }

    public static void handle(BlockPos blockPos, int color, boolean active) {
        // Adds an effect without looking for an existing one at blockPos, unlike the packet
        // handler.
        OmniTransferEffect.clientEffects.add(new OmniTransferEffect(blockPos, (short)color, active));
    }

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
