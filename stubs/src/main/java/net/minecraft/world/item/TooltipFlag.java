// Stand-in for Minecraft's TooltipFlag (the host); only what the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
}
