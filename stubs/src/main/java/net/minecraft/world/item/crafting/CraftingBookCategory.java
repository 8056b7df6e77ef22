// Stand-in for Minecraft's CraftingBookCategory (the host); only what the mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC;

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(
            s -> CraftingBookCategory.valueOf(s.toUpperCase(java.util.Locale.ROOT)),
            c -> c.name().toLowerCase(java.util.Locale.ROOT));
}
