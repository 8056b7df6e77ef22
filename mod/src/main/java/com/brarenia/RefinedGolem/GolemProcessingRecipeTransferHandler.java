/*
 * Lets JEI fill a resource filter menu from a recipe's inputs. transferRecipe asks getResources
 * for one list of resource amounts per input slot, each converted with the Refined Storage
 * ingredient converter and with the displayed ingredient moved to the front. It then merges those
 * lists into at most nine filter slots. The slots are written on the menu, and the whole resource
 * container is sent to the server in a ResourceContainerPacket so the server copy follows the
 * edit.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.neoforge.Menus;
import com.brarenia.neoforge.ResourceContainerPacket;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a universal handler, so JEI offers it for any recipe type while a matching menu is
 * open.
 */
public class GolemProcessingRecipeTransferHandler<C extends ResourceFilterContainerMenu> implements IUniversalRecipeTransferHandler<C> {

    @Override
    public Class<? extends C> getContainerClass() {
        return (Class<? extends C>) ResourceFilterContainerMenu.class; 
    }

    @Override
    public Optional<MenuType<C>> getMenuType() {
        
        // Ties the handler to the menu type returned by Menus.INSTANCE.getOmniFilterData(); the
        // unchecked cast assumes that type produces menus of type C.
        MenuType<C> type = (MenuType<C>) Menus.INSTANCE.getOmniFilterData();
        return Optional.of(type);
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(C container, Object recipe, IRecipeSlotsView recipeSlots, Player player, boolean maxTransfer, boolean doTransfer) {
        if(container instanceof ResourceFilterContainerMenu menu) {
            List<List<ResourceAmount>> inputs = getResources(recipeSlots, RecipeIngredientRole.INPUT);

         
            // Insertion order is kept, so slots fill in the order inputs first appear. Amounts for
            // the same resource are summed: two slots of 1 each give one entry of 2. Only the
            // first alternative of a slot, the displayed one, is added.
            Map<ResourceKey, Long> merged = new LinkedHashMap<>();
            for (List<ResourceAmount> slot : inputs) {
                for (ResourceAmount ra : slot.stream().limit(1).toList()) {
                    if (ra == null) continue;
                    merged.merge(ra.resource(), ra.amount(), Long::sum);
                }
            }

            // JEI calls with doTransfer false to ask whether a transfer is possible; answering
            // null lets the button be used without touching the menu.
            if (!doTransfer) {
                return null;
            }

            // Clear existing filter entries
            for (int i = 0; i < 9; i++) {
                // Each of the first nine slots is emptied so entries from an earlier recipe don't
                // remain when the new recipe has fewer inputs; the menu needs at least nine
                // resource slots or get throws.
                menu.getResourceSlots().get(i).changeAmount(0L);
            }

            int slot = 0;
            for (var e : merged.entrySet()) {
                // Distinct inputs past the ninth are dropped: a recipe with ten different inputs
                // fills slots 0 to 8 and loses the tenth in map order.
                if (slot >= 9) break;
                menu.getResourceSlots().get(slot).change(new ResourceAmount(e.getKey(), (long) e.getValue()));
                menu.getResourceSlots().get(slot).setChanged();
                slot++;
            }
            // Sync the new filter contents.
            menu.resourceContainer.toItemContainer().setChanged();
            menu.broadcastChanges();
            // The packet holds a snapshot of the whole resource container, so the server receives
            // the cleared slots as well as the filled ones.
            Platform.INSTANCE.sendPacketToServer(new ResourceContainerPacket(ResourceContainerData.of(menu.resourceContainer)));
            return null;
        }
        return null;
    }


        @SuppressWarnings("unused")
        private static final Logger LOGGER = LoggerFactory.getLogger(GolemProcessingRecipeTransferHandler.class);
    
        private static void prioritizeDisplayedStack(IRecipeSlotView slotView, List<ItemStack> stacks) {
            slotView.getDisplayedItemStack().ifPresent(displayed -> {
                int index = stacks.indexOf(displayed);
                if (index < 0) {
                    return;
                }
                stacks.remove(index);
                stacks.addFirst(displayed);
            });
        }
    
        static List<List<ResourceAmount>> getResources(IRecipeSlotsView recipeSlots, RecipeIngredientRole role) {
            return recipeSlots
                .getSlotViews(role)
                .stream()
                .map(GolemProcessingRecipeTransferHandler::getResources)
                .toList();
        }
    
        public static List<ResourceAmount> getResources(IRecipeSlotView slotView) {
            // Every ingredient of the slot, displayed or not, goes through the converter;
            // ingredients it can't turn into a resource amount give an empty Optional and vanish,
            // so a slot's list can be empty.
            final List<ResourceAmount> resources = slotView.getAllIngredients()
                .flatMap(ingredient -> {
                    return RefinedStorageApi.INSTANCE.getIngredientConverter()
                        .convertToResourceAmount(ingredient.getIngredient())
                        .stream();
                })
                .collect(Collectors.toList());
            prioritizeDisplayedIngredient(slotView, resources);
            return resources;
        }
    
        private static void prioritizeDisplayedIngredient(
            IRecipeSlotView slotView,
            List<ResourceAmount> resources
        ) {
            // The displayed ingredient is converted the same way and looked up by equals; if
            // conversion fails or no equal entry exists, the list keeps its converted order.
            slotView.getDisplayedIngredient()
                .flatMap(displayed -> RefinedStorageApi.INSTANCE.getIngredientConverter().convertToResourceAmount(displayed))
                .ifPresent(resourceAmount -> {
                    int index = resources.indexOf(resourceAmount);
                    if (index < 0) {
                        return;
                    }
                    // Removing before addFirst keeps a single copy of the entry: for [a, b, c]
                    // with b displayed the result is [b, a, c].
                    resources.remove(index);
                    resources.addFirst(resourceAmount);
                });
        }
    

    
}
