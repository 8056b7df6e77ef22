/*
 * Holds four short values and defines how they are saved and synced. A Codec handles saved data
 * and a StreamCodec handles the network, both in the order type, t, s, u.
 */
package com.brarenia.Utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record CurioStats(short type, short t, short s, short u) {
    /**
     * Saved keys differ from the component names: t is stored under "c" and s under "o". Changing
     * a key stops older saved data from decoding.
     */
    public static final Codec<CurioStats> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.SHORT.fieldOf("type").forGetter(CurioStats::type),
            Codec.SHORT.fieldOf("c").forGetter(CurioStats::t),
            Codec.SHORT.fieldOf("o").forGetter(CurioStats::s),
            Codec.SHORT.fieldOf("u").forGetter(CurioStats::u)
    ).apply(instance, CurioStats::new));

    /**
     * Writes the four shorts in component order, the same order CurioStatsPacket's codec writes by
     * hand.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CurioStats> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.SHORT,
            CurioStats::type,
            ByteBufCodecs.SHORT,
            CurioStats::t,
            ByteBufCodecs.SHORT,
            CurioStats::s,
            ByteBufCodecs.SHORT,
            CurioStats::u,
            CurioStats::new
    );

}
