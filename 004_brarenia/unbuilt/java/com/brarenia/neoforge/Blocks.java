/*
 * Singleton holder for the mod block's supplier, set during registration. getBrareNia throws
 * NullPointerException until setPortableCraftingGridBlock has run, and otherwise returns the
 * supplier's value.
 */
package com.brarenia.neoforge;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public final class Blocks {
    public static final Blocks INSTANCE = new Blocks();

    @Nullable
    private Supplier<BrareNiaBlock> portableCraftingGrid;

    public BrareNiaBlock getBrareNia() {
        return Objects.requireNonNull(portableCraftingGrid).get();
    }

    public void setPortableCraftingGridBlock(Supplier<BrareNiaBlock> supplier) {
        this.portableCraftingGrid = supplier;
    }

    private Blocks() {
    }
}
