// Stand-in for Refined Storage 2's ResourceContainerFluidHandlerAdapter; a small working replacement (the fluid slots of a resource container as NeoForge fluid tanks).
package com.refinedmods.refinedstorage.neoforge.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;

import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class ResourceContainerFluidHandlerAdapter implements IFluidHandler {
    private final ResourceContainer container;

    public ResourceContainerFluidHandlerAdapter(final ResourceContainer container) {
        this.container = container;
    }

    @Override
    public int getTanks() {
        return container.size();
    }

    @Override
    public FluidStack getFluidInTank(final int tank) {
        final ResourceAmount slot = container.get(tank);
        if (slot != null && slot.resource() instanceof FluidResource fluid) {
            return fluid.toFluidStack(slot.amount());
        }
        return FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(final int tank) {
        final ResourceAmount slot = container.get(tank);
        final FluidResource probe = slot != null && slot.resource() instanceof FluidResource fluid
            ? fluid
            : new FluidResource(Fluids.WATER);
        return (int) Math.min(Integer.MAX_VALUE, maxAmount(probe));
    }

    @Override
    public boolean isFluidValid(final int tank, final FluidStack stack) {
        final ResourceAmount slot = container.get(tank);
        return slot == null || slot.resource().equals(FluidResource.ofFluidStack(stack));
    }

    private long maxAmount(final FluidResource resource) {
        return container instanceof com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl impl
            ? impl.getMaxAmount(resource)
            : Integer.MAX_VALUE;
    }

    @Override
    public int fill(final FluidStack resource, final FluidAction action) {
        if (resource.isEmpty()) {
            return 0;
        }
        final FluidResource fluid = FluidResource.ofFluidStack(resource);
        long remaining = resource.getAmount();
        for (int i = 0; i < container.size() && remaining > 0; ++i) {
            final ResourceAmount slot = container.get(i);
            if (slot != null && !slot.resource().equals(fluid)) {
                continue;
            }
            final long current = slot == null ? 0 : slot.amount();
            final long accepted = Math.min(remaining, Math.max(0, maxAmount(fluid) - current));
            if (accepted <= 0) {
                continue;
            }
            if (action == FluidAction.EXECUTE) {
                container.set(i, new ResourceAmount(fluid, current + accepted));
            }
            remaining -= accepted;
        }
        return (int) (resource.getAmount() - remaining);
    }

    @Override
    public FluidStack drain(final FluidStack resource, final FluidAction action) {
        if (resource.isEmpty()) {
            return FluidStack.EMPTY;
        }
        return drain(FluidResource.ofFluidStack(resource), resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(final int maxDrain, final FluidAction action) {
        for (int i = 0; i < container.size(); ++i) {
            final ResourceAmount slot = container.get(i);
            if (slot != null && slot.resource() instanceof FluidResource fluid) {
                return drain(fluid, maxDrain, action);
            }
        }
        return FluidStack.EMPTY;
    }

    private FluidStack drain(final FluidResource fluid, final long maxDrain, final FluidAction action) {
        long drained = 0;
        for (int i = 0; i < container.size() && drained < maxDrain; ++i) {
            final ResourceAmount slot = container.get(i);
            if (slot == null || !slot.resource().equals(fluid)) {
                continue;
            }
            final long taken = Math.min(maxDrain - drained, slot.amount());
            if (action == FluidAction.EXECUTE) {
                if (taken == slot.amount()) {
                    container.remove(i);
                } else {
                    container.set(i, new ResourceAmount(fluid, slot.amount() - taken));
                }
            }
            drained += taken;
        }
        return drained == 0 ? FluidStack.EMPTY : fluid.toFluidStack(drained);
    }
}
