/*
 * Serializes OmniUpgradeRecipe by reusing the shaped-recipe codecs. The map codec reads a shaped
 * recipe plus an optional "id" field that is discarded. The network codec encodes the recipe
 * directly as a shaped recipe. Both decode paths build the result as new OmniUpgradeRecipe(shaped,
 * null).
 */
package com.brarenia.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

public class BrareNiaRecipeSerializer implements net.minecraft.world.item.crafting.RecipeSerializer<OmniUpgradeRecipe> {

    /**
     * The id getter always yields empty, so encoding never writes an id, and a decoded id is
     * dropped. Passing r itself to the shaped codec works because OmniUpgradeRecipe is accepted as
     * a ShapedRecipe.
     */
    public static final MapCodec<OmniUpgradeRecipe> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    ShapedRecipe.Serializer.CODEC.forGetter(r -> r),
                    ResourceLocation.CODEC.optionalFieldOf("id").forGetter(r -> Optional.empty())
            ).apply(instance, (shaped, idOpt) -> new OmniUpgradeRecipe(shaped, null))
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OmniUpgradeRecipe> STREAM_CODEC =
            StreamCodec.of(
                    (buf, recipe) -> ShapedRecipe.Serializer.STREAM_CODEC.encode(buf, recipe),
                    buf -> {
                        // Only shaped-recipe fields cross the network; the second constructor
                        // argument is null here too.
                        ShapedRecipe shaped = ShapedRecipe.Serializer.STREAM_CODEC.decode(buf);
                        return new OmniUpgradeRecipe(shaped, null);
                    }
            );

    @Override
    public MapCodec<OmniUpgradeRecipe> codec() {
        return CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, OmniUpgradeRecipe> streamCodec() {
        return STREAM_CODEC;
    }

    public interface RecipeSerializer<T extends Recipe<?>> {
        MapCodec<T> codec();

        StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
    }
}
