/*
 * Serializer for BrareNiaRecipe that reuses the shaped recipe format both for data files and over
 * the network. Reading parses a shaped recipe and wraps it in a new BrareNiaRecipe with null as
 * the second argument. Writing hands the recipe straight to the shaped codecs.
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

public class BrareNiaRecipeSerializer implements net.minecraft.world.item.crafting.RecipeSerializer<BrareNiaRecipe> {
    /**
     * A nested interface with the same two methods; the class implements Minecraft's
     * RecipeSerializer, not this one.
     */
    public interface RecipeSerializer<T extends Recipe<?>> {
        MapCodec<T> codec();
        StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
    }

    /**
     * An optional "id" field is accepted on read and then dropped. Its getter always yields empty,
     * so the field is never written back. A file with "id" therefore decodes to the same recipe as
     * one without it.
     */
    public static final MapCodec<BrareNiaRecipe> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ShapedRecipe.Serializer.CODEC.forGetter(r -> r),
                    ResourceLocation.CODEC.optionalFieldOf("id").forGetter(r -> Optional.<ResourceLocation>empty())
            ).apply(instance, (shaped, idOpt) -> new BrareNiaRecipe(shaped,null))
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BrareNiaRecipe> STREAM_CODEC =
            StreamCodec.of(
                    (buf, recipe) -> ShapedRecipe.Serializer.STREAM_CODEC.encode(buf, recipe),
                    buf -> {
                        ShapedRecipe shaped = ShapedRecipe.Serializer.STREAM_CODEC.decode(buf);
                        // Nothing beyond the shaped recipe is on the wire, so the second argument
                        // is always null after a network round trip.
                        return new BrareNiaRecipe(shaped,null);
                    }
            );

    @Override
    public MapCodec<BrareNiaRecipe> codec() {
        return CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, BrareNiaRecipe> streamCodec() {
        return STREAM_CODEC;
    }
}
