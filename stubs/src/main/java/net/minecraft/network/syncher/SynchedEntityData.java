// Stand-in for Minecraft's SynchedEntityData (the host): holds an entity's synced values by accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Object holder, Map<Integer, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    /** Gives each accessor a unique id; the class is only a label here. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // The game numbers ids per class, continuing after the superclass's highest id.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + holder);
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + holder);
        }
        // Just stores the value; on a change the game also marks it dirty and calls the holder's
        // onSyncedDataUpdated.
        values.put(accessor.id(), value);
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id " + accessor.id());
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(holder, values);
        }
    }
}
