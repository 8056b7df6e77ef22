/*
 * Singleton holder for the block entity type supplier, filled during registration. getBrareNia
 * throws NullPointerException if it is called before setPortableCraftingGrid, and otherwise
 * resolves the supplier on each call.
 */
package com.brarenia.neoforge;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntities {
    public static final BlockEntities INSTANCE = new BlockEntities();

    @Nullable
    private Supplier<BlockEntityType<AbstractBrareNiaEntity>> portableCraftingGrid;

    private BlockEntities() {
    }

    public BlockEntityType<AbstractBrareNiaEntity> getBrareNia() {
        return Objects.requireNonNull(portableCraftingGrid).get();
    }

    public void setPortableCraftingGrid(Supplier<BlockEntityType<AbstractBrareNiaEntity>> supplier) {
        this.portableCraftingGrid = supplier;
    }
}
