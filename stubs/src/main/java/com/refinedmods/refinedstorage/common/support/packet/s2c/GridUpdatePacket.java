// Part of the Refined Storage 2 stand-in: the server-to-client packet carrying one grid resource change.
package com.refinedmods.refinedstorage.common.support.packet.s2c;

import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.support.packet.PacketContext;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

record GridUpdatePacket(PlatformResourceKey resource, long amount, @Nullable TrackedResource trackedResource)
    implements CustomPacketPayload {
    static final Type<GridUpdatePacket> PACKET_TYPE = new Type<>(IdentifierUtil.createIdentifier("grid_update"));

    static final StreamCodec<RegistryFriendlyByteBuf, GridUpdatePacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            ResourceCodecs.STREAM_CODEC.encode(buf, packet.resource());
            buf.writeLong(packet.amount());
            buf.writeBoolean(packet.trackedResource() != null);
            if (packet.trackedResource() != null) {
                buf.writeNbt(trackedToTag(packet.trackedResource()));
            }
        },
        buf -> new GridUpdatePacket(
            ResourceCodecs.STREAM_CODEC.decode(buf),
            buf.readLong(),
            buf.readBoolean() ? trackedFromTag(buf.readNbt()) : null
        )
    );

    private static net.minecraft.nbt.CompoundTag trackedToTag(final TrackedResource trackedResource) {
        final net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("s", trackedResource.getSourceName());
        tag.putLong("t", trackedResource.getTime());
        return tag;
    }

    private static TrackedResource trackedFromTag(final net.minecraft.nbt.CompoundTag tag) {
        return new TrackedResource(tag.getString("s"), tag.getLong("t"));
    }

    static void handle(final GridUpdatePacket packet, final PacketContext context) {
        if (context.getPlayer().containerMenu instanceof AbstractGridContainerMenu menu) {
            menu.onResourceUpdate(packet.resource(), packet.amount(), packet.trackedResource());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_TYPE;
    }
}
