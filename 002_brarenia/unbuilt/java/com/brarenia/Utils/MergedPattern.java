/*
 * Reads a storage pattern item and flattens it into plain item stacks or resource lists that the
 * rest of the mod can inspect. The constructor takes the pattern kind from the stack's
 * pattern-state component and sends it to one handler. That handler fills the input stacks and the
 * output for crafting and stonecutter patterns, or fills the processing resource lists when a
 * processing point is given; the crafting handler also asks the world's recipe manager for
 * leftovers. Once the handler returns, the constructor sets validity and the label from whichever
 * lists were filled. All state is set during construction, and the getters hand out the live
 * lists.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniFurnaceSlot;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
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
import net.minecraft.world.entity.player.Player;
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
     * Item-form ingredients, one stack per ingredient slot that has at least one candidate, using
     * only the first candidate with the ingredient amount as its count.
     */
    private final List<ItemStack> inputs = new ArrayList<>();
    private final List<ItemStack> leftovers = new ArrayList<>();
    /**
     * First item output of the layout; stays EMPTY when the layout has no item output or when a
     * processing pattern is rejected.
     */
    private ItemStack output = ItemStack.EMPTY;
    private boolean valid = false;
    private String label = "";
    /**
     * Set on every constructor path; handleProcessingPattern can demote a processing pattern to
     * CRAFTING.
     */
    public PatternType type;
    /**
     * Where processing inputs are delivered; when null, a processing pattern is kept only if it is
     * a single-item smelt.
     */
    @Nullable
    public OmniBlockTarget processingPoint;
    /**
     * Filled only for processing patterns that have a processing point; if both lists are
     * non-empty the pattern is valid whatever inputs and output hold.
     */
    public List<ResourceAmount> processingInputs = new ArrayList<>();
    public List<ResourceAmount> processingOutputs = new ArrayList<>();


    public MergedPattern(ItemStack patternStack, Level level, @Nullable OmniBlockTarget processingPoint) {
        this.processingPoint = processingPoint;
        if (patternStack.getItem() instanceof PatternItem patternItem) {
            Optional<Pattern> opt = patternItem.getPattern(patternStack, level);
            // A pattern item that yields no pattern for this level stays CRAFTING, invalid, with
            // empty lists.
            if (opt.isEmpty()) {
                this.type = PatternType.CRAFTING;
                return;
            }

            Pattern pattern = opt.get();
            PatternState state = patternStack.get(DataComponents.INSTANCE.getPatternState());

            // A missing state or a state without a type falls back to CRAFTING.
            this.type = (state != null && state.type() != null) ? state.type() : PatternType.CRAFTING;

            switch (type) {
                case CRAFTING -> handleCraftingPattern(pattern, level);
                case STONECUTTER -> handleStonecutterPattern(pattern);
                case PROCESSING -> handleProcessingPattern(patternStack, pattern, level);
                default -> handleCraftingPattern(pattern, level);
            }

            // The processing lists take priority: a processing pattern with two input resources
            // and one output becomes valid and is labelled "Processing" even though inputs stays
            // empty. Otherwise at least one input stack and a non-empty output are needed, and a
            // smelt kept without a processing point also goes down this branch.
            if (!this.processingInputs.isEmpty() && !this.processingOutputs.isEmpty()){
                valid = true;
                label = "Processing";
            }else {
                label = output.isEmpty() ? "invalid" : output.getHoverName().getString();
                valid = !inputs.isEmpty() && !output.isEmpty();
            }
        } else {
            // Stacks that are not pattern items end up as CRAFTING and invalid.
            this.type = PatternType.CRAFTING;
        }
    }

    /**
     * Ingredients whose first candidate is not an item are skipped, so a layout that mixes items
     * with other resource kinds gives only a partial input list.
     */
    private void handleCraftingPattern(Pattern pattern, Level level) {
        pattern.layout().ingredients().forEach(ing -> {
            if (ing.inputs().isEmpty()) return;
            ResourceKey inputKey = ing.inputs().get(0);
            if (inputKey instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) ing.amount());
                this.inputs.add(stack);
            }
        });

        // Only the first item output is kept, and the break stops the loop there.
        for (ResourceAmount outAmt : pattern.layout().outputs()) {
            if (outAmt.resource() instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) outAmt.amount());
                this.output = stack;
                break;
            }
        }

        // The recipe lookup is skipped when either side is missing, so such a pattern has no
        // leftovers.
        if (this.inputs.isEmpty() || this.output.isEmpty()) return;

        // Inputs fill grid slots in list order, so whether a recipe matches depends on the order
        // in which the layout lists its ingredients.
        CraftingInput craftingInput = buildCraftingInput(level);

        // Record the items the recipe leaves behind (e.g. empty containers)
        Optional<RecipeHolder<CraftingRecipe>> optRecipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, level);
        optRecipe.ifPresent(recipe -> {
            // getRemainingItems gives one entry per grid slot; empty entries are dropped and the
            // rest are copied into leftovers.
            NonNullList<ItemStack> remain = recipe.value().getRemainingItems(craftingInput);
            for (ItemStack stack : remain) {
                if (!stack.isEmpty()) this.leftovers.add(stack.copy());
            }
        });
    }

    /**
     * Same extraction as the crafting handler but with no recipe lookup, so leftovers stay empty;
     * the processing handler also reuses it to read a smelt's single input and output.
     */
    private void handleStonecutterPattern(Pattern pattern) {
        pattern.layout().ingredients().forEach(ing -> {
            if (ing.inputs().isEmpty()) return;
            ResourceKey inputKey = ing.inputs().get(0);
            if (inputKey instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) ing.amount());
                this.inputs.add(stack);
            }
        });

        for (ResourceAmount outAmt : pattern.layout().outputs()) {
            if (outAmt.resource() instanceof ItemResource res) {
                ItemStack stack = res.toItemStack();
                stack.setCount((int) outAmt.amount());
                this.output = stack;
                break;
            }
        }
    }

    private void handleProcessingPattern(ItemStack patternStack, Pattern pattern, Level level) {
        if (type == PatternType.PROCESSING) {
            if (patternStack.getItem() instanceof PatternItem) {
                // The processing lists are read only when the stack carries the processing-pattern
                // state and a processing point exists; each present ingredient adds its input
                // resource and each present output adds its amount, and empty slots are skipped.
                if (patternStack.has(DataComponents.INSTANCE.getProcessingPatternState()) && processingPoint != null) {
                    List<Optional<ProcessingPatternState.ProcessingIngredient>> inputs = patternStack.get(DataComponents.INSTANCE.getProcessingPatternState()).ingredients();
                    List<Optional<ResourceAmount>> outputs = patternStack.get(DataComponents.INSTANCE.getProcessingPatternState()).outputs();
                    processingInputs = new ArrayList<>();
                    for (Optional<ProcessingPatternState.ProcessingIngredient> ingredient : inputs) {
                        ingredient.ifPresent(proc -> {
                            processingInputs.add(proc.input());
                        });
                    }
                    for (Optional<ResourceAmount> output : outputs) {
                        output.ifPresent(proc -> {
                            processingOutputs.add(output.get());
                        });
                    }
                }
            }
            // Without a processing point only a valid single-input smelt stays a processing pattern
            if (processingPoint == null) {
                handleStonecutterPattern(pattern);
                // One input, such as raw ore with an ingot as output, stays PROCESSING only when
                // OmniFurnaceSlot's smelting result for that input is the same item with the same
                // components as output; stack counts are not compared.
                if (this.inputs.size() == 1 && !this.output.isEmpty()) {
                    ItemStack in = this.inputs.getFirst();
                    ItemStack validSmelt = OmniFurnaceSlot.getSmeltingResult(level, in).output();
                    if (validSmelt.isEmpty() || !ItemStack.isSameItemSameComponents(validSmelt, this.output)) {
                        type = PatternType.CRAFTING;
                    }
                } else {
                    // Zero or several inputs, or an empty output, cannot describe a smelt.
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

    private CraftingInput buildCraftingInput(Level level) {
        // The menu is only a placeholder needed to construct the crafting container
        TransientCraftingContainer dummy = new TransientCraftingContainer(
                new AbstractContainerMenu(null, -1) {
                    @Override
                    public ItemStack quickMoveStack(Player player, int i) {
                        return ItemStack.EMPTY;
                    }

                    @Override
                    public boolean stillValid(Player player) {
                        return true;
                    }
                },
                3, 3
        );
        // Only the first nine inputs fit the 3 by 3 grid, and they are copied so the container
        // never holds the same stack objects as inputs.
        for (int i = 0; i < Math.min(inputs.size(), 9); i++) {
            dummy.setItem(i, inputs.get(i).copy());
        }

        // asCraftInput turns the filled grid into the input form that the recipe manager matches
        // against.
        return dummy.asCraftInput();
    }

    /**
     * The getters return the internal objects, so a caller that changes them changes this pattern.
     */
    public List<ItemStack> getInputs() { return inputs; }
    public ItemStack getPrimaryOutput() { return output; }
    public List<ItemStack> getLeftovers() { return leftovers; }
    public boolean isValid() { return valid; }
    public PatternType getType() { return type; }

    /**
     * Prints the processing lists under the inputs and output names, so crafting patterns show as
     * empty lists there.
     */
    @Override
    public String toString() {
        return "SimplifiedPattern{" +
                "inputs=" + processingInputs +
                ", output=" + processingOutputs +
                ", leftovers=" + leftovers +
                ", label='" + label + '\'' +
                ", type=" + type +
                '}';
    }
}
