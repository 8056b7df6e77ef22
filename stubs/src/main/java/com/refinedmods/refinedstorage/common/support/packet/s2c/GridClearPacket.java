// Part of the Refined Storage 2 stand-in: the server-to-client packet telling the open grid menu to empty its view.
package com.refinedmods.refinedstorage.common.support.packet.s2c;

import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

record GridClearPacket() implements CustomPacketPayload {
    static final GridClearPacket INSTANCE = new GridClearPacket();
    static final Type<GridClearPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("grid_clear"));
    static final StreamCodec<RegistryFriendlyByteBuf, GridClearPacket> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    static void handle(final PacketContext context) {
        if (context.getPlayer().containerMenu instanceof AbstractGridContainerMenu menu) {
            menu.onClear();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
