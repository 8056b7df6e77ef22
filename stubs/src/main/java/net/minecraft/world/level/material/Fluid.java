// Stand-in for Minecraft's Fluid (the host); only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluid {
    public boolean isSame(Fluid other) {
        return other == this;
    }

    /** The bucket item that holds this fluid; this stand-in has no filled bucket items, so none. */
    public Item getBucket() {
        return Items.AIR;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }
}
