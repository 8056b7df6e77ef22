// Stand-in for Minecraft's ShapedRecipePattern (the host); the grid of ingredients of a shaped recipe,
// made from a key of symbols and pattern rows.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private static final Codec<Map<Character, Ingredient>> KEY_CODEC = Codec.of(
            key -> {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<Character, Ingredient> e : key.entrySet()) {
                    DataResult<Object> r = Ingredient.CODEC.write(e.getValue());
                    if (r.isError()) {
                        return r;
                    }
                    out.put(String.valueOf(e.getKey()), r.getOrThrow());
                }
                return DataResult.success(out);
            },
            tree -> {
                if (!(tree instanceof Map<?, ?> map)) {
                    return DataResult.error(() -> "Not a key map: " + tree);
                }
                Map<Character, Ingredient> key = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    String symbol = String.valueOf(e.getKey());
                    if (symbol.length() != 1 || " ".equals(symbol)) {
                        return DataResult.error(() -> "Invalid key symbol: '" + symbol + "'");
                    }
                    DataResult<Ingredient> r = Ingredient.CODEC.read(e.getValue());
                    if (r.isError()) {
                        return DataResult.error(() -> r.errorMessage().orElse(""));
                    }
                    key.put(symbol.charAt(0), r.getOrThrow());
                }
                return DataResult.success(key);
            });

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            KEY_CODEC.fieldOf("key").forGetter(p -> p.key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(p -> p.rows)
    ).apply(instance, ShapedRecipePattern::of));

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Map<Character, Ingredient> key;
    private final List<String> rows;

    private ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Map<Character, Ingredient> key, List<String> rows) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.key = key;
        this.rows = rows;
    }

    /**
     * Unlike the game's own, this keeps the rows as given, so blank outer rows and columns are not
     * trimmed away, and key symbols the rows never use raise no error.
     */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> rows) {
        int height = rows.size();
        int width = height == 0 ? 0 : rows.get(0).length();
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = rows.get(y);
            if (row.length() != width) {
                throw new IllegalArgumentException("Pattern rows must be the same width");
            }
            for (int x = 0; x < width; x++) {
                char symbol = row.charAt(x);
                Ingredient ingredient = symbol == ' ' ? Ingredient.EMPTY : key.get(symbol);
                if (ingredient == null) {
                    throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                }
                ingredients.set(x + y * width, ingredient);
            }
        }
        return new ShapedRecipePattern(width, height, ingredients, Map.copyOf(key), List.copyOf(rows));
    }

    public boolean matches(CraftingInput input) {
        // The game's check wants exactly as many items in the grid as the pattern has non-empty
        // slots; this one only turns down an empty grid.
        if (input.ingredientCount() == 0 || input.width() != width || input.height() != height) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = mirrored
                        ? ingredients.get(width - x - 1 + y * width)
                        : ingredients.get(x + y * width);
                ItemStack stack = input.getItem(x, y);
                if (!ingredient.test(stack)) {
                    return false;
                }
            }
        }
        return true;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }
}
