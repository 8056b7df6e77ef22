// Part of the Refined Storage 2 stand-in: the client-to-server packet asking the open grid menu to store the carried stack.
package com.refinedmods.refinedstorage.common.support.packet.c2s;

import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

record GridInsertPacket(GridInsertMode mode, boolean tryAlternatives) implements CustomPacketPayload {
    static final Type<GridInsertPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("grid_insert"));

    static final StreamCodec<RegistryFriendlyByteBuf, GridInsertPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeVarInt(packet.mode().ordinal());
            buf.writeBoolean(packet.tryAlternatives());
        },
        buf -> new GridInsertPacket(GridInsertMode.values()[buf.readVarInt()], buf.readBoolean())
    );

    static void handle(final GridInsertPacket packet, final PacketContext context) {
        if (context.getPlayer().containerMenu instanceof AbstractGridContainerMenu menu) {
            menu.onInsert(packet.mode(), packet.tryAlternatives());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
