/*
 * Fills a creative tab's output in a fixed order. First comes one item in 23 model variants: each
 * variant is added twice, once from its default stack and once from createAtEnergyCapacity, and is
 * tagged with custom model data 0 to 22. After the last pair, a copy carrying lore and full
 * command data is added. Then a long fixed list of items goes through safeAccept, which adds only
 * objects that are Item instances and swallows exceptions. Last come items gated by config flags
 * and, when the curios mod is loaded, five more cores.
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

/**
 * Has only static members and a private constructor, so it is never instantiated.
 */
public final class CreativeModeTabItems {

    private CreativeModeTabItems() {
    }

    /**
     * Entries appear in the tab in the order they are accepted, so moving a call reorders the tab.
     * Each run re-reads the config flags and the curios check, so a gate decides only for that
     * build of the tab.
     */
    public static void addItems(CreativeModeTab.Output output) {
        // i runs from 0 to 22 and serves as the custom model data value, giving 46 stacks from the
        // loop plus one extra when i reaches 22.
        for (int i = 0; i < 23; i++) {
            // Both stacks are created fresh on each pass, so setting model data on one never
            // touches stacks already handed to the output.
            final ItemStack stack = Items.INSTANCE.getBrareNia().getDefaultInstance();
            final ItemStack charged = Items.INSTANCE.getBrareNia().createAtEnergyCapacity();
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(i));
            charged.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(i));
            // The two-argument accept lists each variant in both the tab itself and the search
            // tab.
            output.accept(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            output.accept(charged, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            // Only on the final pass: the extra entry is built from the charged stack with model
            // data 22 and placed directly after it.
            if (i == 22) {
                // Copying leaves the charged stack that was already accepted unchanged, while the
                // copy inherits its energy state and model data 22 before lore and command data
                // are added.
                final ItemStack full = charged.copy();
                List<Component> list = new ArrayList<>();
                list.add(Component.literal("Pre-Completed").withStyle(ChatFormatting.GREEN));
                full.set(net.minecraft.core.component.DataComponents.LORE, new ItemLore(list));
                // The command data component type comes from the DataComponents holder, whose
                // getter throws while its supplier is unset, so this line needs the components
                // registered first.
                full.set(DataComponents.INSTANCE.CData(), OmniCommandData.FullData());
                output.accept(full);
            }
        }

        // Entries that are not registered Items are skipped instead of crashing the creative tab.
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
        safeAccept(output, Items.INSTANCE.getProxyAccessor());
        safeAccept(output, Items.INSTANCE.getEnergyBreaker());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier1());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier2());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier3());
        safeAccept(output, Items.INSTANCE.getUtilityBundleTier4());
        // Utilities (config-gated). When a utility is disabled it is simply not added to the tab.
        final Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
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
        // Campfire module has no config gate — always added.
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
        // The housing and protection module sit outside any gate and are added whenever they are
        // Items.
        safeAccept(output, Items.INSTANCE.getOmniUtilityHousing());
        safeAccept(output, Items.INSTANCE.getOmniProtectionModule());
        // The five Curios cores are only added when the Curios mod is loaded and enabled in the config.
        if (ModList.get().isLoaded("curios") && cfg.curiosEnabled()) {
            safeAccept(output, Items.INSTANCE.getOmniCuriosCore1());
            safeAccept(output, Items.INSTANCE.getOmniCuriosCore2());
            safeAccept(output, Items.INSTANCE.getOmniCuriosCore3());
            safeAccept(output, Items.INSTANCE.getOmniCuriosCore4());
            safeAccept(output, Items.INSTANCE.getOmniCuriosCore5());
        }
    }

    /**
     * Takes Object so any getter result can be passed; a null or non-Item value fails the
     * instanceof test and adds nothing. Any Exception from building the default stack or from
     * accept is dropped, so one bad entry only leaves a gap in the tab.
     */
    private static void safeAccept(CreativeModeTab.Output output, Object maybeItem) {
        try {
            if (maybeItem instanceof Item it) {
                output.accept(it.getDefaultInstance());
            }
        } catch (Exception ignored) {
            // Don't crash the creative tab.
        }
    }
}
