/*
 * Sends one furnace entry, made of an index, a resource key and a long amount, to an
 * AbstractBrareNiaContainerMenu. The record is its own payload handler. It receives each decoded
 * packet as the furnaceData argument and reads the fields from that argument rather than from
 * itself. The handler forwards the three values to syncFurnaceServer on the player's open menu.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record UpdateFurnace(int index, PlatformResourceKey resourceAmount,
                            long amount) implements  IPayloadHandler<UpdateFurnace>, CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateFurnace> PACKET_TYPE = new CustomPacketPayload.Type<>(IdentifierUtil.createIdentifier("omni_furnace"));

    /**
     * Index and amount use variable-length encoding, so small values take fewer bytes. The
     * resource key goes between them through the shared resource codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateFurnace> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            UpdateFurnace::index,
            ResourceCodecs.STREAM_CODEC,
            UpdateFurnace::resourceAmount,
            ByteBufCodecs.VAR_LONG,
            UpdateFurnace::amount,
            UpdateFurnace::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    @Override
    public void handle(UpdateFurnace furnaceData, IPayloadContext iPayloadContext) {
        if (iPayloadContext.player().containerMenu instanceof AbstractBrareNiaContainerMenu craftingGridContainerMenu) {
            craftingGridContainerMenu.syncFurnaceServer(furnaceData.index, furnaceData.resourceAmount, furnaceData.amount);
        }
    }
}
