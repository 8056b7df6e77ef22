/*
 * Holds nine optional resource-key filter slots with no quantities. It moves them between a
 * ResourceContainer, a saved codec form with optional fields k0 to k8, and a network stream of one
 * presence flag plus an encoded key per slot. Null marks an empty slot throughout, and equality
 * and hashing follow the slot array position by position.
 */
package com.brarenia.Utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class OmniFilterData {
    public static final int SIZE = 9;
    /**
     * The array is public and mutable, so writes that bypass set still affect equals and hashCode.
     */
    public final PlatformResourceKey[] keys = new PlatformResourceKey[SIZE];


    /**
     * toNetwork and fromNetwork must agree on the nine flag-then-key pairs in slot order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniFilterData> STREAM_CODEC =
            StreamCodec.of((buf, grid) -> grid.toNetwork(buf), OmniFilterData::fromNetwork);

    /**
     * Each slot is saved as an optional field k0 to k8. An absent field decodes to null via
     * orElse, so a map with only k4 gives one filled slot at index 4.
     */
    public static final Codec<OmniFilterData> CODEC = RecordCodecBuilder.create(i -> i.group(ResourceCodecs.CODEC.optionalFieldOf("k0").forGetter(d -> Optional.ofNullable(d.keys[0])), ResourceCodecs.CODEC.optionalFieldOf("k1").forGetter(d -> Optional.ofNullable(d.keys[1])), ResourceCodecs.CODEC.optionalFieldOf("k2").forGetter(d -> Optional.ofNullable(d.keys[2])), ResourceCodecs.CODEC.optionalFieldOf("k3").forGetter(d -> Optional.ofNullable(d.keys[3])), ResourceCodecs.CODEC.optionalFieldOf("k4").forGetter(d -> Optional.ofNullable(d.keys[4])), ResourceCodecs.CODEC.optionalFieldOf("k5").forGetter(d -> Optional.ofNullable(d.keys[5])), ResourceCodecs.CODEC.optionalFieldOf("k6").forGetter(d -> Optional.ofNullable(d.keys[6])), ResourceCodecs.CODEC.optionalFieldOf("k7").forGetter(d -> Optional.ofNullable(d.keys[7])), ResourceCodecs.CODEC.optionalFieldOf("k8").forGetter(d -> Optional.ofNullable(d.keys[8]))).apply(i, (k0, k1, k2, k3, k4, k5, k6, k7, k8) -> new OmniFilterData(k0.orElse(null), k1.orElse(null), k2.orElse(null), k3.orElse(null), k4.orElse(null), k5.orElse(null), k6.orElse(null), k7.orElse(null), k8.orElse(null))));

    public OmniFilterData() {
    }

    public OmniFilterData(@Nullable PlatformResourceKey k0, @Nullable PlatformResourceKey k1, @Nullable PlatformResourceKey k2, @Nullable PlatformResourceKey k3, @Nullable PlatformResourceKey k4, @Nullable PlatformResourceKey k5, @Nullable PlatformResourceKey k6, @Nullable PlatformResourceKey k7, @Nullable PlatformResourceKey k8) {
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
     * Keeps only each slot's resource and drops its amount, e.g. a slot holding 64 of an item
     * becomes just that item's key. Only the first nine container slots are read, and a shorter
     * container leaves the remaining slots null.
     */
    public OmniFilterData(ResourceContainer container) {
        int inSize = container.size();
        int max = Math.min(inSize, SIZE);

        for (int i = 0; i < max; i++) {
            ResourceAmount amount = container.get(i);
            if (amount != null) {
                // The cast assumes each stored resource is a PlatformResourceKey, and any other
                // ResourceKey type throws ClassCastException.
                keys[i] = (PlatformResourceKey) amount.resource(); // resource() is the "key"
            } else {
                keys[i] = null;
            }
        }

        for (int i = max; i < SIZE; i++) {
            keys[i] = null;
        }
    }

    /**
     * slot must be 0 to 8 here and in set, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public @Nullable PlatformResourceKey get(int slot) {
        return keys[slot];
    }

    public void set(int slot, @Nullable PlatformResourceKey key) {
        keys[slot] = key;
    }

    /**
     * Writes a presence flag for every slot and the encoded key only when the flag is true.
     */
    public void toNetwork(RegistryFriendlyByteBuf buf) {
        for (int i = 0; i < SIZE; ++i) {
            var key = keys[i];
            buf.writeBoolean(key != null);
            if (key != null) {
                ResourceCodecs.STREAM_CODEC.encode(buf, key);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares slots pairwise in order, so the same keys in different positions are not equal.
        if (obj instanceof OmniFilterData other) {
            return Arrays.equals(keys, other.keys);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    /**
     * Reads exactly nine flag-and-key entries in the order toNetwork wrote them, then fills the
     * slots through the nine-argument constructor.
     */
    public static OmniFilterData fromNetwork(RegistryFriendlyByteBuf buf) {
        PlatformResourceKey[] arr = new PlatformResourceKey[SIZE];
        for (int i = 0; i < SIZE; i++) {
            arr[i] = buf.readBoolean() ? ResourceCodecs.STREAM_CODEC.decode(buf) : null;
        }
        return new OmniFilterData(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8]);
    }
}
