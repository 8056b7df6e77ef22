/*
 * Nine-slot holder of optional resource keys with a flag-then-key network format. Slots start
 * empty, can be read or set one at a time or through the backing array, and round-trip through
 * toNetwork and fromNetwork in slot order.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class FilterContainerData {
    public static final int SIZE = 9;
    private final PlatformResourceKey[] keys = new PlatformResourceKey[SIZE];

    public FilterContainerData() {}

    public FilterContainerData(PlatformResourceKey[] values) {
        // Copies exactly the first nine entries; a shorter array makes System.arraycopy throw, and
        // the tail of a longer one is ignored.
        System.arraycopy(values, 0, this.keys, 0, SIZE);
    }

    @Nullable
    public PlatformResourceKey get(int slot) {
        return this.keys[slot];
    }

    public void set(int slot, @Nullable PlatformResourceKey key) {
        this.keys[slot] = key;
    }

    /**
     * Returns the backing array itself, so writes into it change this object.
     */
    public PlatformResourceKey[] values() {
        return keys;
    }

    public void toNetwork(RegistryFriendlyByteBuf buf) {
        // Each slot is written as a presence flag followed by the key, if any
        for (int i = 0; i < SIZE; ++i) {
            final PlatformResourceKey key = keys[i];
            if (key != null) {
                buf.writeBoolean(true);
                ResourceCodecs.STREAM_CODEC.encode(buf, key);
            } else {
                buf.writeBoolean(false);
            }
        }
    }

    public static FilterContainerData fromNetwork(RegistryFriendlyByteBuf buf) {
        final FilterContainerData cmd = new FilterContainerData();
        for (int i = 0; i < SIZE; ++i) {
            PlatformResourceKey key = buf.readBoolean() ? ResourceCodecs.STREAM_CODEC.decode(buf) : null;
            // Absent slots need no write because a new instance starts with every slot null.
            if (key != null) {
                cmd.keys[i] = key;
            }
        }
        return cmd;
    }
}
