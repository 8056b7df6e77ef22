// Stand-in for JEI's RecipeIngredientRole; only the role the mod asks for.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT
}
