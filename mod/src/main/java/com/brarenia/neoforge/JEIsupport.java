/*
 * Registers the mod with JEI, which finds this class through the @JeiPlugin annotation. The
 * BrareNia item is added as a catalyst for crafting recipes. Crafting transfer handlers are
 * registered for both the item and the block menu, and a universal transfer handler is registered
 * for golem processing.
 */
package com.brarenia.neoforge;

import com.brarenia.RefinedGolem.GolemProcessingRecipeTransferHandler;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class JEIsupport implements IModPlugin {
    /**
     * JEI identifies the plugin by this fixed id, brarenia:jei_plugin.
     */
    private static final ResourceLocation jeiPlugin = ResourceLocation.fromNamespaceAndPath("brarenia", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return jeiPlugin;
    }

    @Override
    public void registerRecipeCatalysts(final IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(Items.INSTANCE.getBrareNia()), RecipeTypes.CRAFTING);
    }
    
    @Override
    public void registerRecipeTransferHandlers(final IRecipeTransferRegistration registration) {
        // The item-held menu and the block menu are separate classes, so each one needs its own
        // handler instance.
        registration.addRecipeTransferHandler(new OmniRecipeHandler<>(BrareNiaItemContainerMenu.class), RecipeTypes.CRAFTING);
        registration.addRecipeTransferHandler(new OmniRecipeHandler<>(BrareNiaBlockContainerMenu.class), RecipeTypes.CRAFTING);
        registration.addUniversalRecipeTransferHandler(new GolemProcessingRecipeTransferHandler<>());
    }

}
