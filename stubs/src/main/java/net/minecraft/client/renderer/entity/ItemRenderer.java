// Stand-in for Minecraft's ItemRenderer (the host); only what the mod calls. Draws nothing; item models are not loaded.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.RenderTypeGroup;

public class ItemRenderer {
    private static final BakedModel MISSING_MODEL =
            new SimpleBakedModel.Builder(false, false, false, ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY)
                    .build(RenderTypeGroup.EMPTY);

    /**
     * Always returns one fixed empty model; Minecraft looks up the stack's item model and applies
     * its overrides.
     */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return MISSING_MODEL;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack pose, MultiBufferSource buffers, @Nullable Level level, int seed) {
    }
}
