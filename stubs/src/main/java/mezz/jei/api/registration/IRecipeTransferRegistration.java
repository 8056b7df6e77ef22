// Stand-in for JEI's IRecipeTransferRegistration: where a plugin adds its recipe transfer handlers.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * JEI's own interface also offers helper getters and handler overloads that take slot ranges, none
 * of which are here.
 */
public interface IRecipeTransferRegistration {
    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                                                                       RecipeType<R> recipeType);

    <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler);
}
