/*
 * Snapshot of a Refined Storage pattern item reduced to item inputs, one primary output and
 * crafting leftovers, with a type the constructor may downgrade. The constructor reads the
 * pattern's type and fills the lists through the handler for that type. It then demotes a
 * processing pattern to crafting unless it is one input that smelts into the output, and finally
 * sets the label and validity. attemptCraft simulates one craft against a resource count map: it
 * checks every input first, and only then deducts inputs and adds the output and leftovers.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniFurnaceSlot;
import com.refinedmods.refinedstorage.api.autocrafting.Ingredient;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Pattern 的簡化快照。
 * <p>
 * 支援三種模式：
 * 1. Crafting Pattern: 包含多個輸入，單一輸出
 * 2. Stonecutter Pattern: 輸入與單一輸出
 * 3. Processing Pattern: 單一輸入，單一輸出（熔煉）
 */
public class SimplifiedPattern {

    private final List<ItemStack> inputs = new ArrayList<>();
    private final List<ItemStack> leftovers = new ArrayList<>();
    private ItemStack output = ItemStack.EMPTY;
    private boolean valid = false;
    private String label = "";
    /**
     * Position supplied by the caller; in this class it is only stored.
     */
    public int index=0;
    private PatternType type;
    /**
     * A stack that is not a pattern item, or whose pattern cannot be resolved, returns early as an
     * invalid CRAFTING snapshot with empty lists and an empty label.
     */
    public SimplifiedPattern(ItemStack patternStack, Level level, int idx) {
        this.index = idx;
        if (!(patternStack.getItem() instanceof PatternItem patternItem)) {
            this.type = PatternType.CRAFTING;
            return;
        }

        Optional<Pattern> patternOpt = patternItem.getPattern(patternStack, level);
        if (patternOpt.isEmpty()) {
            this.type = PatternType.CRAFTING;
            return;
        }

        Pattern pattern = patternOpt.get();

        // 讀取 type （PatternState component）
        PatternState patternState = patternStack.get(DataComponents.INSTANCE.getPatternState());
        // A missing state or type also falls back to CRAFTING.
        this.type = (patternState != null && patternState.type() != null)
                ? patternState.type()
                : PatternType.CRAFTING;

        // switch 分流
        switch (this.type) {
            case CRAFTING -> handleCraftingPattern(pattern, level);
            case STONECUTTER -> handleStonecutterPattern(pattern);
            case PROCESSING -> handleProcessingPattern(pattern, level);
            default -> handleCraftingPattern(pattern, level);
        }
        // The processing handler adds an input only when its smelting check passes, so a rejected
        // processing pattern arrives here with no inputs. It is demoted to CRAFTING, and the
        // validity line below marks it invalid.
        if (this.type == PatternType.PROCESSING) {
            // 單一 input
            if (inputs.size() == 1 && !output.isEmpty()) {
                ItemStack in = inputs.get(0);
                ItemStack out = output;
                ItemStack smeltResult = OmniFurnaceSlot.getSmeltingResult(level, in).output();

                // 比較是否能透過 smelting 得到相同的輸出
                if (smeltResult.isEmpty() || !ItemStack.isSameItemSameComponents(smeltResult, out)) {
                    this.type = PatternType.CRAFTING;
                }
            } else {
                // 輸入不是唯一，或輸出無效，直接當成 CRAFTING
                this.type = PatternType.CRAFTING;
            }
        }
        this.label = output.isEmpty() ? "invalid" : output.getHoverName().getString();
        // Valid needs at least one input and a non-empty output.
        this.valid = !inputs.isEmpty() && !output.isEmpty();
    }


