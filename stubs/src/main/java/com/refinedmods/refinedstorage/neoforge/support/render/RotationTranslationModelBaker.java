// Stand-in for Refined Storage 2's RotationTranslationModelBaker; a small working replacement (bakes a model through the host's model baker; rendering does nothing).
package com.refinedmods.refinedstorage.neoforge.support.render;

import java.util.List;
import java.util.function.Function;
import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import org.joml.Matrix4f;

public class RotationTranslationModelBaker {
    private final ModelState state;
    private final ModelBaker baker;
    @SuppressWarnings("unused")
    private final Function<Material, TextureAtlasSprite> spriteGetter;
    private final ResourceLocation model;

    public RotationTranslationModelBaker(final ModelState state, final ModelBaker baker,
                                         final Function<Material, TextureAtlasSprite> spriteGetter,
                                         final ResourceLocation model) {
        this.state = state;
        this.baker = baker;
        this.spriteGetter = spriteGetter;
        this.model = model;
    }

    /** The model's quads for the side; the rotation only affects drawing, which does nothing here. */
    public List<BakedQuad> bake(final Matrix4f transformation, @Nullable final Direction side,
                                final RandomSource random) {
        final BakedModel baked = baker.bake(model, state);
        return baked == null ? List.of() : baked.getQuads(null, side, random);
    }
}
