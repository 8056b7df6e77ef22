// Stand-in for NeoForge's FluidStack: a fluid and an amount in millibuckets.
package net.neoforged.neoforge.fluids;

import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    /**
     * Shrinking EMPTY does nothing here, whereas NeoForge throws an IllegalStateException when the
     * empty stack is changed.
     */
    public void shrink(int by) {
        if (this != EMPTY) {
            amount -= by;
        }
    }

    /** The tags of the fluid, as its registry entry has them. */
    public Stream<TagKey<Fluid>> getTags() {
        return BuiltInRegistries.FLUID.getTags(getFluid());
    }

    @Override
    public String toString() {
        return amount + " " + fluid;
    }
}
