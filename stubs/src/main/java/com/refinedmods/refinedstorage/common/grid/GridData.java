// Stand-in for Refined Storage 2's GridData; a small working replacement (what a client grid menu starts with: activeness and resources).
package com.refinedmods.refinedstorage.common.grid;

import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.grid.Grid;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record GridData(boolean active, List<TrackedResourceAmount> resources) {
    public static final StreamCodec<RegistryFriendlyByteBuf, GridData> STREAM_CODEC = StreamCodec.of(
        (buf, data) -> {
            buf.writeBoolean(data.active());
            buf.writeVarInt(data.resources().size());
            for (final TrackedResourceAmount resource : data.resources()) {
                ResourceCodecs.AMOUNT_STREAM_CODEC.encode(buf, resource.resourceAmount());
                final TrackedResource tracked = resource.trackedResource();
                buf.writeBoolean(tracked != null);
                if (tracked != null) {
                    buf.writeUtf(tracked.getSourceName());
                    buf.writeLong(tracked.getTime());
                }
            }
        },
        buf -> {
            final boolean active = buf.readBoolean();
            final int size = buf.readVarInt();
            final List<TrackedResourceAmount> resources = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                final var amount = ResourceCodecs.AMOUNT_STREAM_CODEC.decode(buf);
                final TrackedResource tracked = buf.readBoolean()
                    ? new TrackedResource(buf.readUtf(), buf.readLong())
                    : null;
                resources.add(new TrackedResourceAmount(amount, tracked));
            }
            return new GridData(active, resources);
        }
    );

    public static GridData of(final Grid grid) {
        return new GridData(grid.isGridActive(), List.copyOf(grid.getResources(PlayerActor.class)));
    }
}
