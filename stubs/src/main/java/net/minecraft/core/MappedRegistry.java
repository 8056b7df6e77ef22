// Stand-in for Minecraft's MappedRegistry (the host): a working registry keeping entries in insertion order.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<T, Integer> numbers = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // There is no freeze check here, so entries are accepted at any time; Minecraft's registry
        // throws when registering after it is frozen.
        ResourceLocation id = entryKey.location();
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value already registered in " + key.location() + ": " + value);
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(id, holder);
        byValue.put(value, holder);
        numbers.put(value, byNumber.size());
        byNumber.add(value);
        return holder;
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? null : h.value();
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public int getId(@Nullable T value) {
        Integer n = value == null ? null : numbers.get(value);
        return n == null ? -1 : n;
    }

    @Nullable
    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byId.get(entryKey.location()));
    }

    @Override
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entryKey) {
        return getHolder(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + entryKey));
    }

    @Override
    public Iterable<Holder<T>> asHolderIdMap() {
        // Returns a plain list copy in registration order; Minecraft's returns an IdMap that also
        // maps between holders and numeric ids.
        return new ArrayList<Holder<T>>(byId.values());
    }

    @Override
    public Stream<TagKey<T>> getTags(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? Stream.empty() : h.tags();
    }

    @Override
    public Stream<T> stream() {
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> h : byId.values()) values.add(h.value());
        return values.iterator();
    }

    @Override
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                v -> {
                    ResourceLocation id = getKey(v);
                    // Encoding an unregistered value throws here; Minecraft's codec gives an error
                    // result instead.
                    if (id == null) throw new IllegalStateException("Unregistered value in " + key.location() + ": " + v);
                    return id;
                });
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
