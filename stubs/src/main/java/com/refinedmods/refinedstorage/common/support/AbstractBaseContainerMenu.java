// Stand-in for Refined Storage 2's AbstractBaseContainerMenu; a small working replacement (a menu with player inventory slots, shift-click transfers and properties).
package com.refinedmods.refinedstorage.common.support;

import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.support.containermenu.ClientProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.PropertyType;
import com.refinedmods.refinedstorage.common.support.containermenu.ServerProperty;
import com.refinedmods.refinedstorage.common.support.containermenu.TransferManager;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractBaseContainerMenu extends AbstractContainerMenu {
    protected final TransferManager transferManager;
    @Nullable
    protected SlotReference disabledSlot;

    private final Map<PropertyType<?>, ClientProperty<?>> clientProperties = new HashMap<>();
    private final Map<PropertyType<?>, ServerProperty<?>> serverProperties = new HashMap<>();

    protected AbstractBaseContainerMenu(@Nullable final MenuType<?> type, final int syncId) {
        super(type, syncId);
        this.transferManager = new TransferManager(this);
    }

    public void setDisabledSlot(@Nullable final SlotReference disabledSlot) {
        this.disabledSlot = disabledSlot;
    }

    protected void registerProperty(final ClientProperty<?> property) {
        clientProperties.put(property.getType(), property);
    }

    protected void registerProperty(final ServerProperty<?> property) {
        serverProperties.put(property.getType(), property);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    <T> ClientProperty<T> getClientProperty(final PropertyType<T> type) {
        return (ClientProperty<T>) clientProperties.get(type);
    }

    protected void addPlayerInventory(final Inventory inventory, final int inventoryX, final int inventoryY) {
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                addSlot(new Slot(inventory, 9 + column + row * 9, inventoryX + column * 18, inventoryY + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            addSlot(new Slot(inventory, column, inventoryX + column * 18, inventoryY + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return transferManager.transfer(index);
    }

    @Override
    public boolean stillValid(final Player player) {
        return disabledSlot == null || disabledSlot.resolve(player).isPresent();
    }
}
