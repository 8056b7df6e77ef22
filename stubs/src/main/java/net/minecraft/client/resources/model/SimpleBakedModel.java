// Stand-in for Minecraft's SimpleBakedModel (the host): a baked model that keeps the quads it was built with.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeGroup;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final boolean usesBlockLight;
    private final TextureAtlasSprite particleIcon;
    private final ItemTransforms transforms;
    private final ItemOverrides overrides;

    private SimpleBakedModel(List<BakedQuad> unculledFaces, boolean usesBlockLight, TextureAtlasSprite particleIcon,
                             ItemTransforms transforms, ItemOverrides overrides) {
        this.unculledFaces = unculledFaces;
        this.usesBlockLight = usesBlockLight;
        this.particleIcon = particleIcon;
        this.transforms = transforms;
        this.overrides = overrides;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        // Any non-null side gets an empty list, as this stub keeps no culled faces, unlike
        // Minecraft's per-side lists.
        return side == null ? unculledFaces : List.of();
    }

    @Override
    public boolean usesBlockLight() {
        return usesBlockLight;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }

    @Override
    public ItemTransforms getTransforms() {
        return transforms;
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }

    public static class Builder {
        private final List<BakedQuad> unculledFaces = new ArrayList<>();
        private final boolean usesBlockLight;
        private final ItemTransforms transforms;
        private final ItemOverrides overrides;
        private TextureAtlasSprite particleIcon;

        /**
         * hasAmbientOcclusion and isGui3d are ignored here; Minecraft's model keeps and reports
         * both.
         */
        public Builder(boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d, ItemTransforms transforms,
                       ItemOverrides overrides) {
            this.usesBlockLight = usesBlockLight;
            this.transforms = transforms;
            this.overrides = overrides;
        }

        public Builder addUnculledFace(BakedQuad quad) {
            unculledFaces.add(quad);
            return this;
        }

        public Builder particle(TextureAtlasSprite sprite) {
            this.particleIcon = sprite;
            return this;
        }

        public Builder item() {
            return this;
        }

        /**
         * The render type group is ignored in this stub; NeoForge's model keeps it to answer its
         * render types.
         */
        public BakedModel build(RenderTypeGroup renderTypes) {
            return new SimpleBakedModel(List.copyOf(unculledFaces), usesBlockLight, particleIcon, transforms, overrides);
        }
    }
}
