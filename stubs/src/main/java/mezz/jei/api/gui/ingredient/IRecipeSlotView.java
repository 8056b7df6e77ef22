// Stand-in for JEI's IRecipeSlotView: what one recipe slot shows; only what the mod reads.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ITypedIngredient<?>> getAllIngredients();

    Optional<ITypedIngredient<?>> getDisplayedIngredient();

    Stream<ItemStack> getItemStacks();

    Optional<ItemStack> getDisplayedItemStack();

    boolean isEmpty();
}
