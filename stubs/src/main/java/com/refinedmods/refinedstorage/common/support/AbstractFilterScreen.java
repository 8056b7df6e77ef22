// Stand-in for Refined Storage 2's AbstractFilterScreen; a small working replacement (the screen of a filter menu; drawing does nothing).
package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public abstract class AbstractFilterScreen<T extends AbstractBaseContainerMenu> extends AbstractBaseScreen<T> {
    private static final ResourceLocation TEXTURE = IdentifierUtil.createIdentifier("textures/gui/generic_filter.png");
    private static final ResourceLocation TEXTURE_WITH_UPGRADES =
        IdentifierUtil.createIdentifier("textures/gui/generic_filter_with_upgrades.png");

    protected AbstractFilterScreen(final T menu, final Inventory playerInventory, final Component title) {
        super(menu, playerInventory, title);
        this.inventoryLabelY = 42;
        this.imageWidth = 210;
        this.imageHeight = 137;
    }

    protected boolean hasUpgrades() {
        return true;
    }

    @Override
    protected ResourceLocation getTexture() {
        return hasUpgrades() ? TEXTURE_WITH_UPGRADES : TEXTURE;
    }
}
