// Stand-in for JEI's IUniversalRecipeTransferHandler: moves a shown recipe of any type into a menu.
package mezz.jei.api.recipe.transfer;

import java.util.Optional;

import javax.annotation.Nullable;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IUniversalRecipeTransferHandler<C extends AbstractContainerMenu> {
    Class<? extends C> getContainerClass();

    Optional<MenuType<C>> getMenuType();

    /** Null means the transfer can be (or was) done. */
    @Nullable
    IRecipeTransferError transferRecipe(C container, Object recipe, IRecipeSlotsView recipeSlots, Player player,
                                        boolean maxTransfer, boolean doTransfer);
}
