// Stand-in for Minecraft's Recipe (the host); only what the mod and the recipe manager call.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (!stack.isEmpty()) {
                remaining.set(i, stack.getCraftingRemainingItem());
            }
        }
        return remaining;
    }
}
