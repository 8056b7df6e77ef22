// Stand-in for Minecraft's HumanoidArm (the host); only what the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
