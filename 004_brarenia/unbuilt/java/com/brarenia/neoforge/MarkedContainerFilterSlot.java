/*
 * Restricts a Refined Storage filter slot to non-empty items that expose a NeoForge item-handler
 * capability, and only while the slot is active. On the client thread, whether the slot is active
 * depends on the attached BrareNiaScreen. On any other thread the slot is always active. Before a
 * stack reaches the parent slot, several data components are stripped from it, so the filter keeps
 * the item type without its contents, enchantments, name or wear.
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
     * This is assigned from outside after construction. While it is null, isActive reports false
     * on the client thread, so the slot refuses both placing and setting there.
     */
    public BrareNiaScreen screen;

    public MarkedContainerFilterSlot(final Container container, final int slot, final int x, final int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Empty stacks are refused before the capability lookup runs.
        if (!stack.isEmpty() && isActive()) {
            // 使用 NeoForge Capabilities API 检查物品栏能力

            return stack.getCapability(Capabilities.ItemHandler.ITEM) != null;
        }
        return false;
    }

    public boolean isActive() {
        // This checks the physical and logical side, so only the client thread follows the attached
        // screen, and there a missing screen means inactive.
        if (FMLEnvironment.dist.isClient() && EffectiveSide.get().isClient()) {
            if (screen == null)
                return false;
            // The screen's menu must be an AbstractBrareNiaContainerMenu, or the cast throws.
            return screen.isTransferPanel() && ((AbstractBrareNiaContainerMenu) screen.getMenu()).tabPage == 1;
        } else {
            return true;
        }
    }

    @Override
    public void set(ItemStack stack) {
        // An inactive slot ignores the call entirely and keeps its previous content instead of
        // being cleared.
        if (!isActive())
            return;
        if (!stack.isEmpty()) {
            // Components are removed from the passed stack itself, so the caller's stack loses
            // them too. Each has check only skips components that are absent.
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
