// Stand-in for the JEI host's catalyst registration: records the catalysts a plugin registers per recipe type.
package mezz.jei.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import net.minecraft.world.item.ItemStack;

public class CatalystRegistration implements IRecipeCatalystRegistration {
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(catalyst);
        }
    }

    public List<ItemStack> getCatalysts(RecipeType<?> recipeType) {
        return catalysts.getOrDefault(recipeType, List.of());
    }
}
