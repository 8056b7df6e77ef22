/*
 * Holds what a resource tooltip shows: resource keys, optional amounts, and an optional
 * destination item and position. The two array constructors store what they are given. The
 * filter-data constructor reads nine amount slots and keeps only entries whose resource is a
 * PlatformResourceKey, so each kept key and its amount share one index.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;

public class ResourceTrackerTooltipComponent implements TooltipComponent {

    public final PlatformResourceKey[] resources;

    @Nullable
    public Item destination;
    public BlockPos destinationPos;

    /**
     * Null when no amounts are known. The keys-only constructor and a filter with no usable slot
     * both leave it null, so readers must check it before indexing.
     */
    @Nullable
    public final long[] counts;

    public ResourceTrackerTooltipComponent(PlatformResourceKey[] resources, long @org.jetbrains.annotations.Nullable [] counts) {
        this.resources = resources;
        this.counts = counts;
    }

    public ResourceTrackerTooltipComponent(PlatformResourceKey[] resources) {
        this.resources = resources;
        this.counts = null;
    }

    public ResourceTrackerTooltipComponent(
            OmniAmountFilterData data,
            @Nullable Item itemStack,
            @Nullable BlockPos blockPos
    ) {
        List<PlatformResourceKey> res = new ArrayList<>();
        List<Long> cnt = new ArrayList<>();

        // Exactly nine slots of data.keys are read. If slots 0 and 4 hold platform keys with
        // amounts 64 and 3, resources gets two keys and counts becomes {64, 3}.
        for (int i = 0; i < 9; i++) {
            ResourceAmount ra = data.keys[i];
            if (ra != null && ra.resource() instanceof PlatformResourceKey pk) {
                res.add(pk);
                cnt.add(ra.amount());
            }
        }

        this.destinationPos = blockPos;
        this.destination = itemStack;

        this.resources = res.toArray(new PlatformResourceKey[0]);

        // An empty amount list gives null rather than a zero-length array, matching the keys-only
        // constructor.
        this.counts = cnt.isEmpty()
                ? null
                : cnt.stream().mapToLong(Long::longValue).toArray();
    }
}
