package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client request to empty the Omni Grid's crafting matrix into the player's inventory or into the
 * grid's storage.
 */
public record CraftingGridClearPacket(boolean toPlayerInventory) implements CustomPacketPayload {
    public static final Type<CraftingGridClearPacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("omni_crafting_grid_clear"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingGridClearPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            CraftingGridClearPacket::toPlayerInventory,
            CraftingGridClearPacket::new
    );

    /**
     * Ignored unless the player has an Omni Grid menu open.
     */
    public static void handle(CraftingGridClearPacket packet, PacketContext ctx) {
        if (ctx.getPlayer().containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.clear(packet.toPlayerInventory);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
