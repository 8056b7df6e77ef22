// Stand-in for Minecraft's RecipeType (the host); only the vanilla types the mod names.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    RecipeType<Recipe<SingleRecipeInput>> CAMPFIRE_COOKING = simple("campfire_cooking");

    private static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
