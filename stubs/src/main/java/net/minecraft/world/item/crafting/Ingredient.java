// Stand-in for Minecraft's Ingredient (the host); the stacks whose items a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    /** An ingredient is written as the list of its item ids. */
    public static final Codec<Ingredient> CODEC = BuiltInRegistries.ITEM.byNameCodec().listOf().xmap(
            items -> of(items.toArray(new ItemLike[0])),
            ingredient -> Arrays.stream(ingredient.items).map(ItemStack::getItem).toList());

    /**
     * Only concrete stacks are held, so no tag can be named, as it can in Minecraft; the codec
     * likewise reads bare item ids, not Minecraft's objects with an item or tag key.
     */
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemStack... stacks) {
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                kept.add(stack.copy());
            }
        }
        return kept.isEmpty() ? EMPTY : new Ingredient(kept.toArray(new ItemStack[0]));
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        for (ItemStack option : items) {
            if (option.getItem() == stack.getItem()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ingredient other) || other.items.length != items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].getItem() != other.items[i].getItem()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (ItemStack stack : items) {
            h = 31 * h + stack.getItem().hashCode();
        }
        return h;
    }
}
