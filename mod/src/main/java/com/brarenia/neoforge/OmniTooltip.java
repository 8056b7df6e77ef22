/*
 * Tooltip component that carries an OmniCommandData.
 */
package com.brarenia.neoforge;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

public record OmniTooltip(OmniCommandData data) implements TooltipComponent {
}