    /** Crafting Pattern 模式 - 多個輸入 */
    private void handleCraftingPattern(Pattern pattern, Level level) {
        // Only the first alternative of each ingredient is used and non-item resources are
        // skipped; the long amount is cast to int for the stack count.
        pattern.layout().ingredients().forEach(ing -> {
            if (ing.inputs().isEmpty()) return;
            ResourceKey inputKey = ing.inputs().get(0);
            if (inputKey instanceof ItemResource itemRes) {
                ItemStack inputStack = itemRes.toItemStack();
                inputStack.setCount((int) ing.amount());
                inputs.add(inputStack);
            }
        });

        // Only the first item output is kept as the primary output; any further outputs are
        // ignored.
        for (ResourceAmount outAmt : pattern.layout().outputs()) {
            if (outAmt.resource() instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) outAmt.amount());
                output = stack;
                break;
            }
        }

        // Leftovers come from the vanilla crafting recipe matched by the inputs laid into a 3x3
        // grid, e.g. a container item handed back by the recipe; with no matching recipe the list
        // stays empty.
        if (!inputs.isEmpty() && !output.isEmpty()) {
            CraftingInput craftInput = buildCraftingInput(level);
            Optional<RecipeHolder<CraftingRecipe>> recipeOpt =
                    level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftInput, level);

            recipeOpt.ifPresent(recipe -> {
                NonNullList<ItemStack> remaining = recipe.value().getRemainingItems(craftInput);
                for (ItemStack stack : remaining) {
                    if (!stack.isEmpty()) {
                        leftovers.add(stack.copy());
                    }
                }
            });
        }
    }

    /** Stonecutter Pattern 模式 - 輸出直接給成品 */
    private void handleStonecutterPattern(Pattern pattern) {
        // 先掃 ingredient
        pattern.layout().ingredients().forEach(ing -> {
            // Same extraction rules as the crafting handler, but no recipe lookup follows, so
            // stonecutter snapshots never have leftovers.
            if (ing.inputs().isEmpty()) return;
            ResourceKey inputKey = ing.inputs().get(0);
            if (inputKey instanceof ItemResource itemRes) {
                ItemStack inputStack = itemRes.toItemStack();
                inputStack.setCount((int) ing.amount());
                inputs.add(inputStack);
            }
        });

        // 再找 output
        for (ResourceAmount outAmt : pattern.layout().outputs()) {
            if (outAmt.resource() instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) outAmt.amount());
                output = stack;
                break;
            }
        }
    }

    /** Processing Pattern 模式 - 單一輸入，單一輸出 */
    private void handleProcessingPattern(Pattern pattern, Level level) {
        // 確保有輸入和輸出
        if (pattern.layout().ingredients().isEmpty() || pattern.layout().outputs().isEmpty()) return;

        // Only the first ingredient and first output are read. The pattern is accepted only when
        // smelting that input yields the same item and components as the output; otherwise inputs
        // and output stay empty.
        Ingredient inputLayout = pattern.layout().ingredients().getFirst();
        ResourceAmount outputLayout = pattern.layout().outputs().getFirst();

        if (!inputLayout.inputs().isEmpty() && inputLayout.inputs().getFirst() instanceof ItemResource inRes
                && outputLayout.resource() instanceof ItemResource outRes) {

            // 輸入
            ItemStack inputStack = inRes.toItemStack();
            inputStack.setCount((int) inputLayout.amount());

            // 輸出
            ItemStack outputStack = outRes.toItemStack();
            outputStack.setCount((int) outputLayout.amount());

            // 取得熔煉結果
            ItemStack smeltResult = OmniFurnaceSlot.getSmeltingResult(level, inputStack).output();
            if (!smeltResult.isEmpty() && ItemStack.isSameItemSameComponents(smeltResult, outputStack)) {
                // 如果熔練結果與輸出一致，可以確定為 PROCESSING pattern
                inputs.add(inputStack);
                this.output = outputStack;
                // PROCESSING pattern 沒有剩餘物品
                leftovers.clear();
                this.label = "Smelting: " + outputStack.getHoverName().getString();
                this.valid = true;
            }
            // 如果驗證失敗，不加入輸入與輸出
        }
    }

    private void requestDigitalFurnaceJob(ItemStack input, ItemStack output, Level level) {
    }

    /**
     * Mutates storage in place on success. An invalid pattern returns an empty list without
     * touching storage, the same result as a successful craft, so callers need isValid to tell the
     * two apart.
     */
    public List<ItemStack> attemptCraft(Map<ResourceKey, Long> storage) {
        List<ItemStack> missing = new ArrayList<>();
        if (!valid) return missing;

        // 第一輪：檢查原料是否足夠
        Map<ResourceKey, Long> claimed = new HashMap<>();
        for (ItemStack input : inputs) {
            ResourceKey key = ItemResource.ofItemStack(input);
            long required = input.getCount();
            long available = Math.max(0L, storage.getOrDefault(key, 0L) - claimed.getOrDefault(key, 0L));
            claimed.merge(key, required, Long::sum);

            if (available < required) {
                ItemStack need = input.copy();
                need.setCount((int) (required - available));
                missing.add(need);
            }
        }

        // 缺料就直接回報
        if (!missing.isEmpty()) return missing;

        // 第二輪：實際扣原料
        for (ItemStack input : inputs) {
            // Reached only when every input was covered in the first pass, so the clamp at zero is
            // a guard rather than an expected case.
            ResourceKey key = ItemResource.ofItemStack(input);
            long required = input.getCount();
            long available = storage.getOrDefault(key, 0L);
            storage.put(key, Math.max(0L, available - required));
        }

        // 加上產出
        ResourceKey outKey = ItemResource.ofItemStack(output);
        long outCount = output.getCount();
        storage.merge(outKey, outCount, Long::sum);

        // 處理剩餘物品
        for (ItemStack left : leftovers) {
            ResourceKey key = ItemResource.ofItemStack(left);
            storage.merge(key, (long) left.getCount(), Long::sum);
        }

        return Collections.emptyList(); // 沒缺料
    }

    /** 構建 CraftingInput 物件以供配方查詢使用 */
    private CraftingInput buildCraftingInput(Level level) {
        // The throwaway menu with id -1 only satisfies the crafting container's constructor. At
        // most nine inputs are copied into slots 0 to 8 in list order, so the recipe lookup cannot
        // change the stored stacks.
        TransientCraftingContainer container = new TransientCraftingContainer(
                new AbstractContainerMenu(null, -1) {
                    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
                    @Override public boolean stillValid(Player player) { return true; }
                }, 3, 3
        );
        for (int i = 0; i < Math.min(inputs.size(), 9); i++) {
            container.setItem(i, inputs.get(i).copy());
        }
        return container.asCraftInput();
    }

    /**
     * These getters return the internal lists and stack themselves, so changes made by callers
     * affect this snapshot.
     */
    public List<ItemStack> getInputs() { return inputs; }
    public ItemStack getPrimaryOutput() { return output; }
    public List<ItemStack> getLeftovers() { return leftovers; }
    public boolean isValid() { return valid; }

    // getter
    public PatternType getType() { return type; }

    @Override
    public String toString() {
        return "SimplifiedPattern{" +
                "inputs=" + inputs +
                ", output=" + output +
                ", leftovers=" + leftovers +
                ", label='" + label + '\'' +
                ", type=" + type +
                '}';
    }
}
