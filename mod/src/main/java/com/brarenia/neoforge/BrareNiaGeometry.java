/*
 * The constructor builds a table of 23 entries. Each key is a decimal string, and each value is
 * the identifier for "block/omni_grid/base_" plus a suffix: for example, key "3" maps to
 * ModUtil.OmniIdentifier("block/omni_grid/base_light_blue"). Before baking, resolveParents walks
 * every listed model so their parent chains are loaded. bake then builds a BrareNiaBakedModel and
 * passes this geometry along with the baking context, baker, sprite getter and model state, so the
 * baked model can read the same table through getBaseModels. The overrides passed to bake are not
 * forwarded. BrareNiaModelLoader makes a fresh instance, with the same table, for each model that
 * uses the loader.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.ModUtil;
import com.brarenia.customRender.BrareNiaBakedModel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

/**
 * Unbaked geometry holding the fixed set of base models, keyed "0" to "22". Baking hands this
 * whole object to BrareNiaBakedModel.
 */
public class BrareNiaGeometry  implements IUnbakedGeometry<BrareNiaGeometry> {

    /**
     * A HashMap keeps no key order, so code that needs the entries in sequence has to look them up
     * by key.
     */
    private final Map<String, ResourceLocation> baseModels = new HashMap<>();
    private final String path = "block/omni_grid/base_";
    public BrareNiaGeometry() {

        // Keys "0" to "15" follow the standard dye colour order, white through black, so a
        // colour's id as a string selects its model.
        baseModels.put("0",  ModUtil.OmniIdentifier(path + "white"));
        baseModels.put("1",  ModUtil.OmniIdentifier(path + "orange"));
        baseModels.put("2",  ModUtil.OmniIdentifier(path + "magenta"));
        baseModels.put("3",  ModUtil.OmniIdentifier(path + "light_blue"));
        baseModels.put("4",  ModUtil.OmniIdentifier(path + "yellow"));
        baseModels.put("5",  ModUtil.OmniIdentifier(path + "lime"));
        baseModels.put("6",  ModUtil.OmniIdentifier(path + "pink"));
        baseModels.put("7",  ModUtil.OmniIdentifier(path + "gray"));
        baseModels.put("8",  ModUtil.OmniIdentifier(path + "light_gray"));
        baseModels.put("9",  ModUtil.OmniIdentifier(path + "cyan"));
        baseModels.put("10", ModUtil.OmniIdentifier(path + "purple"));
        baseModels.put("11", ModUtil.OmniIdentifier(path + "blue"));
        baseModels.put("12", ModUtil.OmniIdentifier(path + "brown"));
        baseModels.put("13", ModUtil.OmniIdentifier(path + "green"));
        baseModels.put("14", ModUtil.OmniIdentifier(path + "red"));
        baseModels.put("15", ModUtil.OmniIdentifier(path + "black"));
        // Keys "16" to "22" are extra variants past the sixteen dye colours.
        baseModels.put("16", ModUtil.OmniIdentifier(path + "idf"));
        baseModels.put("17", ModUtil.OmniIdentifier(path + "rs"));
        baseModels.put("18", ModUtil.OmniIdentifier(path + "copper"));
        baseModels.put("19", ModUtil.OmniIdentifier(path + "sculk"));
        baseModels.put("20", ModUtil.OmniIdentifier(path + "gilded"));
        baseModels.put("21", ModUtil.OmniIdentifier(path + "twty"));
        baseModels.put("22", ModUtil.OmniIdentifier(path + "dat"));

    }

    public Map<String, ResourceLocation> getBaseModels() {
        // Returns the live map rather than a copy, so any change a caller makes also changes what
        // later resolve and bake steps see.
        return baseModels;
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> getter, IGeometryBakingContext ctx) {
        // Each base model's parents are resolved ahead of baking, so all 23 are fully set up when
        // the baked model uses them.
        baseModels.values().forEach(rl -> getter.apply(rl).resolveParents(getter));
    }

    @Override
    public BakedModel bake(IGeometryBakingContext ctx, ModelBaker baker,
                           Function<Material, TextureAtlasSprite> spriteGetter,
                           ModelState modelState, ItemOverrides originalOverrides) {
        // Logs at info level every time this geometry is baked.
        AbstractBrareNiaBlockEntity.LOGGER.info("BrareNiaGeometry: BAKE CALLED");
        return new BrareNiaBakedModel(this,ctx, baker, spriteGetter, modelState);
    }

}
