// Stand-in for Minecraft's TooltipComponent (the host); a marker for tooltip images.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
