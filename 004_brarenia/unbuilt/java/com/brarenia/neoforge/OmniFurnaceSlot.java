/*
 * Filter slot for a furnace-style menu that holds at most one unit and accepts a resource only if
 * it fits the slot's role. In smelting mode it takes items with a smelting recipe output;
 * otherwise it takes fuel: burnable items, lava, or energy when the refined types support is
 * present. Checks run only while the menu's tabPage is 1; on other pages every resource passes.
 * Accepted filter and amount changes, and every item-stack change, call onChange with this slot so
 * the owner can react.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.SmeltResult;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public class OmniFurnaceSlot extends ToggleableResourceSlot{
    /**
     * Runs after setFilter passes verify and after each change call; the ResourceAmount overload
     * skips it when verify rejects.
     */
    public Consumer<OmniFurnaceSlot> onChange;

    public int getDataIndex() {
        return dataIndex;
    }

    public boolean smelting = true;
    /**
     * Set from the constructor's index.
     */
    private int dataIndex = 0;

    public OmniFurnaceSlot(boolean smelting,AbstractBrareNiaContainerMenu menu, ResourceContainer resourceContainer, int index, Component helpText, int x, int y, ResourceSlotType type, Consumer<OmniFurnaceSlot> onChange) {
        super(resourceContainer, index, helpText, x, y, type, menu,1);
        this.onChange = onChange;
        this.dataIndex = index;
        this.smelting = smelting;
    }

    @Override
    public boolean shouldRenderAmount() {
        // An air item never shows an amount; any other resource shows one only in smelting mode.
        if(this.getResource() instanceof ItemResource itemResource) {
            if (itemResource.item() == net.minecraft.world.item.Items.AIR) {
                return false;
            }
        }
        return smelting;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }
    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    @Override
    public void setFilter(PlatformResourceKey resource) {
        // A rejected resource leaves the filter as it was and fires no callback.
        if(verify(resource)) {
            super.setFilter(resource);
            onChange.accept(this);
        }
    }

    public boolean verify(ResourceKey res) {
        // Null and off-page resources are accepted without checks.
        if (res == null) return true;
        if (this.menu.tabPage != 1) return true;

        if(res instanceof ItemResource itemRes) {
            ItemStack stack = itemRes.toItemStack();
            if (stack.isEmpty()) return true;

            if (smelting) {
                // An item with no smelting recipe gets an empty output from getSmeltingResult and
                // is rejected.
                var output = OmniFurnaceSlot.getSmeltingResult(menu.gridPlayer.level(), stack).output();
                return !output.isEmpty();
            } else {
                return stack.getBurnTime(RecipeType.SMELTING) > 0;
            }
        }
        if(res instanceof FluidResource fluidResource) {
            // Fluids are valid only as fuel, and only lava.
            if (smelting || !fluidResource.fluid().isSame(Fluids.LAVA)) return false;
            return true;
        }
        // rtInstalled is tested first, so the energy type is only checked when that support is
        // present.
        if (RefinedTypesUtil.rtInstalled() && res instanceof EnergyResource) {
            return true;
        }
        return false;
    }

    public static SmeltResult getSmeltingResult(Level level, ItemStack input) {
        // Null or empty input yields an empty output with 0 experience, which verify reads as not
        // smeltable.
        if (level == null || input == null || input.isEmpty()) return new SmeltResult(ItemStack.EMPTY, 0.0F);
        SingleRecipeInput recipeInput = new SingleRecipeInput(input);
        Optional<RecipeHolder<SmeltingRecipe>> match = level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, recipeInput, level);
        if (match.isEmpty()) return new SmeltResult(ItemStack.EMPTY, 0.0F);
        SmeltingRecipe recipe = match.get().value();
        ItemStack output = recipe.assemble(recipeInput, level.registryAccess());
        if (output == null) output = ItemStack.EMPTY;
        float xp = recipe.getExperience();
        // The copy keeps callers from changing the stack built by assemble.
        return new SmeltResult(output.copy(), xp);
    }

    @Override
    public void change(@Nullable ResourceAmount resourceAmount) {
        // A null amount clears the slot without checks; an invalid resource is ignored with no
        // callback.
        if (resourceAmount != null && !verify(resourceAmount.resource())) return;
        super.change(resourceAmount);
        onChange.accept(this);
    }

    @Override
    public void change(ItemStack stack, boolean tryAlternatives) {
        // This overload skips verify, so onChange fires for any stack.
        super.change(stack, tryAlternatives);
        onChange.accept(this);
    }

}
