/*
 * Defines a payload that pairs an int index with an optional PatternState and is registered under
 * its own packet type. The composite codec writes the index as a fixed four-byte int. It then
 * writes a presence flag and, when a state is present, the state through PatternState's codec, and
 * rebuilds the record in that order.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record UpdateCrafterPatternsPacket (
        int index,
        Optional<PatternState> state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateCrafterPatternsPacket> PACKET_TYPE = new CustomPacketPayload.Type<>(
            IdentifierUtil.createIdentifier("omni_pattern_packet")
    );
    /**
     * Field order in the codec fixes the wire order, so sender and receiver must share this
     * definition.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCrafterPatternsPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,
            UpdateCrafterPatternsPacket::index,
            ByteBufCodecs.optional(PatternState.STREAM_CODEC),
            UpdateCrafterPatternsPacket::state,
            UpdateCrafterPatternsPacket::new
    );
    public static void handle(UpdateCrafterPatternsPacket pkt, PacketContext ctx){
        if(ctx.getPlayer().containerMenu instanceof AbstractBrareNiaContainerMenu menu){

        }
    }
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
