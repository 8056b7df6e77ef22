/*
 * Network payload holding a chip slot index and a value. Its handler writes the value as the omni
 * mode data component on the chip in the matching slot of the player's open golem menu. The record
 * is both payload and handler, and handle works only from its packet argument.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record TwoIntPacket(int index, int value) implements IPayloadHandler<TwoIntPacket>, CustomPacketPayload {

    public static final CustomPacketPayload.Type<TwoIntPacket> PACKET_TYPE = new CustomPacketPayload.Type<>(
            IdentifierUtil.createIdentifier("omni_two_int_packet")
    );

    // StreamCodec is what actually sends your record over the network
    public static final StreamCodec<RegistryFriendlyByteBuf, TwoIntPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TwoIntPacket::index,
            ByteBufCodecs.VAR_INT, TwoIntPacket::value,
            TwoIntPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }

    public void handle(TwoIntPacket packet, IPayloadContext context) {
        // Nothing happens when the player's open menu is not a GolemContainerMenu.
        if (context.player().containerMenu instanceof GolemContainerMenu menu) {
            for (GolemChipSlot gs : menu.chipSlotList) {
                // Empty slots are skipped, and every chip slot whose index matches is updated, not
                // just the first.
                if (gs.index == packet.index() && gs.hasItem()) {
                    gs.getItem().set(DataComponents.INSTANCE.getOmniMode(), packet.value());
                }
            }
        }
    }
}
