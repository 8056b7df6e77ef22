// Stand-in for Minecraft's BuiltInRegistries (the host): the working registries the mod and the other
// stand-ins use, plus REGISTRY, which finds each of them by its key.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public final class BuiltInRegistries {
    /** The registry of registries, by registry key location. */
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<Item> ITEM = registerRegistry(Registries.ITEM);
    public static final Registry<Block> BLOCK = registerRegistry(Registries.BLOCK);
    public static final Registry<Fluid> FLUID = registerRegistry(Registries.FLUID);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerRegistry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = registerRegistry(Registries.MENU);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = registerRegistry(Registries.RECIPE_SERIALIZER);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registerRegistry(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registerRegistry(Registries.ENTITY_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = registerRegistry(Registries.ATTRIBUTE);
    public static final Registry<LootItemFunctionType<?>> LOOT_FUNCTION_TYPE = registerRegistry(Registries.LOOT_FUNCTION_TYPE);

    static {
        DataComponents.bootstrap();
    }

    private BuiltInRegistries() {
    }

    /** Adds a registry (a built-in one, or one that NeoForge adds) so RegistryAccess can find it by key. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Registry<T> registerRegistry(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ((Registry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), registry);
        return registry;
    }
}
