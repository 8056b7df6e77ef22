/*
 * A one-item slot in the grid menu's utility area that decides which items may go in and updates
 * item data when one is taken out. Regulators, presets, proxy disks and overclockers are accepted
 * outright. Utility items and bundles are accepted only if they add no installed utility type and
 * no second curios type. Crafting and stonecutter patterns need the autocrafting core;
 * furnace-style processing patterns also need the furnace core. Placing or taking an item calls
 * ResetMenu, which on the client sets the menu's sortDelayTicks to 30.
 */
package com.brarenia.neoforge;

import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniProxyDisk;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.PresetItem;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.autocrafting.Ingredient;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

public class ToggleableUtilitySlot extends ToggleableSlot {

    public ToggleableUtilitySlot(Container container, AbstractBrareNiaContainerMenu menu, int slot, int x, int y) {
        super(container, slot, x, y, 2, menu);
    }
    @Override
    public int getMaxStackSize() {
        // Both overloads return 1, so the slot holds a single item whatever the stack's own
        // maximum is.
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    @Override
    public boolean isValid() {
        // The slot counts as invalid while the menu shows the transfer panel, even when the parent
        // slot is valid.
        return !menu.screenIsTransferPanel && super.isValid();
    }

    public void ResetMenu()
    {
        // Only the client copy of the menu gets the delay; on the server this method does nothing.
        if(menu.gridPlayer.level().isClientSide)
        {
            menu.sortDelayTicks=30;
        }
    }

    public void onTake(Player player, ItemStack stack) {
        if (stack.getItem() instanceof PresetItem) {
            // Runs before super.onTake, so the preset already carries the server data when the
            // parent handles the take.
            OmniCommandData.writePresetToItem(menu.dataServer, stack, menu.storageReference);
        }
        // Server side only: the disk's lore reads "Linked to" followed by the storage name, and
        // the storage reference is stored on the stack.
        if(stack.getItem() instanceof OmniProxyDisk && !player.level().isClientSide)
        {
            List<Component> comp = new ArrayList<>();
            comp.add(Component.literal("Linked to ").withStyle(ChatFormatting.GREEN));
            // Falls back to a gray "Unnamed Omni Grid" line with the reference when the reference
            // is not in GLOBAL_STORAGES or its entry has a null name.
            if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(menu.storageReference) && BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).name!=null){
                comp.add(BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).name);
            }else {
                comp.add(Component.literal("Unnamed Omni Grid: "+ menu.storageReference).withStyle(ChatFormatting.GRAY));
            }
            stack.set(net.minecraft.core.component.DataComponents.LORE, new ItemLore(comp));
            stack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), menu.storageReference);
        }
        super.onTake(player, stack);
        ResetMenu();
    }

    @Override
    public boolean mayPickup(Player player) {
        // Uses the parent's validity, not this class's isValid, so items can still be taken while
        // the transfer panel hides the slot.
        return super.isValid();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        Level level = menu.gridPlayer.level();
        if(stack.getItem() instanceof OmniRegulator) {
            return true;
        }
        if(stack.getItem() instanceof PresetItem) {
            return true;
        }
        if(stack.getItem() instanceof OmniProxyDisk) {
            return true;
        }
        if (stack.getItem() instanceof OmniOverclockerPlusItem) {
            // The advancement is granted only on the server and only when upgrades[0] is 3; the
            // item is accepted either way.
            if(menu.gridPlayer instanceof ServerPlayer sp) {
                if (menu.dataServer.getUpgrades()[0] == 3) {
                    TransferUtils.giveAdvancement(sp, "omni_overclock", "none");
                }
            }
            return true;
        }
        if (stack.getItem() instanceof UtilityBundle bundle) {
            List<UtilityType> typesInside = UtilityBundle.getUtilityTypes(stack);
            if (typesInside.isEmpty()) return true; // Empty bundle is allowed

            List<UtilityType> installed = menu.getUtilityTypes();

            // 1. Check for direct duplicates
            for (UtilityType t : typesInside) {
                // A bundle is rejected as a whole if any one type inside it is already installed.
                if (installed.contains(t)) return false;
            }

            // 2. Check for Curios exclusivity
            boolean bundleHasCurios = typesInside.stream().anyMatch(t -> TransferUtils.UtilityTypeHelpers.isCurios(t));
            boolean gridHasCurios = installed.stream().anyMatch(t -> TransferUtils.UtilityTypeHelpers.isCurios(t));

            // Example: a bundle holding one curios type is refused when the grid already has a
            // different curios type, even though no type repeats.
            if (bundleHasCurios && gridHasCurios) return false;

            return true;
        }
        if(stack.getItem() instanceof OmniUtilityItem utilItem) {
            UtilityType type = utilItem.getUtilityType();
            List<UtilityType> installed = menu.getUtilityTypes();

            if (installed.contains(type)) return false;

            // Apply the same Curios exclusivity rule
            boolean isCurios = TransferUtils.UtilityTypeHelpers.isCurios(type);
            boolean gridHasCurios = installed.stream().anyMatch(t -> TransferUtils.UtilityTypeHelpers.isCurios(t));

            if (isCurios && gridHasCurios) return false;

            return true;
        }
        // The client and server keep core state in separate objects, so the side picks which one
        // is read.
        boolean hasAutoCraftingCore = level.isClientSide() ?
                menu.getDataClient().isCoreInstalled(CoreTypes.AUTOCRAFTING)
                : menu.dataServer.isCoreInstalled(CoreTypes.AUTOCRAFTING);
        boolean hasFurnaceCore = level.isClientSide() ?
                menu.getDataClient().isCoreInstalled(CoreTypes.FURNACE)
                : menu.dataServer.isCoreInstalled(CoreTypes.FURNACE);
        // Every item not matched above, patterns included, is refused when the autocrafting core
        // is missing.
        if(!hasAutoCraftingCore) {
            return false;
        }
        if(stack.getItem() instanceof PatternItem patternItem){
            PatternState state = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getPatternState());
            // A pattern item with no pattern state component is refused.
            if (state == null)return false;
            if (state.type() == PatternType.STONECUTTER){
                return true;
            }
            if (state.type() == PatternType.CRAFTING){
                return true;
            }
            // Processing patterns without the furnace core skip this block and reach the final
            // refusal.
            if (state.type() == PatternType.PROCESSING&&hasFurnaceCore){
                 Optional<Pattern> opt = patternItem.getPattern(stack, level);
                if (opt.isEmpty()) return false;

                Pattern pattern = opt.get();
                List<Ingredient> inputs = pattern.layout().ingredients();
                List<ResourceAmount> outputs = pattern.layout().outputs();

                // Only apply to 1 -> 1 patterns
                if (inputs.size() != 1 || outputs.size() != 1) return false;

                Ingredient inRes = inputs.getFirst();
                ResourceAmount outRes = outputs.getFirst();

                // Must be Item Resources and 1:1 quantity ratio
                if (!(inRes.inputs().getFirst() instanceof ItemResource inItem && outRes.resource() instanceof ItemResource outItem))
                    return false;
                // Example: a pattern taking 2 inputs for 1 output is refused here even if the
                // smelting recipe matches.
                if (inRes.amount() != 1 || outRes.amount() != 1) return false;

                ItemStack inputStack = inItem.toItemStack();
                ItemStack outputStack = outItem.toItemStack();

                ItemStack smeltResult = OmniFurnaceSlot.getSmeltingResult(level, inputStack).output();

                // An empty smelting result means the input has no furnace recipe; otherwise item
                // and components must match the pattern's output exactly.
                if (!smeltResult.isEmpty() && ItemStack.isSameItemSameComponents(smeltResult, outputStack)) {
                    return true;
                }

            }
            return false;
        }
        return false;
    }
    /**
     * Returns true only for the five CURIOS_1 to CURIOS_5 constants.
     */
    private static boolean isIsCuriosItem(OmniUtilityItem utilItem) {
        UtilityType type=utilItem.getUtilityType();
        boolean isCuriosItem = type == UtilityType.CURIOS_1 ||
                type == UtilityType.CURIOS_2 ||
                type == UtilityType.CURIOS_3 ||
                type == UtilityType.CURIOS_4 ||
                type == UtilityType.CURIOS_5;
        return isCuriosItem;
    }
    @Override
    public void set(ItemStack stack) {
        getItem();
        super.set(stack);
        // Runs after the parent stores the stack, so the client delay starts once the slot holds
        // the new item.
        ResetMenu();
    }
}
