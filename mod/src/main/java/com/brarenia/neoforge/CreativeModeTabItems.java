/*
 * Fills a creative mode tab with the mod's items, in the order they are passed to the output. It
 * first lists 23 model variants of the getBrareNia item, each as a plain stack and a full-energy
 * stack, plus one extra prepared stack. Next comes a fixed run of items from the shared Items
 * registry, then items gated by the BrareNia config, and finally curios cores when that mod is
 * present. The fixed and gated items go through safeAccept, which skips values that are not Items.
 */
package com.brarenia.neoforge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.fml.ModList;

public final class CreativeModeTabItems {
    private CreativeModeTabItems() {
    }
    /**
     * Called with the tab's output; every stack it adds shows up in the tab in the order of these
     * calls, so moving a line moves the item.
     */
    public static void addItems(CreativeModeTab.Output output) {
        // i runs from 0 to 22 and becomes the custom model data number, giving 23 visual variants.
        for (int i = 0; i < 23; i++) {
            // Fresh stacks are made on each pass, so setting model data here never alters stacks
            // already handed to output in earlier passes.
            ItemStack brareNia =  Items.INSTANCE.getBrareNia().getDefaultInstance();
            // The second stack of each pair comes from createAtEnergyCapacity and is listed right
            // after the plain one.
            ItemStack brareNiaFull = Items.INSTANCE.getBrareNia().createAtEnergyCapacity();
            brareNia.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(i));
            brareNiaFull.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(i));
            output.accept(brareNia, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            output.accept(brareNiaFull, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            // Only on the last pass: the loop yields 23 times 2, or 46, stacks, and this branch
            // adds one more, for 47 before the individual items.
            if(i == 22){
                // Copying keeps the lore and command data off the full stack that was just
                // accepted, since that stack object was already handed to output.
                ItemStack last = brareNiaFull.copy();
                List<Component> lore = new ArrayList<>();
                lore.add(Component.literal("Pre-Completed").withStyle(ChatFormatting.GREEN));
                last.set(net.minecraft.core.component.DataComponents.LORE, new ItemLore(lore));
                // Stores OmniCommandData.FullData under the component returned by
                // DataComponents.INSTANCE.CData, alongside the green Pre-Completed lore line.
                last.set(DataComponents.INSTANCE.CData(), OmniCommandData.FullData());
                // Uses the one-argument accept, unlike the two calls above that name
                // PARENT_AND_SEARCH_TABS explicitly.
                output.accept(last);
            }
        }
        // Each getter call below runs in addItems before safeAccept is entered, so an exception
        // thrown by the getter itself is not caught by safeAccept.
        safeAccept(output, Items.INSTANCE.getOmniEnergy());
        safeAccept(output, Items.INSTANCE.getOmniDeco());
        safeAccept(output, Items.INSTANCE.getCommandProcessor());
        safeAccept(output, Items.INSTANCE.getRawCommandProcessor());
        safeAccept(output, Items.INSTANCE.getPrecisionCore());
        safeAccept(output, Items.INSTANCE.getOmniPushCore());
        safeAccept(output, Items.INSTANCE.getOmniPullCore());
        safeAccept(output, Items.INSTANCE.getLinkCore());
        safeAccept(output, Items.INSTANCE.getOmniCollectCore());
        safeAccept(output, Items.INSTANCE.getOmniSearchCore());
        safeAccept(output, Items.INSTANCE.getOmniPlayerCore());
        safeAccept(output, Items.INSTANCE.getInvertedCore());
        safeAccept(output, Items.INSTANCE.getOmniProvideCore());
        safeAccept(output, Items.INSTANCE.getOmniInterfacerCore());
        safeAccept(output, Items.INSTANCE.getOmniDiskDriveCore());
        safeAccept(output, Items.INSTANCE.getOmniBlacklistCore());
        safeAccept(output, Items.INSTANCE.getOmniExternalCore());
        safeAccept(output, Items.INSTANCE.getOmniCraftCore());
        safeAccept(output, Items.INSTANCE.getOmniRegulateCore());
        safeAccept(output, Items.INSTANCE.getOmniPrecisionCore());
        safeAccept(output, Items.INSTANCE.getOmniMontitorCore());
        safeAccept(output, Items.INSTANCE.getCommandCoreHousing());
        safeAccept(output, Items.INSTANCE.getPrecisionCoreHousing());
        safeAccept(output, Items.INSTANCE.getOperationCoreHousing());
        safeAccept(output, Items.INSTANCE.getOmniAutocraftingCore());
        safeAccept(output, Items.INSTANCE.getOmniLootingCore());
        safeAccept(output, Items.INSTANCE.getOmniRemoteCore());
        safeAccept(output, Items.INSTANCE.getOmniFurnaceCore());
        safeAccept(output, Items.INSTANCE.getOmniBackupCard());
        safeAccept(output, Items.INSTANCE.getOmniRegulator());
        safeAccept(output, Items.INSTANCE.getAuxiliaryProcessor());
        safeAccept(output, Items.INSTANCE.getRawAuxiliaryProcessor());
        safeAccept(output, Items.INSTANCE.getLootBundle());
        safeAccept(output, Items.INSTANCE.getCreativeCore());
        safeAccept(output, Items.INSTANCE.getRemoteBooster());
        safeAccept(output, Items.INSTANCE.getOmniProxyRemote());
        safeAccept(output, Items.INSTANCE.getOmniXpHandlerCore());
        safeAccept(output, Items.INSTANCE.getOmniLimiterUtility());
        safeAccept(output, Items.INSTANCE.getOmniLimiterInverted());
        safeAccept(output, Items.INSTANCE.getOmniPresetItem());
        safeAccept(output, Items.INSTANCE.getOmniEnergyHandler());
        safeAccept(output, Items.INSTANCE.getPickBlockCore());
        safeAccept(output, Items.INSTANCE.getXpCore());
        safeAccept(output, Items.INSTANCE.getOmniProxyBlock());
        safeAccept(output, Items.INSTANCE.getProxyInterface());
        safeAccept(output, Items.INSTANCE.getOmniProxy());
        safeAccept(output, Items.INSTANCE.getProxyDepositItem());
        safeAccept(output, Items.INSTANCE.getOmniProxyDisk());
        safeAccept(output, Items.INSTANCE.getModifiedIndicator());
        safeAccept(output, Items.INSTANCE.getOmniBulkSmeltingCore());
        safeAccept(output, Items.INSTANCE.getOmniPort());
        safeAccept(output, Items.INSTANCE.getOmniPortAdvanced());
        safeAccept(output, Items.INSTANCE.getOmniHub());
        safeAccept(output, Items.INSTANCE.getOmniHubAdvanced());
        safeAccept(output, Items.INSTANCE.getResourceChest());
        safeAccept(output, Items.INSTANCE.getGolemInsertChip());
        safeAccept(output, Items.INSTANCE.getOmniVoider());
        safeAccept(output, Items.INSTANCE.getProxyAccessor());
        safeAccept(output, Items.INSTANCE.getEnergyBreaker());
        safeAccept(output, Items.INSTANCE.getGolemPortItem());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier1());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier2());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier3());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier4());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier5());
        safeAccept(output, Items.INSTANCE.getHeldGolemCopper());
        safeAccept(output, Items.INSTANCE.getBlankGolemChip());
        safeAccept(output, Items.INSTANCE.getHeldGolemIron());
        safeAccept(output, Items.INSTANCE.getHeldGolemGold());
        safeAccept(output, Items.INSTANCE.getHeldGolemDiamond());
        safeAccept(output, Items.INSTANCE.getHeldGolemEmerald());
        safeAccept(output, Items.INSTANCE.getHeldGolemNetherite());
        // The config is read once here, after the unconditional items, and each flag below decides
        // whether one item is listed.
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        if (cfg.cobblePrinterEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniCobbleGenerator());
        }
        if (cfg.waterPrinterEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniWaterSource());
        }
        if (cfg.lootEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniLootDepositor());
        }
        if (cfg.depositEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniOreDepositor());
        }
        // Listed with no config check, between the depositor and the fire extinguisher.
        safeAccept(output, Items.INSTANCE.getOmniCampfireModule());
        if (cfg.fireExtEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniFireExtinguisher());
        }
        if (cfg.spongeEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniSpongeSimulator());
        }
        if (cfg.overclockerEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniOverclocker());
        }
        if (cfg.overclockerPlusEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniOverclockerPlus());
        }
        if (cfg.constructorCoreEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniConstructorUtility());
        }
        // These two are also listed with no config check.
        safeAccept(output, Items.INSTANCE.getOmniUtilityHousing());
        safeAccept(output, Items.INSTANCE.getOmniProtectionModule());

        // Curios cores need both the curios mod loaded and the curiosEnabled flag; with either
        // missing, none of the five is listed.
        if (ModList.get().isLoaded("curios")) {
            if (cfg.curiosEnabled()) {
                safeAccept(output, Items.INSTANCE.getOmniCuriosCore1());
                safeAccept(output, Items.INSTANCE.getOmniCuriosCore2());
                safeAccept(output, Items.INSTANCE.getOmniCuriosCore3());
                safeAccept(output, Items.INSTANCE.getOmniCuriosCore4());
                safeAccept(output, Items.INSTANCE.getOmniCuriosCore5());
            }
        }

    }


    // Adds the item if it is one; failures are silently skipped.
    private static void safeAccept(CreativeModeTab.Output output, Object maybeItem) {
        // The try covers only the type check, getDefaultInstance and accept; any Exception from
        // those drops this one item, and the remaining calls continue.
        try {
            // A null argument fails instanceof, so it is skipped without an exception.
            if (maybeItem instanceof Item item) {
                // Adds the item's default stack through the one-argument accept.
                output.accept(item.getDefaultInstance());
            }
        } catch (Exception ignored) {
        }
    }
}
