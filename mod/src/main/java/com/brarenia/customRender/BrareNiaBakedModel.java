/*
 * Supplies the block and item model for BrareNiaBlock by choosing a base model by a colour number
 * and rotating it to the block's facing. Quads are baked lazily through a LoadingCache keyed by
 * side, facing and colour, and bakeBaseModel resolves the colour to a model location and bakes it
 * with Refined Storage's RotationTranslationModelBaker. Blocks take facing and colour from their
 * state, and getModelData also copies the colour into ModelData. Items take colour from the
 * CUSTOM_MODEL_DATA component through the ItemOverrides, which build a flat SimpleBakedModel per
 * colour and record it in the static itemVariantModels map.
 */
package com.brarenia.customRender;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.brarenia.neoforge.BrareNiaBlock;
import com.brarenia.neoforge.BrareNiaGeometry;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.direction.BiDirection;
import com.refinedmods.refinedstorage.neoforge.support.render.RotationTranslationModelBaker;
import com.refinedmods.refinedstorage.neoforge.support.render.TransformationBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.RenderTypeGroup;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;

import org.jetbrains.annotations.Nullable;

public class BrareNiaBakedModel extends BakedModelWrapper<BakedModel> {
    public static final ModelProperty<PlatformResourceKey> DISPLAY_STACK = new ModelProperty<>();
    private final BrareNiaGeometry geometry;
    private final ModelBaker baker;
    private final Function<Material, TextureAtlasSprite> spriteGetter;
    private final ModelState modelState;
    private final LoadingCache<CacheKey, List<BakedQuad>> quadCache;
    /**
     * Shared by all instances and written on every item override resolve, so a later resolve for
     * the same colour replaces the earlier entry.
     */
    public static final Map<Integer, BakedModel> itemVariantModels = new HashMap<>();
    private final LoadingCache<CacheKey, List<BakedQuad>> cache;

    public BrareNiaBakedModel(BrareNiaGeometry geometry, IGeometryBakingContext context, ModelBaker baker, Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState) {
        // The wrapped fallback is the first location the base-model map's iterator yields, so the
        // map needs at least one entry or next() throws NoSuchElementException.
        super(baker.bake((ResourceLocation) geometry.getBaseModels().values().iterator().next(), modelState));
        this.geometry = geometry;
        this.baker = baker;
        this.spriteGetter = spriteGetter;
        this.modelState = modelState;
        // Neither cache sets a size limit or expiry, so every distinct side, facing and colour
        // combination stays baked for the life of the model.
        this.cache = CacheBuilder.newBuilder().build(CacheLoader.from(key -> bakeBaseModel((CacheKey) key)));
        this.quadCache = CacheBuilder.newBuilder().build(CacheLoader.from(key -> this.bakeBaseModel((CacheKey) key)));
    }

    /**
     * Base models are keyed by the decimal string of the colour, so colour 3 looks up "3". An
     * unknown colour yields an empty list rather than an error. The facing becomes a rotation, and
     * the requested side, where null means unculled, is passed through to the baker.
     */
    private List<BakedQuad> bakeBaseModel(CacheKey key) {
        var keyStr = Integer.toString(key.color());
        var loc = geometry.getBaseModels().get(keyStr);
        if (loc == null) {
            return Collections.emptyList();
        }
        var rt = new RotationTranslationModelBaker(modelState, baker, spriteGetter, loc);
        return rt.bake(TransformationBuilder.create().rotate(key.direction()).build(), key.side(), RandomSource.create());
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data, @Nullable RenderType layer) {
        // A null state means item rendering: colour comes from MODEL_COLOR, or 0 if it is absent,
        // and facing is fixed to north. Only the unculled list is returned, so each culled side
        // gives nothing.
        if (state == null) {
            var color = 0;
            if (data.has(MODEL_COLOR)) {
                color = data.get(MODEL_COLOR);
            }
            List<BakedQuad> itemQuads = this.cache.getUnchecked(new CacheKey(side, BiDirection.NORTH, color));
            if (side != null)
                return Collections.emptyList();
            return itemQuads;
        }
        // For example, an east-facing block with CUSTOM_MODEL_DATA 2 bakes model "2" rotated east,
        // once per side. The unculled list is returned as a copy, so changes to it do not reach
        // the cache.
        if (state.getBlock() instanceof BrareNiaBlock) {
            var dir = (BiDirection) ((BrareNiaBlock) state.getBlock()).getDirection(state);
            var color = state.getValue(BrareNiaBlock.CUSTOM_MODEL_DATA);
            var base = this.cache.getUnchecked(new CacheKey(side, dir, color));
            if (side != null)
                return base;
            return new ArrayList<>(base);
        }
        // Any other block falls back to the wrapped base model.
        return super.getQuads(state, side, rand);
    }



