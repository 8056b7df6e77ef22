package com.brarenia.RefinedGolem;

import com.refinedmods.refinedstorage.common.Platform;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * An EditBox that accepts only integers and only renders when a Golem chip
 * is loaded into its paired chip slot.
 */
public class GolemNumberTextBox extends BaseNumberTextBox {

    /** The screen that owns this widget — used to read the chip slot each frame. */
    private final GolemScreen screen;
    /**
     * An index into the menu's chipSlotList, not a menu slot index.
     */
    private final int slotIndex;

    public GolemNumberTextBox(GolemScreen screen, Font font, int x, int  y, int w, int h, int slotIndex) {
        super(font, x, y, w, h, Component.empty());
        this.screen = screen;
        this.slotIndex = slotIndex;
    }

    protected boolean shouldRender(){
        // Read on every frame, so the box appears and disappears as chips are moved in and out.
        Slot slot = screen.getMenu().chipSlotList.get(slotIndex);

        return slot.getItem().getItem() instanceof GolemChipItem;
    }

    protected void onCommit(){
        ItemStack itemStack = screen.getMenu().chipSlotList.get(slotIndex).getItem();
        if(itemStack.getItem() instanceof GolemChipItem){
            int number = this.getNumber();
            // Only positive values are sent, so blank, "-", zero and negatives never reach the
            // server.
            if(number > 0){
                Platform.INSTANCE.sendPacketToServer(new TwoIntPacket(slotIndex, number));
                screen.getMenu().broadcastChanges();
            }
        }
    }
}
