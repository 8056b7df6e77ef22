// Stand-in for NeoForge's NeoForgeRegistries: the registries NeoForge adds; only the one the mod uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class NeoForgeRegistries {
    public static final Registry<EntityDataSerializer<?>> ENTITY_DATA_SERIALIZERS = BuiltInRegistries.registerRegistry(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "entity_data_serializers")));

    private NeoForgeRegistries() {
    }
}
