package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Empty client request to spread the matrix items evenly over the matching crafting slots.
 */
public record CraftingGridSpreadPacket() implements CustomPacketPayload {
    public static final Type<CraftingGridSpreadPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_crafting_grid_spread"));

    /**
     * The unit codec writes no bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingGridSpreadPacket> STREAM_CODEC =
            StreamCodec.unit(new CraftingGridSpreadPacket());

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(CraftingGridSpreadPacket packet, PacketContext ctx) {
        if (ctx.getPlayer().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.spread();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
