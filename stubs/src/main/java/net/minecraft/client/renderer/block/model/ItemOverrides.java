// Stand-in for Minecraft's ItemOverrides (the host): picks the model for an item stack; by default the original.
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    public ItemOverrides() {
    }

    @Nullable
    public BakedModel resolve(BakedModel original, ItemStack stack, @Nullable ClientLevel level,
                              @Nullable LivingEntity entity, int seed) {
        return original;
    }
}
