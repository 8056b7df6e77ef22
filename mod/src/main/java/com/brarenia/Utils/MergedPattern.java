/*
 * Reads a Refined Storage pattern item into a flat form. Crafting and stonecutter patterns give
 * item inputs, the first item output and, for crafting, recipe leftovers. Processing patterns give
 * raw resource-amount lists. The constructor resolves the pattern, picks a type from the stored
 * pattern state and sends it to one handler, which fills the shared fields, and then derives
 * validity and label from what was filled. A processing pattern with a processing point keeps its
 * resource lists. Without one it survives only as a single-input smelt; otherwise it becomes
 * CRAFTING with empty inputs and output, and so is invalid.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniFurnaceSlot;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergedPattern {
    private static final Logger LOGGER = LoggerFactory.getLogger(MergedPattern.class);
    /**
     * Filled by the crafting and stonecutter handlers. The getters return these lists themselves,
     * so callers see the live contents.
     */
    private final List<ItemStack> inputs = new ArrayList<>();
    private final List<ItemStack> leftovers = new ArrayList<>();
    private ItemStack output = ItemStack.EMPTY;
    private boolean valid = false;
    private String label = "";
    public ExporterTransferStrategy cachedStrategy;
    public PatternType type;
    /**
     * Decides how a PROCESSING pattern is read: non-null keeps the resource lists, while null
     * tests the pattern as a smelt.
     */
    public @Nullable OmniBlockTarget processingPoint;
    public List<ResourceAmount> processingInputs = new ArrayList<>();
    public List<ResourceAmount> processingOutputs = new ArrayList<>();

    public MergedPattern(ItemStack patternStack, Level level, @Nullable OmniBlockTarget processingPoint) {
        this.processingPoint =  processingPoint;
        // A stack that is not a pattern item, or one whose pattern cannot be resolved, leaves
        // every list empty, so it stays invalid as CRAFTING.
        if (!(patternStack.getItem() instanceof PatternItem patternItem)) {
            type = PatternType.CRAFTING;
            return;
        }

        Optional<Pattern> opt = patternItem.getPattern(patternStack, level);

        if (opt.isEmpty()) {
            type = PatternType.CRAFTING;
            return;
        }

        Pattern pattern = opt.get();

        PatternState state = patternStack.get(DataComponents.INSTANCE.getPatternState());
        // A missing state or a missing type falls back to CRAFTING.
        type = (state != null && state.type() != null) ? state.type() : PatternType.CRAFTING;

        switch (type) {
            case CRAFTING -> handleCraftingPattern(pattern, level);
            case STONECUTTER -> handleStonecutterPattern(pattern);
            case PROCESSING -> handleProcessingPattern(patternStack, pattern, level);
            default -> handleCraftingPattern(pattern, level);
        }

        // The processing lists take precedence: when both are non-empty the pattern is valid
        // whatever inputs and output hold, and its label is "Processing".
        if (!processingInputs.isEmpty() && !processingOutputs.isEmpty()) {
            valid = true;
            label = "Processing";
        } else {
            // Otherwise validity needs at least one item input and a non-empty output. E.g. a
            // smelt kept as PROCESSING is labelled with its output's hover name.
            label = output.isEmpty() ? "invalid" : output.getHoverName().getString();
            valid = !inputs.isEmpty() && !output.isEmpty();
        }
    }

    private void handleCraftingPattern(Pattern pattern, Level level) {
        // ── Inputs ────────────────────────────────────────────────────────────────
        pattern.layout().ingredients().forEach(ing -> {
            // Ingredients with no alternatives are skipped. Otherwise only the first alternative
            // is used, and non-item keys are dropped.
            if (ing.inputs().isEmpty()) return;

            ResourceKey inputKey = ing.inputs().get(0);

            if (inputKey instanceof ItemResource res1) {
                ItemStack stack = res1.toItemStack();
                // The stack count is the ingredient amount, e.g. an ingredient of 2 planks becomes
                // one stack of 2.
                stack.setCount((int) ing.amount());
                inputs.add(stack);
            }
        });

        // ── Output (first item found) ─────────────────────────────────────────────
        for (ResourceAmount outAmt : pattern.layout().outputs()) {
            // Only the first item output is kept, and any non-item outputs before it are passed
            // over.
            if (outAmt.resource() instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) outAmt.amount());
                output = stack;
                break;
            }
        }

        // ── Leftovers via crafting recipe ─────────────────────────────────────────
        if (!inputs.isEmpty() && !output.isEmpty()) {
            // The recipe lookup needs both inputs and an output. Leftovers stay empty when no
            // crafting recipe matches.
            CraftingInput craftingInput = buildCraftingInput(level);

            Optional<RecipeHolder<CraftingRecipe>> optRecipe =
                    level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftingInput, level);

            optRecipe.ifPresent(recipe -> {
                NonNullList<ItemStack> remain = recipe.value().getRemainingItems(craftingInput);
                for (ItemStack stack : remain) {
                    // Empty entries are dropped, so leftovers holds only real remainders, each
                    // copied.
                    if (!stack.isEmpty()) leftovers.add(stack.copy());
                }
            });
        }
    }

    /**
     * Reads inputs and output the same way as the crafting handler but does no recipe lookup, so
     * leftovers stay empty.
     */
    private void handleStonecutterPattern(Pattern pattern) {
        pattern.layout().ingredients().forEach(ing -> {
            if (ing.inputs().isEmpty()) return;

            ResourceKey inputKey = ing.inputs().get(0);

            if (inputKey instanceof ItemResource res1) {
                ItemStack stack = res1.toItemStack();
                stack.setCount((int) ing.amount());
                inputs.add(stack);
            }
        });

        for (ResourceAmount outAmt : pattern.layout().outputs()) {
            if (outAmt.resource() instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) outAmt.amount());
                output = stack;
                break;
            }
        }
    }

    private void handleProcessingPattern(ItemStack patternStack, Pattern pattern, Level level) {

        if (type == PatternType.PROCESSING) {
            // Resource lists are read only when the stack has processing state and a processing
            // point is set.
            if (patternStack.getItem() instanceof PatternItem && patternStack.has(DataComponents.INSTANCE.getProcessingPatternState()) && processingPoint != null) {
                // This local inputs shadows the field: these are the pattern state's ingredient
                // slots, not this.inputs.
                List<Optional<ProcessingPatternState.ProcessingIngredient>> inputs = patternStack.get(DataComponents.INSTANCE.getProcessingPatternState()).ingredients();
                List<Optional<ResourceAmount>> outputs = patternStack.get(DataComponents.INSTANCE.getProcessingPatternState()).outputs();

                // processingInputs is replaced while processingOutputs is appended to; both start
                // empty from their initializers.
                processingInputs = new ArrayList<>();

                for (Optional<ProcessingPatternState.ProcessingIngredient> o : inputs) {
                    // Empty slots are skipped, and each present ingredient adds only its input()
                    // amount.
                    o.ifPresent(proc -> {
                        processingInputs.add(proc.input());
                    });
                }
                for (Optional<ResourceAmount> o : outputs) {
                    o.ifPresent(proc -> {
                        processingOutputs.add(proc);
                    });
                }
            }
            // Without a processing point the pattern is accepted only as a smelt: exactly one item
            // input whose OmniFurnaceSlot smelting result has the same item and components as the
            // output.
            if (processingPoint == null) {
                handleStonecutterPattern(pattern);
                if (inputs.size() == 1 && !output.isEmpty()) {
                    ItemStack in = this.inputs.getFirst();
                    ItemStack validSmelt = OmniFurnaceSlot.getSmeltingResult(level, in).output();
                    // An empty smelting result or a different item demotes the pattern to
                    // CRAFTING. So does a pattern with zero or several inputs, through the else
                    // branch.
                    if (validSmelt.isEmpty() || !ItemStack.isSameItemSameComponents(validSmelt, this.output)) {
                        type = PatternType.CRAFTING;
                    }
                } else {
                    type = PatternType.CRAFTING;
                }
                if (type != PatternType.PROCESSING) {
                    // Not a smelt: it stays invalid, so storage never crafts it without a recipe.
                    inputs.clear();
                    output = ItemStack.EMPTY;
                }
            }
        }
    }

    /**
     * Places up to nine inputs into the 3x3 grid by list order, not by the pattern's layout
     * positions. Inputs beyond nine are ignored. The anonymous menu exists only to satisfy the
     * container constructor.
     */
    private CraftingInput buildCraftingInput(Level level) {
        TransientCraftingContainer dummy = new TransientCraftingContainer(
                new AbstractContainerMenu(null, -1) {
                    @Override
                    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player p, int i) {
                        return ItemStack.EMPTY;
                    }
                    @Override
                    public boolean stillValid(net.minecraft.world.entity.player.Player p) {
                        return true;
                    }
                }, 3, 3);

        for (int i = 0; i < Math.min(inputs.size(), 9); i++) {
            dummy.setItem(i, inputs.get(i).copy());
        }

        return dummy.asCraftInput();
    }

    /**
     * Each getter hands out the field itself, not a copy.
     */
    public List<ItemStack> getInputs()   { return inputs;   }

    public ItemStack getPrimaryOutput()    { return output;   }

    public List<ItemStack> getLeftovers() { return leftovers; }

    public boolean isValid()              { return valid;    }

    public PatternType getType(){
        return type;
    }

    @Override
    public String toString() {
        // Prints the processing lists under the inputs and output keys, and leaves out the item
        // inputs and output.
        return "SimplifiedPattern{inputs=" + processingInputs + ", output=" + processingOutputs +
                ", leftovers=" + leftovers + ", label='" + label + "', type=" + type + "}";
    }
}
