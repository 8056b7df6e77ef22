// Stand-in for Minecraft's LevelReader (the host); the mod only names the type.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}
