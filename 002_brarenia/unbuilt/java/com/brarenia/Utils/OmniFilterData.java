/*
 * Holds nine optional resource keys for a filter and converts them to and from saved and network
 * form. An instance is built from a resource container, from nine explicit keys, or by either
 * codec, and its slots can be read or replaced afterwards. The save codec writes one optional
 * field per slot, so empty slots are simply left out. The stream codec writes a presence flag and
 * then the key for each slot in order, and fromNetwork reads them back in that same order.
 */
package com.brarenia.Utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class OmniFilterData {
    public static final int SIZE = 9;
    /**
     * The index is the slot number and null means an empty slot; an index outside 0 to 8 makes get
     * and set throw ArrayIndexOutOfBoundsException.
     */
    public final PlatformResourceKey[] keys = new PlatformResourceKey[SIZE];

    /**
     * Encoding goes through toNetwork and decoding through fromNetwork, so the two must keep the
     * same slot order and flag layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniFilterData> STREAM_CODEC = StreamCodec
            .of((buf, grid) -> grid.toNetwork(buf), OmniFilterData::fromNetwork);

    // One optional field per slot, named k0 to k8
    public static final Codec<OmniFilterData> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceCodecs.CODEC.optionalFieldOf("k0").forGetter(d -> Optional.ofNullable(d.keys[0])),
            ResourceCodecs.CODEC.optionalFieldOf("k1").forGetter(d -> Optional.ofNullable(d.keys[1])),
            ResourceCodecs.CODEC.optionalFieldOf("k2").forGetter(d -> Optional.ofNullable(d.keys[2])),
            ResourceCodecs.CODEC.optionalFieldOf("k3").forGetter(d -> Optional.ofNullable(d.keys[3])),
            ResourceCodecs.CODEC.optionalFieldOf("k4").forGetter(d -> Optional.ofNullable(d.keys[4])),
            ResourceCodecs.CODEC.optionalFieldOf("k5").forGetter(d -> Optional.ofNullable(d.keys[5])),
            ResourceCodecs.CODEC.optionalFieldOf("k6").forGetter(d -> Optional.ofNullable(d.keys[6])),
            ResourceCodecs.CODEC.optionalFieldOf("k7").forGetter(d -> Optional.ofNullable(d.keys[7])),
            ResourceCodecs.CODEC.optionalFieldOf("k8").forGetter(d -> Optional.ofNullable(d.keys[8])))
            .apply(i, (k0, k1, k2, k3, k4, k5, k6, k7, k8) ->
            new OmniFilterData(k0.orElse(null), k1.orElse(null), k2.orElse(null), k3.orElse(null),
                    k4.orElse(null), k5.orElse(null), k6.orElse(null), k7.orElse(null), k8.orElse(null))));

    /**
     * Leaves all nine slots null.
     */
    public OmniFilterData() {
    }

    public OmniFilterData(@Nullable PlatformResourceKey k0, @Nullable PlatformResourceKey k1,
            @Nullable PlatformResourceKey k2,
            @Nullable PlatformResourceKey k3, @Nullable PlatformResourceKey k4, @Nullable PlatformResourceKey k5,
            @Nullable PlatformResourceKey k6, @Nullable PlatformResourceKey k7, @Nullable PlatformResourceKey k8) {
        keys[0] = k0;
        keys[1] = k1;
        keys[2] = k2;
        keys[3] = k3;
        keys[4] = k4;
        keys[5] = k5;
        keys[6] = k6;
        keys[7] = k7;
        keys[8] = k8;
    }

    /**
     * Takes the resource of each of the first nine container slots, leaving null where a slot
     * holds nothing. For example, a 4-slot container fills keys 0 to 3 and leaves 4 to 8 null, and
     * container slots past the ninth are ignored. Each resource is cast to PlatformResourceKey, so
     * a container holding another key type throws ClassCastException.
     */
    public OmniFilterData(ResourceContainer container) {
        int inSize = container.size();
        int max = Math.min(inSize, SIZE);
        for (int i = 0; i < max; i++) {
            ResourceAmount amount = container.get(i);
            if (amount != null) {
                this.keys[i] = (PlatformResourceKey) amount.resource();
            } else {
                this.keys[i] = null;
            }
        }
        for (int i = max; i < SIZE; i++) {
            this.keys[i] = null;
        }
    }

    @Nullable
    public PlatformResourceKey get(int slot) {
        return keys[slot];
    }

    public void set(int slot, @Nullable PlatformResourceKey key) {
        keys[slot] = key;
    }

    /**
     * For a filter with only slot 2 set, this writes false, false, true, the key, and then six
     * false flags.
     */
    public void toNetwork(RegistryFriendlyByteBuf buf) {
        for (int i = 0; i < SIZE; i++) {
            PlatformResourceKey key = keys[i];
            buf.writeBoolean(key != null);
            if (key != null) {
                ResourceCodecs.STREAM_CODEC.encode(buf, key);
            }
        }
    }

    /**
     * Reads exactly nine flag-and-key entries in slot order, matching the layout that toNetwork
     * writes.
     */
    public static OmniFilterData fromNetwork(RegistryFriendlyByteBuf buf) {
        var keys = new PlatformResourceKey[SIZE];
        for (int i = 0; i < SIZE; i++) {
            keys[i] = buf.readBoolean() ? ResourceCodecs.STREAM_CODEC.decode(buf) : null;
        }
        return new OmniFilterData(keys[0], keys[1], keys[2], keys[3],
                keys[4], keys[5], keys[6], keys[7], keys[8]);
    }
}
