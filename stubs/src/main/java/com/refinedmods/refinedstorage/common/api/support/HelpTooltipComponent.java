// Stand-in for Refined Storage 2's HelpTooltipComponent; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** A tooltip image carrying a help text. */
public record HelpTooltipComponent(Component text) implements TooltipComponent {
}
