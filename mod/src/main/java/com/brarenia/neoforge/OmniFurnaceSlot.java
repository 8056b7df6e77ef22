/*
 * Filter slot for furnace settings that holds one resource and works in one of two modes. Smelting
 * slots take items that have a smelting recipe; fuel slots take burnable items or lava. Energy
 * resources pass in either mode when RefinedTypesUtil.rtInstalled() is true. verify holds these
 * rules, and setFilter and change(ResourceAmount) run it before delegating to the parent, then
 * report the slot through onChange. getSmeltingResult resolves an item's smelting output and
 * experience from the level's recipe manager.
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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public class OmniFurnaceSlot extends  ToggleableResourceSlot{
    public Consumer<com.brarenia.neoforge.OmniFurnaceSlot> onChange;

    public int getDataIndex() {
        return dataIndex;
    }

    public boolean smelting = true;
    private int dataIndex = 0;
    public OmniFurnaceSlot(boolean isSmelt, AbstractBrareNiaContainerMenu containerMenu, ResourceContainer resourceContainer, int slotIndex, Component written, int x, int y, ResourceSlotType resourceSlotType, Consumer<OmniFurnaceSlot> onChange) {
        super(resourceContainer, slotIndex, written, x, y, resourceSlotType, containerMenu, 1);
        this.onChange = onChange;
        this.dataIndex = slotIndex;
        this.smelting = isSmelt;
    }

    @Override
    public boolean shouldRenderAmount() {
        // An air filter shows no count; otherwise only smelting slots display one.
        if (this.getResource() instanceof ItemResource res && (res.item() == Items.AIR))
            return false;
        return this.smelting;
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
    public void setFilter(PlatformResourceKey filter) {
        // Filters set through here must also pass the tab-page check, because verify is called
        // with ignoreTab false.
        if (verify(filter, false)) {
            super.setFilter(filter);
            this.onChange.accept(this);
        }
    }
    public boolean supportsItemSlotInteractions() {
        return false;
    }

    public boolean verify(ResourceKey res, boolean ignoreTab) {
        // Null means the filter is being cleared, which is always allowed, even off tab page 1.
        if (res == null) return true; //clearing
        if (((this.menu).tabPage != 1 && !ignoreTab )){
            return false;
        } else if (res instanceof ItemResource itemRes) {
            ItemStack stack = itemRes.toItemStack();
            if (stack.isEmpty()) {
                return true;
            } else if (this.smelting) {
                ItemStack result = getSmeltingResult(this.menu.gridPlayer.level(), stack).output();
                return !result.isEmpty();
            } else {
                // Fuel is judged by burn time for the smelting recipe type; an item with 0 burn
                // time is rejected.
                return stack.getBurnTime(RecipeType.SMELTING) > 0;
            }

        } else if (res instanceof FluidResource) {
            FluidResource fluidRes = (FluidResource)res;
            // Lava is the only fluid accepted, and only in a fuel slot.
            return (!this.smelting && fluidRes.fluid().isSame(Fluids.LAVA));
        } else if(RefinedTypesUtil.rtInstalled() &&  res instanceof EnergyResource) {
            // The install check runs first, so EnergyResource is tested only when it reports true;
            // such energy passes in both modes.
            return true;
        } else {
            return false;
        }
    }

    public static SmeltResult getSmeltingResult(Level level, ItemStack input) {
        // Null or empty input, a null level or no matching recipe each give an empty stack with 0
        // experience.
        if (level == null || input == null || input.isEmpty()) {
            return new SmeltResult(ItemStack.EMPTY, 0.0F);
        } else {
            SingleRecipeInput recipeInput = new SingleRecipeInput(input);
            Optional<RecipeHolder<SmeltingRecipe>> match = level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, recipeInput, level);
            if (match.isEmpty()) {
                return new SmeltResult(ItemStack.EMPTY, 0.0F);
            } else {
                SmeltingRecipe recipe = (SmeltingRecipe)((RecipeHolder)match.get()).value();
                ItemStack output = recipe.assemble(recipeInput, level.registryAccess());
                if (output == null) {
                    output = ItemStack.EMPTY;
                }

                float xp = recipe.getExperience();
                // The output is copied, so the caller owns the returned stack.
                return new SmeltResult(output.copy(), xp);
            }
        }
    }

    @Override
    public void change(@Nullable ResourceAmount resourceAmount) {
        // Unlike setFilter, this ignores the tab page; a null amount bypasses verify and goes
        // straight to the parent.
        if (resourceAmount == null || verify(resourceAmount.resource(), true)) {
            super.change(resourceAmount);
            this.onChange.accept(this);
        }
    }



    @Override
    public void change(ItemStack stack, boolean alternatives) {
        // Item-stack changes reach the parent without verify; onChange still fires afterwards.
        super.change(stack, alternatives);
        this.onChange.accept(this);
    }
}
