// Stand-in for DataFixerUpper's MapCodec (the host's codec library): encodes a value into the fields of a map
// in the plain value tree; only what the mod and other stand-ins call.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Encodes into and decodes from a plain Map<String, Object>, where the host's MapCodec works on a
 * MapLike and a RecordBuilder through DynamicOps.
 */
public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(Map<String, Object> map);

    public abstract DataResult<Void> encode(A value, Map<String, Object> out);

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(Map<String, Object> map) {
                return DataResult.success(value);
            }

            @Override
            public DataResult<Void> encode(A v, Map<String, Object> out) {
                return DataResult.success(null);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(v -> {
            Map<String, Object> out = new LinkedHashMap<>();
            return self.encode(v, out).map(x -> (Object) out);
        }, t -> {
            if (!(t instanceof Map<?, ?> m)) return DataResult.error(() -> "Not a map: " + t);
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) m;
            return self.decode(map);
        });
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> decode(Map<String, Object> map) {
                return self.decode(map).map(to);
            }

            @Override
            public DataResult<Void> encode(S value, Map<String, Object> out) {
                return self.encode(from.apply(value), out);
            }
        };
    }

    /** On a decode error (a missing or bad field) gives the default instead. */
    public MapCodec<A> orElse(A defaultValue) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(Map<String, Object> map) {
                DataResult<A> r = self.decode(map);
                return r.isSuccess() ? r : DataResult.success(defaultValue);
            }

            @Override
            public DataResult<Void> encode(A value, Map<String, Object> out) {
                return self.encode(value, out);
            }
        };
    }
}
