// Stand-in for Minecraft's ResourceKey (the host); only what the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.network.codec.StreamCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryKey.location + "/" + location,
                k -> new ResourceKey<>(registryKey.location, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return (ResourceKey<Registry<T>>) INTERNED.computeIfAbsent("minecraft:root/" + location,
                k -> new ResourceKey<>(ResourceLocation.withDefaultNamespace("root"), location));
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registryKey) {
        return ResourceLocation.CODEC.xmap(l -> create(registryKey, l), ResourceKey::location);
    }

    public static <T> StreamCodec<ByteBuf, ResourceKey<T>> streamCodec(ResourceKey<? extends Registry<T>> registryKey) {
        return ResourceLocation.STREAM_CODEC.map(l -> create(registryKey, l), ResourceKey::location);
    }

    public ResourceLocation location() {
        return location;
    }


    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
