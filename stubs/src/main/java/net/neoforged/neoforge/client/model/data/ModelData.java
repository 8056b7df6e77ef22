// Stand-in for NeoForge's ModelData (the host): an immutable map of model properties to values.
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new HashMap<>();

        private Builder() {
        }

        /**
         * NeoForge checks the value against the property's predicate here and fails on a mismatch;
         * this stub stores any value without a check.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Map.copyOf(properties));
        }
    }
}
