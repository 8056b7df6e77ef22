// Stand-in for Minecraft's MobCategory (the host); only what the mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
