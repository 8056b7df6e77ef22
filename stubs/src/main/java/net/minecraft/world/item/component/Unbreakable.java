// Stand-in for Minecraft's Unbreakable item component (the host); only what the mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record Unbreakable(boolean showInTooltip) {
    public static final Codec<Unbreakable> CODEC = Codec.BOOL.xmap(Unbreakable::new, Unbreakable::showInTooltip);
}
