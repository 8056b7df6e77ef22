/*
 * Carries the resource keys for a tooltip image plus optional amounts at matching indices.
 * ResourceTooltipRenderer draws a plain icon row when counts is null, and a list with amounts
 * otherwise.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import javax.annotation.Nullable;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

public class ResourceTrackerTooltipComponent implements TooltipComponent 
{
    public final PlatformResourceKey[] resources;
    @Nullable
    public final long[] counts;

    public ResourceTrackerTooltipComponent(PlatformResourceKey[] resources, @Nullable long[] counts) 
    {
        this.resources = resources;
        this.counts = counts;
    }

    public ResourceTrackerTooltipComponent(PlatformResourceKey[] resources) 
    {
        this.resources = resources;
        this.counts = null;
    }
}
