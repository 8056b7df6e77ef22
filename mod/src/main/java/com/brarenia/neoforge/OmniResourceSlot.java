/*
 * Resource slot of a BrareNia menu that reports every filter or content change to a
 * caller-supplied callback after the parent class has applied it. When an item stack is placed, a
 * BrareNia block item counts as empty, and an empty result marks the slot as matching anything. A
 * stack exposing an item-handler capability is recorded as a container, and its copy is emptied
 * before it is stored. Highlighting, pickup and activity all follow the menu's showCommandSlots
 * setting.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniResourceSlot extends ToggleableResourceSlot {

    public Consumer<OmniResourceSlot> onChange;
    public boolean isContainerItem = false;
    /**
     * Starts equal to the slot index and can be reassigned through setDataIndex independently of
     * it.
     */
    private int dataIndex = 0;
    public boolean isAny = false;
    public int getDataIndex() { return dataIndex; }
    public void setDataIndex(int index) { this.dataIndex = index; }

    public OmniResourceSlot(ResourceContainer resourceContainer, int index, Component helpText, int x, int y, ResourceSlotType type, Consumer<OmniResourceSlot> onChange, AbstractBrareNiaContainerMenu menu) {
        super(resourceContainer, index, helpText, x, y, type, menu, -3);
        this.onChange = onChange;
        this.dataIndex = index;
    }


    @Override
    public void setFilter(PlatformResourceKey resource) {
        super.setFilter(resource);
        this.onChange.accept(this);
    }

    @Override
    public void change(ItemStack tank, boolean view) {
        // Working on a copy keeps the extraction below from emptying the caller's stack.
        ItemStack copyStack = tank.copy();
        // Placing a BrareNia block item stores an empty stack, so the slot becomes an any-match
        // slot.
        if (tank.getItem() instanceof BrareNiaBlockItem) {
            copyStack = ItemStack.EMPTY;
        }
        this.isAny = copyStack.isEmpty();
        this.isContainerItem = false;
        if (!isAny) {
            IItemHandler container = Capabilities.ItemHandler.ITEM.getCapability(copyStack, null);
            if (container != null) {
                // The flag is set here for a container stack and cleared above for any
                // other stack.
                this.isContainerItem = true;
                // clear the copied container's contents
                for (int j = 0; j < container.getSlots(); j++) {
                    container.extractItem(j, container.getStackInSlot(j).getCount(), false);
                }
            }
        }
        // The parent is updated first so the callback observes the new contents and flags.
        super.change(copyStack, view);
        this.onChange.accept(this);
    }

    @Override
    public void change(@Nullable ResourceAmount resource) {
        super.change(resource);
        this.onChange.accept(this);
    }

    @Override
    public boolean isHighlightable() {
        // When the menu hides command slots, the slot is not highlighted, cannot be picked up from
        // and is inactive.
        return menu.showCommandSlots();
    }

    @Override
    public boolean mayPickup(Player player) {
        return menu.showCommandSlots();
    }

    @Override
    public boolean isActive() {
        return menu.showCommandSlots();
    }
}
