/*
 * Carries one int index as a custom payload. When handled, it passes the index to syncBooleanData
 * on the player's open container menu if that menu is an AbstractBrareNiaContainerMenu, and
 * otherwise does nothing.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record DisableCommandPacket(int index) implements IPayloadHandler<DisableCommandPacket>,
    CustomPacketPayload {

    public static final Type<DisableCommandPacket> PACKET_TYPE =
        new Type<>(IdentifierUtil.createIdentifier("omni_disable_update"));
    /**
     * The index travels as a VarInt, and decoding rebuilds the record through its canonical
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DisableCommandPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            DisableCommandPacket::index,
            DisableCommandPacket::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    /**
     * Reads the index from the packet argument, not from this record, so whichever instance is
     * registered as the handler works.
     */
    @Override
    public void handle(final DisableCommandPacket packet, final IPayloadContext context) {
        // Forward the index to the player's open BrareNia menu, if any.
        if (context.player().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.syncBooleanData(packet.index);
        }
    }
}
