// Stand-in for Refined Storage 2's C2SPackets; a small working replacement (sends client-to-server packets through NeoForge's payload system).
package com.refinedmods.refinedstorage.common.support.packet.c2s;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;

import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class C2SPackets {
    static {
        // Refined Storage registers its own server-bound packets once.
        new PayloadRegistrar("1").playToServer(UseSlotReferencedItemPacket.PACKET_TYPE,
            UseSlotReferencedItemPacket.STREAM_CODEC,
            (packet, context) -> UseSlotReferencedItemPacket.handle(packet, context::player));
    }

    private C2SPackets() {
    }

    public static void sendUseSlotReferencedItem(final SlotReference slotReference) {
        PacketDistributor.sendToServer(new UseSlotReferencedItemPacket(slotReference));
    }
}
