/*
 * Holds the menu types for the mod's container menus as suppliers that registration sets and
 * menu-opening code reads. Each getter calls its supplier's get() on every call and throws
 * NullPointerException if its setter has not run, so registration must come first. The private
 * constructor means INSTANCE is the only place these suppliers are stored.
 */
package com.brarenia.neoforge;

import com.brarenia.RefinedGolem.GolemContainerMenu;
import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.inventory.MenuType;

public final class Menus {
    /**
     * The only instance, because the constructor is private.
     */
    public static final Menus INSTANCE = new Menus();

    /**
     * Each of these fields is null until its setter is called, and the matching getter throws
     * until then.
     */
    @Nullable
    private Supplier<MenuType<BrareNiaItemContainerMenu>> portableCraftingGridItem;
    @Nullable private Supplier<MenuType<BrareNiaBlockContainerMenu>> portableCraftingGridBlock;
    @Nullable private Supplier<MenuType<OmniPortContainerMenu>> omniProxyRemote;
    @Nullable private Supplier<MenuType<ResourceFilterContainerMenu>> omniFilterData;
    @Nullable private Supplier<MenuType<ResourceChestContainerMenu>> resourceChestContainerMenu;
    @Nullable private Supplier<MenuType<GolemContainerMenu>> golemContainerMenu;

    private Menus() {
    }

    /**
     * The setters accept null without complaint. A null value shows up only later, when the getter
     * fails.
     */
    public void setPortableCraftingGridItem(Supplier<MenuType<BrareNiaItemContainerMenu>> of) {
        this.portableCraftingGridItem = of;
    }

    /**
     * Calls the supplier again on each call rather than caching the MenuType it returns.
     */
    public MenuType<BrareNiaItemContainerMenu> getPortableCraftingGridItem() {
        return Objects.requireNonNull(portableCraftingGridItem).get();
    }

    public void setPortableCraftingGridBlock(Supplier<MenuType<BrareNiaBlockContainerMenu>> of) {
        this.portableCraftingGridBlock = of;
    }

    public MenuType<BrareNiaBlockContainerMenu> getPortableCraftingGridBlock() {
        return Objects.requireNonNull(portableCraftingGridBlock).get();
    }

    public void setOmniProxyRemote(Supplier<MenuType<OmniPortContainerMenu>> of) {
        this.omniProxyRemote = of;
    }

    public MenuType<OmniPortContainerMenu> getOmniProxyRemote() {
        return Objects.requireNonNull(omniProxyRemote).get();
    }

    public void setResourceChestContainerMenu(Supplier<MenuType<ResourceChestContainerMenu>> of) {
        this.resourceChestContainerMenu = of;
    }

    public MenuType<ResourceChestContainerMenu> getResourceChestContainerMenu() {
        return Objects.requireNonNull(resourceChestContainerMenu).get();
    }
    
    public void setOmniFilterData(Supplier<MenuType<ResourceFilterContainerMenu>> of) {
        this.omniFilterData = of;
    }
    
    public MenuType<ResourceFilterContainerMenu> getOmniFilterData() {
        return Objects.requireNonNull(omniFilterData).get();
    }

    /**
     * Follows the same set-then-get contract as the other menu types.
     */
    public void setGolemContainerMenu(Supplier<MenuType<GolemContainerMenu>> of) { this.golemContainerMenu = of; }

    public MenuType<GolemContainerMenu> getGolemContainerMenu() {
        return Objects.requireNonNull(golemContainerMenu).get();
    }
}
