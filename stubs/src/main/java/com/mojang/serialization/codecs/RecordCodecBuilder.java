// Stand-in for DataFixerUpper's RecordCodecBuilder (the host's codec library): builds a real map codec from
// fields (name + codec + getter) and a constructor; only what the mod and other stand-ins call.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function9;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function15;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    @SuppressWarnings("unchecked")
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public DataResult<O> decode(Map<String, Object> map) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    // Stops at the first failing field and reports only its message, whereas the
                    // host goes on and joins the messages of every failing field.
                    DataResult<?> r = fields.get(i).codec.decode(map);
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(ctor.apply(values));
            }

            @Override
            public DataResult<Void> encode(O value, Map<String, Object> out) {
                for (RecordCodecBuilder<O, ?> f : fields) {
                    DataResult<Void> r = ((RecordCodecBuilder<O, Object>) f).codec.encode(((RecordCodecBuilder<O, Object>) f).getter.apply(value), out);
                    if (r.isError()) return r;
                }
                return DataResult.success(null);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /**
     * Offers group only for 2, 3, 4, 5, 6, 9, 11, 12 and 15 fields, where the host's Instance
     * covers every count from 1 to 16.
     */
    public static final class Instance<O> {
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }
        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }
        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }
        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }
        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
            return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
        }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11) {
            return new P11<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11));
        }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12) {
            return new P12<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12));
        }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12, RecordCodecBuilder<O, F13> f13, RecordCodecBuilder<O, F14> f14, RecordCodecBuilder<O, F15> f15) {
            return new P15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15));
        }
    }

    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is ignored here; in the host it is the applicative that combines
         * the field results.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, java.util.function.BiFunction<F1, F2, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1]));
        }
    }
    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P3(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }
    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P4(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P5(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }
    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P6(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }
    public static final class P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P9(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8]));
        }
    }
    public static final class P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P11(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function11<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10]));
        }
    }
    public static final class P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        P12(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11]));
        }
    }
    public static final class P15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        P15(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, O> fn) {
            return build(fields, v -> fn.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13], (F15) v[14]));
        }
    }
}
