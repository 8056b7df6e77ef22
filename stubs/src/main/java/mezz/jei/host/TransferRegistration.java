// Stand-in for the JEI host's recipe transfer registration: records the handlers a plugin registers.
package mezz.jei.host;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class TransferRegistration implements IRecipeTransferRegistration {
    private final List<IRecipeTransferHandler<?, ?>> handlers = new ArrayList<>();
    private final List<RecipeType<?>> handlerRecipeTypes = new ArrayList<>();
    private final List<IUniversalRecipeTransferHandler<?>> universalHandlers = new ArrayList<>();

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                                                                              RecipeType<R> recipeType) {
        handlers.add(handler);
        handlerRecipeTypes.add(recipeType);
    }

    @Override
    public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(
            IUniversalRecipeTransferHandler<C> handler) {
        universalHandlers.add(handler);
    }

    /** The handlers registered for a recipe type, in registration order. */
    public List<IRecipeTransferHandler<?, ?>> getHandlers(RecipeType<?> recipeType) {
        List<IRecipeTransferHandler<?, ?>> result = new ArrayList<>();
        for (int i = 0; i < handlers.size(); i++) {
            if (handlerRecipeTypes.get(i) == recipeType) {
                result.add(handlers.get(i));
            }
        }
        return result;
    }

    public List<IUniversalRecipeTransferHandler<?>> getUniversalHandlers() {
        return universalHandlers;
    }
}
