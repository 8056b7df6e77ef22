// Stand-in for Refined Storage 2's C2SPackets; a small working replacement (sends client-to-server packets through NeoForge's payload system).
package com.refinedmods.refinedstorage.common.support.packet.c2s;

import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.network.node.grid.GridInsertMode;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;

import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class C2SPackets {
    static {
        // Refined Storage registers its own server-bound packets once.
        final PayloadRegistrar registrar = new PayloadRegistrar("1");
        registrar.playToServer(UseSlotReferencedItemPacket.PACKET_TYPE, UseSlotReferencedItemPacket.STREAM_CODEC,
            (packet, context) -> UseSlotReferencedItemPacket.handle(packet, context::player));
        registrar.playToServer(GridExtractPacket.PACKET_TYPE, GridExtractPacket.STREAM_CODEC,
            (packet, context) -> GridExtractPacket.handle(packet, context::player));
        registrar.playToServer(GridInsertPacket.PACKET_TYPE, GridInsertPacket.STREAM_CODEC,
            (packet, context) -> GridInsertPacket.handle(packet, context::player));
    }

    private C2SPackets() {
    }

    public static void sendUseSlotReferencedItem(final SlotReference slotReference) {
        PacketDistributor.sendToServer(new UseSlotReferencedItemPacket(slotReference));
    }

    public static void sendGridExtract(final PlatformResourceKey resource, final GridExtractMode mode,
                                       final boolean cursor) {
        PacketDistributor.sendToServer(new GridExtractPacket(resource, mode, cursor));
    }

    public static void sendGridInsert(final GridInsertMode mode, final boolean tryAlternatives) {
        PacketDistributor.sendToServer(new GridInsertPacket(mode, tryAlternatives));
    }
}
