// Stand-in for Minecraft's RecipeInput (the host); what a recipe reads from its input.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int index);

    int size();
}
