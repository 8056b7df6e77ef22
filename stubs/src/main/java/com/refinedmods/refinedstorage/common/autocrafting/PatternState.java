// Stand-in for Refined Storage 2's PatternState; a small working replacement (a pattern's id and type).
package com.refinedmods.refinedstorage.common.autocrafting;

import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;

import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record PatternState(UUID id, PatternType type) {
    public static final Codec<UUID> UUID_CODEC = Codec.LONG.listOf().xmap(
        longs -> new UUID(longs.get(0), longs.get(1)),
        uuid -> java.util.List.of(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits())
    );

    public static final Codec<PatternState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUID_CODEC.fieldOf("id").forGetter(PatternState::id),
        Codec.INT.fieldOf("type").forGetter(state -> state.type().ordinal())
    ).apply(instance, (id, type) -> new PatternState(id, PatternType.values()[type])));

    public static final StreamCodec<RegistryFriendlyByteBuf, PatternState> STREAM_CODEC = StreamCodec.of(
        (buf, state) -> {
            buf.writeUUID(state.id());
            buf.writeVarInt(state.type().ordinal());
        },
        buf -> new PatternState(buf.readUUID(), PatternType.values()[buf.readVarInt()])
    );
}
