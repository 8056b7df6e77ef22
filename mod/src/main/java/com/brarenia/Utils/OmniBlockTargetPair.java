/*
 * Bundles two OmniBlockTarget values and gives the pair three matching encodings. A named-field
 * Codec is used for data storage, a StreamCodec for network buffers, and hand-built NBT stores the
 * halves under the keys first and second.
 */
package com.brarenia.Utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brarenia.neoforge.OmniBlockTarget;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record OmniBlockTargetPair(OmniBlockTarget first, OmniBlockTarget second) {
    /**
     * Each half is stored as a field named first or second through OmniBlockTarget's
     * OMNI_BLOCK_CODEC, and decoding fails if either field is absent.
     */
    public static final Codec<OmniBlockTargetPair> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            OmniBlockTarget.OMNI_BLOCK_CODEC.fieldOf("first").forGetter(OmniBlockTargetPair::first),
            OmniBlockTarget.OMNI_BLOCK_CODEC.fieldOf("second").forGetter(OmniBlockTargetPair::second)
    ).apply(instance, OmniBlockTargetPair::new));

    /**
     * Writes first and then second with no keys, so reading depends on that order; it uses
     * OmniBlockTarget.CODEC, not the codec above.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTargetPair> STREAM_CODEC = StreamCodec.composite(
            OmniBlockTarget.CODEC,
            OmniBlockTargetPair::first,
            OmniBlockTarget.CODEC,
            OmniBlockTargetPair::second,
            OmniBlockTargetPair::new
    );

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.put("first", first.toNbt());
        tag.put("second", second.toNbt());
        return tag;
    }

    /**
     * Reads the same two keys that toNbt writes, so a pair round-trips only as faithfully as
     * OmniBlockTarget's own toNbt and fromNbt.
     */
    public static OmniBlockTargetPair fromNbt(CompoundTag tag) {
        return new OmniBlockTargetPair(
                OmniBlockTarget.fromNbt(tag.getCompound("first")),
                OmniBlockTarget.fromNbt(tag.getCompound("second"))
        );
    }
}
