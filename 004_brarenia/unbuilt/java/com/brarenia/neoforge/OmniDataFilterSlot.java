/*
 * Filter slot that, when a stack is set, records what the stack holds before storing it. set reads
 * the item's fluid-handler capability and keeps the first tank's fluid; when the item has no fluid
 * handler it checks the item-handler capability and sets isContainer if any slot would give up an
 * item. The slot also carries public fields for the surrounding menu (tag, menuIndex, data,
 * dataIndex, dirty, hovered), and mayPickup always lets the player take the ghost item.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.containermenu.FilterSlot;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniDataFilterSlot extends FilterSlot {

    private boolean toggleMode = false;
    private long lastSetTime = 0;
    private static final long COOLDOWN_MS = 300;

    
    public int menuIndex = 0; 
    public String tag = "";
    public FluidStack fluid;
    public boolean isContainer = false;
    public boolean dirty = true;
    public boolean hovered = false;

    public OmniCommandData data;
    public int dataIndex = 0;

    /**
     * The slot argument becomes dataIndex, separate from the container index given to FilterSlot;
     * fluid starts as FluidStack.EMPTY so it is never null.
     */
    public OmniDataFilterSlot(Container container, int index, int i, int j, int slot) {
        super(container, index, i, j);
        this.dataIndex = slot;
        this.fluid = FluidStack.EMPTY;

    }

    public void setTag(String tag){
        this.tag = tag;
    }

    public int getDataIndex(){
        return dataIndex;
    }

    /**
     * Stores i into menuIndex and returns nothing.
     */
    public void getMenuIndex(int i){
        menuIndex = i;
    }
    @Override
    public void set(ItemStack stack) {
        // Both fields are reset first, so an empty stack clears whatever the previous stack left
        // behind.
        this.fluid = FluidStack.EMPTY;
        this.isContainer = false;
        if (!stack.isEmpty()) {
            IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM, null);
            if (tank != null) {
                // Only tank 0 is read; a handler with no tanks leaves fluid empty.
                if (tank.getTanks() > 0) {
                    this.fluid = tank.getFluidInTank(0);
                }
            } else {
                this.fluid = FluidStack.EMPTY;
                IItemHandler c = stack.getCapability(Capabilities.ItemHandler.ITEM, null);
                if (c != null) {
                    for (int i = 0; i < c.getSlots(); i++) {
                        // Extraction is simulated, so the item's contents are not removed; the
                        // loop checks every slot even after it finds an item.
                        ItemStack item = c.extractItem(i, 1, true);
                        if (!item.isEmpty()) {
                            isContainer = true;
                        }
                    }
                }
            }
        }
        // The base set runs last, after fluid and isContainer already describe the new stack.
        super.set(stack);

    }

    @Override
    public boolean mayPickup(Player player) {
        return true; // always allow picking the ghost item from filter
    }

}
