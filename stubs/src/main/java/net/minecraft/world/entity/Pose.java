// Stand-in for Minecraft's Pose (the host); only what the mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    SITTING,
    SLIDING,
    SHOOTING
}
