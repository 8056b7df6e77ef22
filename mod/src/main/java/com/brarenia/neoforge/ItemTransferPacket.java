package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Client request to move the player's main inventory into the grid's storage (deposit) or back
 * out, limited to items like the filter stack (the carried stack, which may be empty).
 */
public record ItemTransferPacket(boolean deposit, ItemStack filter) implements CustomPacketPayload {
    public static final Type<ItemTransferPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_item_transfer"));

    // The filter may be empty, so the optional stack codec is used.
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemTransferPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            ItemTransferPacket::deposit,
            ItemStack.OPTIONAL_STREAM_CODEC,
            ItemTransferPacket::filter,
            ItemTransferPacket::new
    );

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(ItemTransferPacket packet, PacketContext ctx) {
        if (ctx.getPlayer().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.depositItems(packet.deposit, packet.filter);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
