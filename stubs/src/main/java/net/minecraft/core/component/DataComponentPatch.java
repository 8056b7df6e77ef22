// Stand-in for Minecraft's DataComponentPatch (the host): component values set or removed relative to an
// item's defaults, with a real codec (keyed by the component's registry id, "!id" for a removal).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<DataComponentPatch> CODEC = Codec.of(patch -> {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.changes.entrySet()) {
            DataComponentType type = e.getKey();
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null) return DataResult.error(() -> "Unregistered component: " + type);
            if (e.getValue().isEmpty()) {
                out.put("!" + id, new LinkedHashMap<String, Object>());
                continue;
            }
            if (type.codec() == null) continue;
            DataResult<Object> r = type.codec().write(e.getValue().get());
            if (r.isError()) return r;
            out.put(id.toString(), r.getOrThrow());
        }
        return DataResult.success(out);
    }, tree -> {
        // Works on plain Java maps here rather than through DynamicOps as Minecraft's codec does,
        // so decoding fails for any tree that is not a java.util.Map.
        if (!(tree instanceof Map<?, ?> map)) return DataResult.error(() -> "Not a map: " + tree);
        Builder builder = builder();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            boolean removed = key.startsWith("!");
            ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            Optional<DataComponentType<?>> type = id == null ? Optional.empty() : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(id);
            if (type.isEmpty()) return DataResult.error(() -> "Unknown component type: " + key);
            if (removed) {
                builder.remove(type.get());
                continue;
            }
            Codec codec = type.get().codec();
            if (codec == null) return DataResult.error(() -> "Component " + key + " is not saved");
            DataResult<?> r = codec.read(e.getValue());
            if (r.isError()) return DataResult.error(() -> "Component " + key + ": " + r.errorMessage().orElse(""));
            builder.set((DataComponentType) type.get(), r.getOrThrow());
        }
        return DataResult.success(builder.build());
    });

    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return changes.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return changes.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(changes)));
        }
    }
}
