/*
 * Filter slot that inspects each stack placed in it before storing it. For a fluid-handling item
 * it records the fluid in the first tank. For any other item with an item handler, it sets
 * isContainer when at least one inner slot has something extractable. The remaining public fields
 * are per-slot state set by other code. Pickup is allowed unconditionally.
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

public class OmniDataFilterSlot extends FilterSlot{
    private boolean toggleMode = false;
    private long lastSetTime = 0L;
    private static final long COOLDOWN_MS = 300L; // 3/10
    public int menuIndex = 0;
    public String tag = "";
    public FluidStack fluid;
    public boolean isContainer = false;
    public boolean dirty = true;
    public boolean hovered = false;
    public OmniCommandData data;

    public int dataIndex = 0;
    public OmniDataFilterSlot(Container container, int index, int x, int y,int dataIndex) {
        super(container, index, x, y);
        this.dataIndex = dataIndex;
        fluid = FluidStack.EMPTY;
    }

    /**
     * Allows pickup for every player in every state.
     */
    public boolean mayPickup(Player player) {return true;}

    public void setTag(String tag) {this.tag = tag;}

    public int getDataIndex() {return dataIndex;}
    /**
     * Despite the get prefix, this stores the given index into menuIndex.
     */
    public void getMenuIndex(int index) {this.menuIndex = index;}

    @Override
    public void set(final ItemStack stack) {
        // Resets fluid and isContainer first, so an empty stack or a stack without capabilities
        // clears what a previous stack left behind.
        fluid = FluidStack.EMPTY;
        this.isContainer = false;
        if(!stack.isEmpty()) {
            IFluidHandlerItem tank = Capabilities.FluidHandler.ITEM.getCapability(stack, null);
            if (tank != null) {
                // A handler with zero tanks leaves fluid empty; only tank 0 is read.
                if (tank.getTanks() > 0)
                    fluid = tank.getFluidInTank(0);
            } else {
                fluid = FluidStack.EMPTY;
                IItemHandler c = Capabilities.ItemHandler.ITEM.getCapability(stack, null);
                if (c != null) {
                    for (int i = 0; i < c.getSlots(); i++) {
                        // Extraction is simulated, so the item's contents are not changed. The
                        // loop keeps scanning after a hit, but the result stays true.
                        ItemStack item = c.extractItem(i, 1, true);
                        if (!item.isEmpty()) {
                            isContainer = true;
                        }
                    }
                }
            }
        }
        // Stored only after fluid and isContainer are worked out.
        super.set(stack);
    }
}
