// Part of the Refined Storage 2 stand-in: the client-to-server packet asking to use the item a slot reference points at.
package com.refinedmods.refinedstorage.common.support.packet.c2s;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceFactory;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

record UseSlotReferencedItemPacket(SlotReference slotReference) implements CustomPacketPayload {
    static final Type<UseSlotReferencedItemPacket> PACKET_TYPE =
        new Type<>(IdentifierUtil.createIdentifier("use_slot_referenced_item"));

    static final StreamCodec<RegistryFriendlyByteBuf, UseSlotReferencedItemPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> SlotReferenceFactory.STREAM_CODEC.encode(buf, packet.slotReference()),
        buf -> new UseSlotReferencedItemPacket(SlotReferenceFactory.STREAM_CODEC.decode(buf))
    );

    /** The server uses the stack the reference points at, if it is still a slot-referenced item. */
    static void handle(final UseSlotReferencedItemPacket packet, final PacketContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        packet.slotReference().resolve(player).ifPresent(stack -> {
            if (stack.getItem() instanceof SlotReferenceHandlerItem handler) {
                handler.use(player, stack, packet.slotReference());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
