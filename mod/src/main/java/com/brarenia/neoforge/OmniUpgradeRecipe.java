package com.brarenia.neoforge;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * Shaped recipe (omni_grid_assemble) whose result, when it is an Omni Grid, keeps the Omni Grid
 * placed among the ingredients: its storage reference, custom name and block entity data, the
 * same components ModInitializer.onCrafted copies once the item is taken.
 */
public class OmniUpgradeRecipe extends ShapedRecipe {
    private final ItemStack resultCopy;

    public OmniUpgradeRecipe(ShapedRecipe original, HolderLookup.Provider registries) {
        super(original.getGroup(), original.category(),
                original.pattern, original.getResultItem(registries), false);
        // A private template, so each assemble hands out a fresh copy.
        this.resultCopy = original.getResultItem(registries).copy();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack result = resultCopy.copy();
        if (!(result.getItem() instanceof BrareNiaBlockItem)) {
            return result;
        }
        // With more than one Omni Grid among the ingredients the last one wins, as in onCrafted.
        for (int i = 0; i < input.size(); i++) {
            ItemStack item = input.getItem(i);
            if (item.getItem() instanceof BrareNiaBlockItem) {
                UUID ref = item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                if (ref != null) {
                    result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), ref);
                }
                Component name = item.get(DataComponents.CUSTOM_NAME);
                if (name != null) {
                    result.set(DataComponents.CUSTOM_NAME, name);
                }
                CustomData blockEntityData = item.get(DataComponents.BLOCK_ENTITY_DATA);
                if (blockEntityData != null) {
                    result.set(DataComponents.BLOCK_ENTITY_DATA, blockEntityData);
                }
            }
        }
        return result;
    }
}
