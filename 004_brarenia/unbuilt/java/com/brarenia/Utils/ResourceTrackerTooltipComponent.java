/*
 * Tooltip data made of parallel arrays, where counts[i] is the amount for resources[i]; both
 * arrays are kept exactly as passed in.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

public class ResourceTrackerTooltipComponent implements TooltipComponent {
    public final PlatformResourceKey[] resources;
    public final long[] counts;

    public ResourceTrackerTooltipComponent(PlatformResourceKey[] resources, long[] counts) {
        this.resources = resources;
        this.counts = counts;
    }
}
