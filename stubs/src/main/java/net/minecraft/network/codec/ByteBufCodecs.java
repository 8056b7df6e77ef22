// Stand-in for Minecraft's ByteBufCodecs (the host): the real buffer codecs the mod and other stand-ins call.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    /**
     * This stub has no 32767-character limit, unlike Minecraft's STRING_UTF8.
     */
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(B buf) {
                return buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty();
            }

            @Override
            public void encode(B buf, Optional<V> value) {
                buf.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buf, v));
            }
        };
    }

    /** Sends an entry of a registry by its id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                // Entries travel as their ResourceLocation here; Minecraft sends the registry's
                // numeric network id as a VarInt, so the byte layouts differ.
                ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
                return buf.registryAccess().registryOrThrow(registryKey).getOptional(id)
                        .orElseThrow(() -> new IllegalStateException("Unknown registry entry " + id));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T value) {
                ResourceLocation id = buf.registryAccess().registryOrThrow(registryKey).getKey(value);
                if (id == null) throw new IllegalStateException("Not registered in " + registryKey + ": " + value);
                ResourceLocation.STREAM_CODEC.encode(buf, id);
            }
        };
    }
}
