package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Empty client request to balance matching stacks in the crafting matrix against each other.
 */
public record CraftingGridBalancePacket() implements CustomPacketPayload {
    public static final Type<CraftingGridBalancePacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_crafting_grid_balance"));

    /**
     * The unit codec writes no bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingGridBalancePacket> STREAM_CODEC =
            StreamCodec.unit(new CraftingGridBalancePacket());

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(CraftingGridBalancePacket packet, PacketContext ctx) {
        if (ctx.getPlayer().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.balance();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
