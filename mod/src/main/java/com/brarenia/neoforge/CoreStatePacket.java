/*
 * Defines a network payload carrying a slot index and a core inserted flag, and handles it itself.
 * On receipt it passes both values to the receiving player's open menu, but only when that menu is
 * an AbstractBrareNiaContainerMenu.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record CoreStatePacket(int index, boolean  insertedCore) implements IPayloadHandler<CoreStatePacket>, CustomPacketPayload {
    public static final Type<CoreStatePacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_core_update"));

    /**
     * Fields are encoded in this order, VarInt index then boolean, and decoded in the same order
     * into the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CoreStatePacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT,
        CoreStatePacket::index,
        ByteBufCodecs.BOOL,
        CoreStatePacket::insertedCore,
            CoreStatePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
    @Override
    public void handle(final CoreStatePacket packet, final IPayloadContext context) {
        // If the player has a different menu open, the packet is ignored.
        if (context.player().containerMenu instanceof AbstractBrareNiaContainerMenu craftingGridContainerMenu) {
            craftingGridContainerMenu.syncCoreData(index, insertedCore);
        }
    }
}
