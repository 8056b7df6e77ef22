/*
 * Keeps one MenuType supplier per menu kind in a single shared instance, so code holding only this
 * object can look up the menu types. Each setter stores a supplier, and the matching getter calls
 * that supplier on every read rather than caching its result. Each getter throws
 * NullPointerException until its setter has run, so setters must be called before any getter. A
 * later set replaces the earlier supplier.
 */
package com.brarenia.neoforge;

import com.brarenia.StorageProxy.OmniPortContainerMenu;
import com.brarenia.StorageProxy.ResourceChestContainerMenu;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.Utils.GolemContainerMenu;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.inventory.MenuType;

public final class Menus {
    /**
     * Private, so INSTANCE below is the only object of this class.
     */
    private Menus() {}

    public static final Menus INSTANCE = new Menus();

    /**
     * Stays null until setPortableCraftingGridItem is called; the same holds for each supplier
     * field below.
     */
    @Nullable
    private Supplier<MenuType<BrareNiaItemContainerMenu>> portableCraftingGridItem;

    public void setPortableCraftingGridItem(Supplier<MenuType<BrareNiaItemContainerMenu>> supplier) {
        this.portableCraftingGridItem = supplier;
    }

    public MenuType<BrareNiaItemContainerMenu> getPortableCraftingGridItem() {
        // Fails with NullPointerException when no supplier has been set; otherwise get() asks the
        // supplier again on each call, so the menu type is only resolved when a caller needs it.
        return Objects.requireNonNull(this.portableCraftingGridItem).get();
    }

    @Nullable
    private Supplier<MenuType<BrareNiaBlockContainerMenu>> portableCraftingGridBlock;

    public void setPortableCraftingGridBlock(Supplier<MenuType<BrareNiaBlockContainerMenu>> supplier) {
        this.portableCraftingGridBlock = supplier;
    }

    public MenuType<BrareNiaBlockContainerMenu> getPortableCraftingGridBlock() {
        return Objects.requireNonNull(this.portableCraftingGridBlock).get();
    }

    @Nullable
    private Supplier<MenuType<OmniPortContainerMenu>> omniProxyRemote;

    public void setOmniProxyRemote(Supplier<MenuType<OmniPortContainerMenu>> omniProxyRemote) {
        this.omniProxyRemote = omniProxyRemote;
    }

    public MenuType<OmniPortContainerMenu> getOmniProxyRemote() {
        return Objects.requireNonNull(this.omniProxyRemote).get();
    }

    @Nullable
    private Supplier<MenuType<ResourceChestContainerMenu>> resourceChestContainerMenu;

    public void setResourceChestContainerMenu(Supplier<MenuType<ResourceChestContainerMenu>> resourceChestContainerMenu) {
        this.resourceChestContainerMenu = resourceChestContainerMenu;
    }

    public MenuType<ResourceChestContainerMenu> getResourceChestContainerMenu() {
        return Objects.requireNonNull(this.resourceChestContainerMenu).get();
    }

    @Nullable
    private Supplier<MenuType<ResourceFilterContainerMenu>> omniFilterData;

    public void setOmniFilterData(Supplier<MenuType<ResourceFilterContainerMenu>> omniFilterData) {
        this.omniFilterData = omniFilterData;
    }

    public MenuType<ResourceFilterContainerMenu> getOmniFilterData() {
        return Objects.requireNonNull(this.omniFilterData).get();
    }

    @Nullable
    private Supplier<MenuType<GolemContainerMenu>> golemContainerMenu;

    public void setGolemContainerMenu(Supplier<MenuType<GolemContainerMenu>> golemContainerMenu) {
        this.golemContainerMenu = golemContainerMenu;
    }

    public MenuType<GolemContainerMenu> getGolemContainerMenu() {
        return Objects.requireNonNull(this.golemContainerMenu).get();
    }
}
