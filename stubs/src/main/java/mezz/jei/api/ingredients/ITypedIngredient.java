// Stand-in for JEI's ITypedIngredient: one ingredient value shown in a recipe slot.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    T getIngredient();
}
