// Stand-in for Minecraft's BlockAndTintGetter (the host); the mod only names the type.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
