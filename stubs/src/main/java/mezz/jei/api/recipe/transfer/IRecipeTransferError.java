// Stand-in for JEI's IRecipeTransferError: why a transfer cannot be done as asked.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    enum Type {
        COSMETIC
    }
}
