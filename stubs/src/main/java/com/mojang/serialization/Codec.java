// Stand-in for DataFixerUpper's Codec (the host's codec library): real encode/decode to a plain value tree,
// converted by a DynamicOps (e.g. NbtOps); only what the mod and other stand-ins call.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * write and read work on the plain value tree and are not part of the host's Codec, which encodes
 * and decodes through a DynamicOps.
 */
public interface Codec<A> {
    /** Encodes a value to the plain value tree. */
    DataResult<Object> write(A value);

    /** Decodes a value from the plain value tree. */
    DataResult<A> read(Object tree);

    /**
     * Builds a codec from two plain functions on the value tree, where the host's Codec.of joins
     * an Encoder and a Decoder that work through DynamicOps.
     */
    static <A> Codec<A> of(Function<A, DataResult<Object>> writer, Function<Object, DataResult<A>> reader) {
        return new Codec<>() {
            @Override
            public DataResult<Object> write(A value) {
                return writer.apply(value);
            }

            @Override
            public DataResult<A> read(Object tree) {
                return reader.apply(tree);
            }
        };
    }

    private static <N> Codec<N> number(String name, Function<Number, N> convert) {
        return of(v -> DataResult.success(v), t -> t instanceof Number n ? DataResult.success(convert.apply(n))
                : t instanceof Boolean b ? DataResult.success(convert.apply(b ? 1 : 0))
                : DataResult.error(() -> "Not a " + name + ": " + t));
    }

    Codec<Boolean> BOOL = of(v -> DataResult.success(v), t -> t instanceof Boolean b ? DataResult.success(b)
            : t instanceof Number n ? DataResult.success(n.intValue() != 0)
            : DataResult.error(() -> "Not a boolean: " + t));
    Codec<Short> SHORT = number("short", Number::shortValue);
    Codec<Integer> INT = number("int", Number::intValue);
    Codec<Long> LONG = number("long", Number::longValue);
    Codec<Float> FLOAT = number("float", Number::floatValue);
    Codec<Double> DOUBLE = number("double", Number::doubleValue);
    Codec<String> STRING = of(v -> DataResult.success(v), t -> t instanceof String s ? DataResult.success(s)
            : DataResult.error(() -> "Not a string: " + t));

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return write(value).map(ops::fromValue);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read(ops.toValue(input));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(v -> self.write(from.apply(v)), t -> self.read(t).map(to));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(v -> self.write(from.apply(v)), t -> self.read(t).flatMap(a -> to.apply(a).map(s -> (S) s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of(v -> from.apply(v).flatMap(a -> self.write((A) a)), t -> self.read(t).flatMap(a -> to.apply(a).map(s -> (S) s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(list -> {
            List<Object> out = new ArrayList<>();
            for (A a : list) {
                DataResult<Object> r = self.write(a);
                if (r.isError()) return r;
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        }, t -> {
            if (!(t instanceof List<?> in)) return DataResult.error(() -> "Not a list: " + t);
            List<A> out = new ArrayList<>();
            for (Object o : in) {
                DataResult<A> r = self.read(o);
                if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                out.add(r.getOrThrow());
            }
            return DataResult.success(List.copyOf(out));
        });
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(Map<String, Object> map) {
                if (!map.containsKey(name)) return DataResult.error(() -> "No key " + name + " in " + map);
                return self.read(map.get(name));
            }

            @Override
            public DataResult<Void> encode(A value, Map<String, Object> out) {
                return self.write(value).map(t -> {
                    out.put(name, t);
                    return null;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> decode(Map<String, Object> map) {
                if (!map.containsKey(name)) return DataResult.success(Optional.empty());
                return self.read(map.get(name)).map(Optional::of);
            }

            @Override
            public DataResult<Void> encode(Optional<A> value, Map<String, Object> out) {
                if (value.isEmpty()) return DataResult.success(null);
                return self.write(value.get()).map(t -> {
                    out.put(name, t);
                    return null;
                });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
