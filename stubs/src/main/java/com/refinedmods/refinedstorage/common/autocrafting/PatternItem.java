// Stand-in for Refined Storage 2's PatternItem; a small working replacement (reads the pattern stored on a pattern stack).
package com.refinedmods.refinedstorage.common.autocrafting;

import com.refinedmods.refinedstorage.api.autocrafting.Ingredient;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.autocrafting.PatternLayout;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class PatternItem extends Item {
    public PatternItem() {
        super(new Item.Properties());
    }

    public Optional<Pattern> getPattern(final ItemStack stack, final Level level) {
        final CraftingPatternState craftingState = stack.get(DataComponents.INSTANCE.getCraftingPatternState());
        if (craftingState != null) {
            // fuzzyMode is ignored here, so each ingredient is only the exact item in the matrix;
            // in Refined Storage, fuzzy mode lets ingredients take the recipe's other matching
            // items.
            return getCraftingPattern(craftingState.input().input(), level);
        }
        final ProcessingPatternState processingState = stack.get(DataComponents.INSTANCE.getProcessingPatternState());
        if (processingState != null) {
            return getProcessingPattern(processingState);
        }
        return Optional.empty();
    }

    private static Optional<Pattern> getCraftingPattern(final CraftingInput input, final Level level) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).map(holder -> {
            final ItemStack output = holder.value().assemble(input, level.registryAccess());
            final List<Ingredient> ingredients = new ArrayList<>();
            for (int i = 0; i < input.size(); ++i) {
                final ItemStack item = input.getItem(i);
                if (!item.isEmpty()) {
                    ingredients.add(new Ingredient(1, List.of(ItemResource.ofItemStack(item))));
                }
            }
            final List<ResourceAmount> outputs = output.isEmpty()
                ? List.of()
                : List.of(new ResourceAmount(ItemResource.ofItemStack(output), output.getCount()));
            return new Pattern(new PatternLayout(ingredients, outputs));
        });
    }

    private static Optional<Pattern> getProcessingPattern(final ProcessingPatternState state) {
        final List<Ingredient> ingredients = new ArrayList<>();
        for (final Optional<ProcessingPatternState.ProcessingIngredient> ingredient : state.ingredients()) {
            // Each ingredient offers only its own resource, unlike Refined Storage, where a
            // processing ingredient can also allow alternatives by tag.
            ingredient.ifPresent(i -> ingredients.add(
                new Ingredient(i.input().amount(), List.<ResourceKey>of(i.input().resource()))));
        }
        final List<ResourceAmount> outputs = new ArrayList<>();
        state.outputs().forEach(output -> output.ifPresent(outputs::add));
        if (ingredients.isEmpty() || outputs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Pattern(new PatternLayout(ingredients, outputs)));
    }
}
