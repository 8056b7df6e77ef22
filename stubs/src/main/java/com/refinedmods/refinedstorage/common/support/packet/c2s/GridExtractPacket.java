// Part of the Refined Storage 2 stand-in: the client-to-server packet asking the open grid menu to extract a resource.
package com.refinedmods.refinedstorage.common.support.packet.c2s;

import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

record GridExtractPacket(PlatformResourceKey resource, GridExtractMode mode, boolean cursor)
    implements CustomPacketPayload {
    static final Type<GridExtractPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("grid_extract"));

    static final StreamCodec<RegistryFriendlyByteBuf, GridExtractPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            ResourceCodecs.STREAM_CODEC.encode(buf, packet.resource());
            buf.writeVarInt(packet.mode().ordinal());
            buf.writeBoolean(packet.cursor());
        },
        buf -> new GridExtractPacket(ResourceCodecs.STREAM_CODEC.decode(buf),
            GridExtractMode.values()[buf.readVarInt()], buf.readBoolean())
    );

    static void handle(final GridExtractPacket packet, final PacketContext context) {
        if (context.getPlayer().containerMenu instanceof AbstractGridContainerMenu menu) {
            menu.onExtract(packet.resource(), packet.mode(), packet.cursor());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
