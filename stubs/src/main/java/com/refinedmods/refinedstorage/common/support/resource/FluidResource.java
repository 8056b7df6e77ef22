// Stand-in for Refined Storage 2's FluidResource; a small working replacement (a fluid plus its component patch).
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceType;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public record FluidResource(Fluid fluid, DataComponentPatch components) implements PlatformResourceKey {
    public FluidResource(final Fluid fluid) {
        this(fluid, DataComponentPatch.EMPTY);
    }

    public static FluidResource ofFluidStack(final FluidStack stack) {
        return new FluidResource(stack.getFluid());
    }

    public FluidStack toFluidStack(final long amount) {
        return new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, amount));
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceTypes.FLUID;
    }
}
