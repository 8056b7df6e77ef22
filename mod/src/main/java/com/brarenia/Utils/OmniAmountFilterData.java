/*
 * Holds nine filter slots, each an optional resource with an amount, and converts them to and from
 * a saved codec form and a network stream. When saved, each slot is an optional field k0 to k8, so
 * empty slots are omitted and come back as null. On the wire, each slot is a presence flag
 * followed by the encoded amount when the flag is set. Instances can be built from explicit slots,
 * a list or a ResourceContainer, and equality compares slots by position.
 */
package com.brarenia.Utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class OmniAmountFilterData {
    public static final int SIZE = 9;
    /**
     * Null marks an empty slot. The array is public and mutable, so direct writes bypass set but
     * still change equals and hashCode.
     */
    public final ResourceAmount[] keys = new ResourceAmount[SIZE];

    /**
     * Encoding delegates to toNetwork and decoding to fromNetwork, which read and write the same
     * nine flag-then-value pairs in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniAmountFilterData> STREAM_CODEC =
            StreamCodec.of((buf, grid) -> grid.toNetwork(buf), OmniAmountFilterData::fromNetwork);

    /**
     * Getters wrap each slot in Optional so that null slots are left out of the saved map. On
     * decode, a missing field becomes null via orElse, e.g. a map holding only k2 yields slot 2
     * filled and the other eight empty.
     */
    public static final Codec<OmniAmountFilterData> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k0").forGetter(d -> Optional.ofNullable(d.keys[0])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k1").forGetter(d -> Optional.ofNullable(d.keys[1])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k2").forGetter(d -> Optional.ofNullable(d.keys[2])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k3").forGetter(d -> Optional.ofNullable(d.keys[3])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k4").forGetter(d -> Optional.ofNullable(d.keys[4])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k5").forGetter(d -> Optional.ofNullable(d.keys[5])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k6").forGetter(d -> Optional.ofNullable(d.keys[6])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k7").forGetter(d -> Optional.ofNullable(d.keys[7])),
            ResourceCodecs.AMOUNT_CODEC.optionalFieldOf("k8").forGetter(d -> Optional.ofNullable(d.keys[8]))
    ).apply(i, (k0, k1, k2, k3, k4, k5, k6, k7, k8) -> new OmniAmountFilterData(
            k0.orElse(null),
            k1.orElse(null),
            k2.orElse(null),
            k3.orElse(null),
            k4.orElse(null),
            k5.orElse(null),
            k6.orElse(null),
            k7.orElse(null),
            k8.orElse(null)
    )));

    public OmniAmountFilterData() {
    }

    public OmniAmountFilterData(@Nullable ResourceAmount k0, @Nullable ResourceAmount k1, @Nullable ResourceAmount k2, @Nullable ResourceAmount k3, @Nullable ResourceAmount k4, @Nullable ResourceAmount k5, @Nullable ResourceAmount k6, @Nullable ResourceAmount k7, @Nullable ResourceAmount k8) {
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
     * A null list leaves all slots empty. Entries past the ninth are dropped, and a shorter list
     * clears the rest, e.g. four entries fill slots 0-3 and leave 4-8 null. A null element stays
     * in place as an empty slot.
     */
    public OmniAmountFilterData(@Nullable List<ResourceAmount> list) {
        if (list == null) return;
        int max = Math.min(list.size(), SIZE);
        for (int i = 0; i < max; i++) {
            ResourceAmount ra = list.get(i);
            keys[i] = (ra != null) ? ra : null;
        }
        for (int i = max; i < SIZE; i++) {
            keys[i] = null;
        }
    }


    /**
     * Copies the first nine container slots by position, so a 12-slot container loses slots 9-11
     * and a 5-slot one leaves slots 5-8 empty.
     */
    public OmniAmountFilterData(ResourceContainer container) {
        int inSize = container.size();
        int max = Math.min(inSize, SIZE);

        for (int i = 0; i < max; i++) {
            ResourceAmount amount = container.get(i);
            if (amount != null) {
                keys[i] = amount;
            } else {
                keys[i] = null;
            }
        }

        for (int i = max; i < SIZE; i++) {
            keys[i] = null;
        }
    }

    /**
     * Returns only the occupied slots in slot order and drops the gaps, so positions are lost.
     * With slots 0 and 5 filled, the list has 2 entries, and passing it to the list constructor
     * would place them in slots 0 and 1.
     */
    public List<ResourceAmount> getAll() {
        List<ResourceAmount> list = new ArrayList<>(SIZE);
        for (ResourceAmount ra : keys) {
            if (ra != null) {
                list.add(ra);
            }
        }
        return list;
    }

    /**
     * slot must be 0 to 8. Any other index throws ArrayIndexOutOfBoundsException, here and in set.
     */
    public @Nullable ResourceAmount get(int slot) {
        return keys[slot];
    }

    public void set(int slot, @Nullable ResourceAmount key) {
        keys[slot] = key;
    }

    /**
     * Writes all nine slots in order, including empty ones, so the reader always consumes exactly
     * nine flags.
     */
    public void toNetwork(RegistryFriendlyByteBuf buf) {
        for (int i = 0; i < SIZE; ++i) {
            var key = keys[i];
            buf.writeBoolean(key != null);
            if (key != null) {
                ResourceCodecs.AMOUNT_STREAM_CODEC.encode(buf, key);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Arrays.equals compares slots pairwise, so the same amounts held in different slots are
        // not equal.
        if (obj instanceof OmniAmountFilterData other) {
            return Arrays.equals(keys, other.keys);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    /**
     * Reads nine flag-and-value entries in slot order, decoding an amount only when its flag is
     * true, then builds the result through the nine-argument constructor.
     */
    public static OmniAmountFilterData fromNetwork(RegistryFriendlyByteBuf buf) {
        ResourceAmount[] arr = new ResourceAmount[SIZE];
        for (int i = 0; i < SIZE; i++) {
            arr[i] = buf.readBoolean() ? ResourceCodecs.AMOUNT_STREAM_CODEC.decode(buf) : null;
        }
        return new OmniAmountFilterData(arr[0], arr[1], arr[2], arr[3], arr[4], arr[5], arr[6], arr[7], arr[8]);
    }
}
