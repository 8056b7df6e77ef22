/*
 * Reads and writes core cartridge recipes by reusing the game's shaped-recipe codecs and wrapping
 * each decoded shaped recipe. Both the save codec and the network codec construct the recipe with
 * no registry provider.
 */
package com.brarenia.Utils;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

public class CoreCartridgeRecipeSerializer implements net.minecraft.world.item.crafting.RecipeSerializer<CoreCartridgeRecipe> {

    // The optional "id" field is accepted but ignored
    public static final MapCodec<CoreCartridgeRecipe> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ShapedRecipe.Serializer.CODEC.forGetter(r -> r),
                    ResourceLocation.CODEC.optionalFieldOf("id").forGetter(r -> Optional.empty())
            ).apply(instance, (shaped, id) -> new CoreCartridgeRecipe(shaped, null)));

    public static final StreamCodec<RegistryFriendlyByteBuf, CoreCartridgeRecipe> STREAM_CODEC =
            StreamCodec.of(
                    (buf, recipe) -> ShapedRecipe.Serializer.STREAM_CODEC.encode(buf, recipe),
                    buf -> {
                        ShapedRecipe shaped = ShapedRecipe.Serializer.STREAM_CODEC.decode(buf);
                        return new CoreCartridgeRecipe(shaped, null);
                    }
            );

    @Override
    public MapCodec<CoreCartridgeRecipe> codec() {
        return CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, CoreCartridgeRecipe> streamCodec() {
        return STREAM_CODEC;
    }

    /**
     * Declares the same two accessors as the game's recipe serializer interface; this class
     * implements the game's interface, not this nested one.
     */
    public interface RecipeSerializer<T extends Recipe<?>> {
        MapCodec<T> codec();
        StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
    }
}
