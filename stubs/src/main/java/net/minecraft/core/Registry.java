// Stand-in for Minecraft's Registry (the host): maps ids to entries and back; only what is called.
// Entries are added with register (NeoForge's DeferredRegister does this when RegisterEvent is posted).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import javax.annotation.Nullable;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    ResourceKey<? extends Registry<T>> key();

    /** Adds an entry; fails if the id is taken. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    @Nullable
    T get(@Nullable ResourceLocation id);

    Optional<T> getOptional(@Nullable ResourceLocation id);

    @Nullable
    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    /** The entry's number in registration order, or -1. */
    int getId(@Nullable T value);

    @Nullable
    T byId(int id);

    /** The registered holder of the value (a free holder without key or tags if it is not registered). */
    Holder<T> wrapAsHolder(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    Iterable<Holder<T>> asHolderIdMap();

    Stream<TagKey<T>> getTags(T value);

    Stream<T> stream();

    /** Encodes an entry as its id string. */
    Codec<T> byNameCodec();
}