    @Override
    public boolean usesBlockLight() {
        return false;
    }



    /**
     * Builds one quad from four vertices of 8 ints each, 32 in total, lying at z = 0.9995 and
     * facing south with tint index -1 and shading on.
     */
    private static BakedQuad makeFlatQuad(TextureAtlasSprite sprite) {
        int[] data = new int[32];
        float z = 0.9995f;
        putVertex(data, 0, 0f, 0f, z, sprite);
        putVertex(data, 1, 0f, 1f, z, sprite);
        putVertex(data, 2, 1f, 1f, z, sprite);
        putVertex(data, 3, 1f, 0f, z, sprite);
        return new BakedQuad(data, -1, Direction.SOUTH, sprite, true);
    }

    /**
     * Writes one vertex at offset idx * 8. Ints 0 to 2 hold the position, 4 and 5 hold sprite
     * coordinates taken from x and y scaled by 16, and 6 and 7 are zeroed. Int 3 keeps the array's
     * initial 0.
     */
    private static void putVertex(int[] data, int idx, float x, float y, float z, TextureAtlasSprite spr) {
        int i = idx * 8;
        data[i] = Float.floatToRawIntBits(x);
        data[i + 1] = Float.floatToRawIntBits(y);
        data[i + 2] = Float.floatToRawIntBits(z);
        float u = spr.getU(x * 16f);
        float v = spr.getV(y * 16f);
        data[i + 4] = Float.floatToRawIntBits(u);
        data[i + 5] = Float.floatToRawIntBits(v);
        data[i + 6] = 0;
        data[i + 7] = 0;
    }

    /**
     * Item rendering and chunk rendering both use the solid and cutout layers.
     */
    @Override
    public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return List.of(RenderType.solid(), RenderType.cutout());
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.solid(), RenderType.cutout());
    }



    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }

    /**
     * Field initialisers run right after super() and before the constructor body, so this is set
     * once construction ends even though it is declared below getOverrides.
     */
    private final ItemOverrides overrides = new ItemOverrides() {
        @Override
        public BakedModel resolve(
                BakedModel original,
                ItemStack stack,
                @Nullable ClientLevel level,
                @Nullable LivingEntity entity,
                int seed
        ) {
            // Stacks without the component resolve as colour 0, the same default getQuads uses
            // when ModelData lacks MODEL_COLOR.
            int color = 0;

            if (stack.has(DataComponents.CUSTOM_MODEL_DATA)) {
                CustomModelData dataComponent =
                        stack.get(DataComponents.CUSTOM_MODEL_DATA);
                color = dataComponent.value();
            }

            // Create variant
            BakedModel baseVariant = createItemVariant(color);

            // 🔥 ADD TO STATIC MAP
            itemVariantModels.put(color, baseVariant);

            // The caller gets a wrapper that reports a custom renderer, while itemVariantModels
            // holds the unwrapped variant.
            return new BakedModelWrapper<>(baseVariant) {
                @Override
                public boolean isCustomRenderer() {
                    return true;
                }
            };
        }
    };

    @Override
    public boolean isCustomRenderer() {
        return true;
    }

    private record CacheKey(@Nullable Direction side, BiDirection direction, int color) {
    }

    public static final ModelProperty<Integer> MODEL_COLOR = new ModelProperty<>();

    /**
     * The state must have the CUSTOM_MODEL_DATA property, or getValue throws
     * IllegalArgumentException. Any tile-supplied ModelData is replaced, not merged.
     */
    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData tileData) {
        return ModelData.builder()
                .with(MODEL_COLOR, state.getValue(BrareNiaBlock.CUSTOM_MODEL_DATA))
                .build();
    }

    /**
     * Takes the unculled north-facing quads for the colour and adds each as an unculled face, with
     * ambient occlusion, block light and GUI 3D flags off. Transforms, particle sprite and
     * overrides come from this model, so nested resolves go through the same overrides.
     */
    private BakedModel createItemVariant(int color) {
        List<BakedQuad> quads =
                quadCache.getUnchecked(new CacheKey(null, BiDirection.NORTH, color));

        SimpleBakedModel.Builder builder =
                new SimpleBakedModel.Builder(
                        false,   // ambient occlusion
                        false,
                        false,
                        getTransforms(),
                        overrides
                );

        for (BakedQuad q : quads) {
            builder.addUnculledFace(q);
        }

        builder.particle(getParticleIcon());
        builder.item();

        return builder.build(RenderTypeGroup.EMPTY);
    }


}
