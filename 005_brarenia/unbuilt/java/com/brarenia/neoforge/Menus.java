/*
 * Process-wide holder for four menu types, reached only through INSTANCE because the constructor
 * is private. Each type arrives as a Supplier through its setter and is resolved only when its
 * getter runs, so callers can hand over a deferred reference. Calling a getter before its setter
 * throws NullPointerException from requireNonNull. Setters overwrite without checks, so a later
 * call replaces the earlier supplier.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.inventory.MenuType;

public final class Menus {
    public static final Menus INSTANCE = new Menus();

    /**
     * Null until the matching setter runs; all four supplier fields follow this rule.
     */
    @Nullable
    private Supplier<MenuType<BrareNiaItemContainerMenu>> portableCraftingGridItem;

    @Nullable
    private Supplier<MenuType<BrareNiaBlockContainerMenu>> portableCraftingGridBlock;

    @Nullable
    private Supplier<MenuType<OmniPortContainerMenu>> omniProxyRemote;

    @Nullable
    private Supplier<MenuType<ResourceChestContainerMenu>> resourceChestContainerMenu;

    private Menus() {
    }

    public void setPortableCraftingGridItem(Supplier<MenuType<BrareNiaItemContainerMenu>> portableCraftingGridItem) {
        this.portableCraftingGridItem = portableCraftingGridItem;
    }

    public MenuType<BrareNiaItemContainerMenu> getPortableCraftingGridItem() {
        // The supplier's get runs on every call, so whatever it currently yields is returned;
        // nothing is cached here.
        return Objects.requireNonNull(portableCraftingGridItem).get();
    }

    public void setPortableCraftingGridBlock(Supplier<MenuType<BrareNiaBlockContainerMenu>> portableCraftingGridBlock) {
        this.portableCraftingGridBlock = portableCraftingGridBlock;
    }

    public MenuType<BrareNiaBlockContainerMenu> getPortableCraftingGridBlock() {
        return Objects.requireNonNull(portableCraftingGridBlock).get();
    }

    public void setOmniProxyRemote(Supplier<MenuType<OmniPortContainerMenu>> omniProxyRemote) {
        this.omniProxyRemote = omniProxyRemote;
    }

    public MenuType<OmniPortContainerMenu> getOmniProxyRemote() {
        return Objects.requireNonNull(omniProxyRemote).get();
    }

    public void setResourceChestContainerMenu(Supplier<MenuType<ResourceChestContainerMenu>> resourceChestContainerMenu) {
        this.resourceChestContainerMenu = resourceChestContainerMenu;
    }

    public MenuType<ResourceChestContainerMenu> getResourceChestContainerMenu() {
        return Objects.requireNonNull(resourceChestContainerMenu).get();
    }
}
