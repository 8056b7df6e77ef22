// Stand-in for Minecraft's BundleTooltip (the host); only what the mod calls.
package net.minecraft.world.inventory.tooltip;

import net.minecraft.world.item.component.BundleContents;

public record BundleTooltip(BundleContents contents) implements TooltipComponent {
}
