// Stand-in for Refined Storage 2's ResourceContainerData; a small working replacement (a snapshot of a resource container's slots).
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record ResourceContainerData(List<Optional<ResourceAmount>> resources) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ResourceContainerData> STREAM_CODEC = StreamCodec.of(
        (buf, data) -> {
            buf.writeVarInt(data.resources.size());
            for (final Optional<ResourceAmount> resource : data.resources) {
                buf.writeBoolean(resource.isPresent());
                resource.ifPresent(amount -> ResourceCodecs.AMOUNT_STREAM_CODEC.encode(buf, amount));
            }
        },
        buf -> {
            final int size = buf.readVarInt();
            final List<Optional<ResourceAmount>> resources = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                resources.add(buf.readBoolean()
                    ? Optional.of(ResourceCodecs.AMOUNT_STREAM_CODEC.decode(buf))
                    : Optional.empty());
            }
            return new ResourceContainerData(resources);
        }
    );

    public static ResourceContainerData of(final ResourceContainer container) {
        final List<Optional<ResourceAmount>> resources = new ArrayList<>(container.size());
        for (int i = 0; i < container.size(); ++i) {
            resources.add(Optional.ofNullable(container.get(i)));
        }
        return new ResourceContainerData(resources);
    }
}
