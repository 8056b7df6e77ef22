/*
 * Filter slot that accepts only non-empty stacks exposing an item-handler capability. On the
 * client, it is usable only while the attached screen shows the transfer panel on tab page 1.
 * Before a stack is stored, several data components are removed from it, so the filter holds the
 * item without its contents, enchantments, potion, modifiers, damage, name, lore or stack-size
 * override.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.support.containermenu.FilterSlot;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.capabilities.Capabilities;

public class MarkedContainerFilterSlot extends FilterSlot {

    /**
     * Set from outside after construction. On the client, the slot stays inactive while this is
     * null.
     */
    public BrareNiaScreen screen;

    public MarkedContainerFilterSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if(! (isActive())) return false;
        // Only stacks that expose an item-handler capability can be placed here.
        return stack.getCapability(Capabilities.ItemHandler.ITEM) != null;
    }

    public boolean isActive() {
        // Returns true on a dedicated server and on the server side of an integrated game, so only
        // the client's behaviour depends on the screen state.
        if(! (FMLEnvironment.dist.isClient()) || EffectiveSide.get().isServer()) return true;
        if(this.screen == null) return false;
        if(screen.isTransferPanel() && (screen.getMenu().tabPage == 1)) return true;
        return false;
    }


    @Override
    public void set(ItemStack stack) {
        // While the slot is inactive, the stack is dropped silently and the slot content is left
        // unchanged.
        if (!(isActive())) return;
        if (!stack.isEmpty()) {
            // Each removal changes the passed stack itself, not a copy, before it goes to the
            // superclass.
            if (stack.has(net.minecraft.core.component.DataComponents.CONTAINER)) {
                stack.remove(net.minecraft.core.component.DataComponents.CONTAINER);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.ENCHANTMENTS)) {
                stack.remove(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.POTION_CONTENTS)) {
                stack.remove(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS)) {
                stack.remove(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.DAMAGE)) {
                stack.remove(net.minecraft.core.component.DataComponents.DAMAGE);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
                stack.remove(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.LORE)) {
                stack.remove(net.minecraft.core.component.DataComponents.LORE);
            }
            if (stack.has(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE)) {
                stack.remove(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE);
            }
        }
        super.set(stack);
    }
}
