/*
 * Builds the grid menu for the placed-block form. The first constructor rebuilds it from menu data
 * sent over the network. The second builds it from the live block entity. Both register a
 * redstone-mode property: the data-based one holds a client-side value starting at IGNORE, and the
 * entity-based one reads and writes the block entity's own mode.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.RedstoneMode;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyTypes;
import com.refinedmods.refinedstorage.common.support.containermenu.ServerProperty;

import net.minecraft.world.entity.player.Inventory;

public class BrareNiaBlockContainerMenu extends AbstractBrareNiaContainerMenu {

    public BrareNiaBlockContainerMenu(int syncId, Inventory inv, BrareNiaMenuData data) {
        super(Menus.INSTANCE.getPortableCraftingGridBlock(), syncId, inv, data);
        // Starts at IGNORE and only holds a local copy; the real mode comes from the
        // ServerProperty registered by the other constructor.
        this.registerProperty(new ClientProperty(PropertyTypes.REDSTONE_MODE, RedstoneMode.IGNORE));
    }

    public BrareNiaBlockContainerMenu(int syncId, Inventory inventory, AbstractBrareNiaEntity be, OmniCommandData brareNiaCommandData) {
        super(
                Menus.INSTANCE.getPortableCraftingGridBlock(),
                syncId,
                inventory,
            be.getInWorldBrareNia(),
            be.getEnergyStorage(),
            be.proxxy.getDiskInventory(),
            be.proxxy.utilityContainer,
            brareNiaCommandData
        );

        // Getter and setter are method references on the block entity, so a change made through
        // the menu writes straight into the entity's redstone mode.
        this.registerProperty(new ServerProperty<>(PropertyTypes.REDSTONE_MODE, be::getRedstoneMode, be::setRedstoneMode));
        // Records where the block sits; only this constructor sets it.
        this.blockPos = be.getBlockPos();
    }
}
