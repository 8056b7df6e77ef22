/*
 * Holds the registered menu types for the item-backed and block-backed BrareNia container menus in
 * one shared instance, each behind a supplier. Each setter must run before its getter, because a
 * getter with no supplier set throws a NullPointerException from requireNonNull. Every getter call
 * resolves the supplier anew.
 */
package com.brarenia.neoforge;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.inventory.MenuType;

public final class Menus {
    public static final Menus INSTANCE = new Menus();

    private @Nullable Supplier<MenuType<BrareNiaItemContainerMenu>> portableCraftingGridItem;
    private @Nullable Supplier<MenuType<BrareNiaBlockContainerMenu>> portableCraftingGridBlock;

    private Menus() {
    }

    public void setPortableCraftingGridItem(
            final Supplier<MenuType<BrareNiaItemContainerMenu>> portableCraftingGrid) {
        this.portableCraftingGridItem = portableCraftingGrid;
    }

    public MenuType<BrareNiaItemContainerMenu> getPortableCraftingGridItem() {
        return Objects.requireNonNull(portableCraftingGridItem).get();
    }

    public void setPortableCraftingGridBlock(
            final Supplier<MenuType<BrareNiaBlockContainerMenu>> portableCraftingGrid) {
        this.portableCraftingGridBlock = portableCraftingGrid;
    }

    public MenuType<BrareNiaBlockContainerMenu> getPortableCraftingGridBlock() {
        return Objects.requireNonNull(portableCraftingGridBlock).get();
    }
}
