// Stand-in for Minecraft's LevelAccessor (the host); what NeoForge's events hand out, cast to Level by the mod.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
