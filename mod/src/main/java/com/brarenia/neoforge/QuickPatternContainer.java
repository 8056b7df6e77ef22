/*
 * A one-slot container whose getItem ignores the index and stored contents, always returning a
 * fresh pattern stack.
 */
package com.brarenia.neoforge;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class QuickPatternContainer extends SimpleContainer {

    public QuickPatternContainer(){
        super(1);
    }

    @Override
    public ItemStack getItem(int index) {
        return new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern());
    }

}
