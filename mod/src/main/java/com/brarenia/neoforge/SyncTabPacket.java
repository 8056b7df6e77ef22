/*
 * A client-to-server packet carrying the selected tab index and whether the transfer panel is
 * shown. The handler forwards both values to UpdateServerTab on the player's open
 * AbstractBrareNiaContainerMenu and ignores the packet for any other menu.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record SyncTabPacket(int index, boolean isTransferPanel) implements IPayloadHandler<SyncTabPacket>, CustomPacketPayload {

    public static final Type<SyncTabPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_tab_sync"));
    /**
     * Writes the index as a varint and then the flag as a boolean. Decoding reads them in the same
     * order into the record constructor, so field order must match on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTabPacket> STREAM_CODEC = StreamCodec.composite (
        ByteBufCodecs.VAR_INT,
        SyncTabPacket::index,
        ByteBufCodecs.BOOL,
        SyncTabPacket::isTransferPanel,
        SyncTabPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    @Override
    public void handle(final SyncTabPacket updateCommand, final IPayloadContext iPayloadContext) {
        if(iPayloadContext.player().containerMenu instanceof AbstractBrareNiaContainerMenu craftingGridContainerMenu){
            craftingGridContainerMenu.UpdateServerTab(index, isTransferPanel);
        }
    }

}
