package com.brarenia.Utils;

import com.brarenia.neoforge.BrareNiaResourceHandler;
import com.brarenia.neoforge.BrareNiaTask;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.filter.Filter;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.world.item.ItemStack;

/**
 * Decides which resources an Omni Grid task accepts.
 */
public class OmniTaskFilter extends Filter {

    public BrareNiaTask task;

    public OmniTaskFilter(BrareNiaTask task) {
        super();
        this.task = task;
    }

    @Override
    public boolean isAllowed(ResourceKey resource) {
        // if no resource requirement → everything allowed
        if (task.any || task.resource.isEmpty()) {
            return true;
        }

        // -------------------------
        // ITEM CASE
        // -------------------------
        if (resource instanceof ItemResource ir) {
            // Items are judged entirely by matchesTask; the inversion check below is not applied
            // to them.
            ItemStack stack = ir.toItemStack();

            return BrareNiaResourceHandler.matchesTask(stack, task);
        }

        // -------------------------
        // FLUID / OTHER RESOURCES
        // -------------------------
        ResourceKey required = task.resource.get();

        // For non-item resources, an exact key match is allowed unless inverted; every other
        // resource is allowed only when inverted.
        if (required.equals(resource)) {
            return !task.isInverted(); // normal match
        }

        return task.isInverted(); // unrelated resources pass only when inverted
    }

}
