// Stand-in for NeoForge's ModConfigSpec: a builder of named config values that hold their current value.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Host side: every value by its dot-joined path, in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /** The translation key only labels the value in a config screen, so it is not kept. */
        public Builder translation(String translationKey) {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private String fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(List.of(path.split("\\.")));
            return String.join(".", full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.getPath())) {
                throw new IllegalArgumentException("Config value defined twice: " + value.getPath());
            }
            values.put(value.getPath(), value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.value = defaultValue;
        }

        public String getPath() {
            return path;
        }

        /**
         * NeoForge throws an IllegalStateException when a value is read before its config is
         * loaded; this stub has no loading step and returns the default, or the last value set, at
         * once.
         */
        public T get() {
            return value;
        }

        public void set(T newValue) {
            if (newValue == null || !accepts(newValue)) {
                throw new IllegalArgumentException("Invalid value for " + path + ": " + newValue);
            }
            this.value = newValue;
        }

        boolean accepts(T candidate) {
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Integer candidate) {
            return candidate >= min && candidate <= max;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(String path, long defaultValue, long min, long max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Long candidate) {
            return candidate >= min && candidate <= max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Double candidate) {
            return candidate >= min && candidate <= max;
        }
    }
}
