// Stand-in for Refined Storage 2's S2CPackets; a small working replacement (sends server-to-client packets through NeoForge's payload system).
package com.refinedmods.refinedstorage.common.support.packet.s2c;

import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class S2CPackets {
    static {
        // Refined Storage registers its own client-bound packets once.
        final PayloadRegistrar registrar = new PayloadRegistrar("1");
        registrar.playToClient(GridUpdatePacket.PACKET_TYPE, GridUpdatePacket.STREAM_CODEC,
            (packet, context) -> GridUpdatePacket.handle(packet, context::player));
        registrar.playToClient(GridClearPacket.PACKET_TYPE, GridClearPacket.STREAM_CODEC,
            (packet, context) -> GridClearPacket.handle(context::player));
    }

    private S2CPackets() {
    }

    public static void sendGridUpdate(final ServerPlayer player, final PlatformResourceKey resource, final long amount,
                                      @Nullable final TrackedResource trackedResource) {
        PacketDistributor.sendToPlayer(player, new GridUpdatePacket(resource, amount, trackedResource));
    }

    public static void sendGridClear(final ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, GridClearPacket.INSTANCE);
    }
}
