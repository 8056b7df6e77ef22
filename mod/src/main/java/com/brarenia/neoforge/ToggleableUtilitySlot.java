/*
 * Menu slot on tab page 2 holding a single utility-style item: utilities, bundles of utilities,
 * presets, proxy disks and buckets, regulators, voiders, overclockers and patterns. mayPlace
 * ensures that no utility type is installed twice and that at most one Curios type is present.
 * Patterns also need the autocrafting core. Taking a preset or proxy item writes grid data into
 * the taken stack, and every take or set ends in ResetMenu.
 */
package com.brarenia.neoforge;

import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniProxyBucket;
import com.brarenia.Utils.OmniProxyDisk;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.OmniVoider;
import com.brarenia.Utils.PresetItem;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

public class ToggleableUtilitySlot extends ToggleableSlot {
    public ToggleableUtilitySlot(Container container,
                                 AbstractBrareNiaContainerMenu menu,
                                 int slot, int x, int y) {
        super(container, slot, x, y, 2, menu);
    }

    @Override
    public int getMaxStackSize() {
        // One utility per slot
        return 1;
    }
    @Override
    public int getMaxStackSize(ItemStack stack) {
        // One utility per slot
        return 1;
    }


    @Override
    public boolean isValid() {
        return !menu.screenIsTransferPanel && super.isValid();
    }

    /**
     * The client only postpones its next sort by 30 ticks, while the server instead raises both
     * updateScheduled and updateImmediete.
     */
    public void ResetMenu() {
        if (this.menu.gridPlayer.level().isClientSide) {
            menu.sortDelayTicks = 30;
        } else {
            this.menu.updateScheduled = (menu.updateImmediete = true);
        }
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        if (stack.getItem() instanceof PresetItem) {
            // write full preset into the actual taken stack
            OmniCommandData.writePresetToItem(menu.getProxy().data, stack, menu.storageReference);
        }
        // Proxy disks and buckets get the grid link stamped on the server only. The lore reads
        // "Linked to" plus the grid's name, or "Unnamed Omni Grid: " plus the reference when no
        // name is stored. The storage reference component is set to menu.storageReference.
        if (stack.getItem() instanceof OmniProxyDisk || stack.getItem() instanceof OmniProxyBucket) {
            if (!player.level().isClientSide) {
                List<Component> comp = new ArrayList<>();
                comp.add(Component.literal("Linked to ").withStyle(ChatFormatting.GREEN));
                if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(menu.storageReference) && BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).name != null) {
                    comp.add(BrareNiaBlockItem.GLOBAL_STORAGES.get(menu.storageReference).name);
                } else {
                    comp.add(Component.literal("Unnamed Omni Grid: " + menu.storageReference).withStyle(ChatFormatting.GRAY));
                }
                stack.set(net.minecraft.core.component.DataComponents.LORE, new ItemLore(comp));
                stack.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference(), menu.storageReference);
            }
        }
        super.onTake(player,stack);

        ResetMenu();
    }

    @Override
    public boolean mayPickup(Player player) {
        // Pickup uses only the page and transfer panel check, without the item-type rules of
        // mayPlace.
        return super.isValid();
    }
    @Override
    public boolean mayPlace(ItemStack stack) {
        Level level = menu.gridPlayer.level();
        // These item kinds are accepted without any check, including the page check of isValid.
        if (stack.getItem() instanceof OmniRegulator || stack.getItem() instanceof PresetItem || stack.getItem() instanceof OmniProxyDisk || stack.getItem() instanceof OmniVoider || stack.getItem() instanceof OmniProxyBucket) {
            return true;
        }
        if (stack.getItem() instanceof OmniOverclockerPlusItem) {
            if (menu.gridPlayer instanceof ServerPlayer sp) {
                // Placing an overclocker plus while the first upgrade entry equals 3 grants an
                // advancement on the server; placement is allowed either way.
                if (menu.getProxy().data.getUpgrades()[0] == 3) TransferUtils.giveAdvancement(sp, "omni_overclock", "none");
            }
            return true;
        }

        if (stack.getItem() instanceof UtilityBundle) {
            UtilityBundle bundle = (UtilityBundle) stack.getItem();
            List<UtilityType> typesInside = UtilityBundle.getUtilityTypes(stack);
            // Example: a bundle holding one Curios type is rejected when the grid already has any
            // Curios type installed, and a bundle containing an already installed type is rejected
            // outright. An empty bundle needs no check.
            if (typesInside.isEmpty()) return true; // empty bundle is fine
            List<UtilityType> installed = menu.getUtilityTypes();

            // If any type inside the bundle is already installed -> invalid
            for (UtilityType t : typesInside) {
                if (installed.contains(t)) return false;
            }

            // Only one Curios-type allowed among installed + bundle types
            boolean bundleHasCurios = typesInside.stream().anyMatch(t -> TransferUtils.UtilityTypeHelpers.isCurios(t));
            boolean gridHasCurios = installed.stream().anyMatch(t -> TransferUtils.UtilityTypeHelpers.isCurios(t));
            if (bundleHasCurios && gridHasCurios) return false;

            return true;
        }

        if (stack.getItem() instanceof OmniUtilityItem) {
            OmniUtilityItem utilItem = (OmniUtilityItem) stack.getItem();
            UtilityType type = utilItem.getUtilityType();
            List<UtilityType> installed = menu.getUtilityTypes();

            // disallow duplicate utility types
            if (installed.contains(type)) return false;

            // enforce only one Curios-type allowed
            boolean isCurios = TransferUtils.UtilityTypeHelpers.isCurios(type);
            boolean gridHasCurios = installed.stream().anyMatch(t -> TransferUtils.UtilityTypeHelpers.isCurios(t));
            if (isCurios && gridHasCurios) return false;

            return true;
        }

        // Only items not matched above reach this point, and they require the autocrafting core,
        // read from the client data on the client and from the proxy data on the server.
        boolean hasAutoCraftingCore = level.isClientSide
                ? menu.getDataClient().isCoreInstalled(CoreTypes.AUTOCRAFTING)
                : menu.getProxy().data.isCoreInstalled(CoreTypes.AUTOCRAFTING);

        if (!hasAutoCraftingCore) return false;

        if (stack.getItem() instanceof PatternItem patternItem) {
            PatternState state = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getPatternState());
            // A pattern item is accepted only when it carries a pattern state component.
            if (state == null) return false;
            return true;
        }

        return false;
    }

    private static boolean isIsCuriosItem(OmniUtilityItem utilItem) {
        UtilityType type = utilItem.getUtilityType();
        boolean isCuriosItem = type == UtilityType.CURIOS_1 || type == UtilityType.CURIOS_2 || type == UtilityType.CURIOS_3 || type == UtilityType.CURIOS_4 || type == UtilityType.CURIOS_5;
        return isCuriosItem;
    }

    @Override
    public void set(ItemStack stack) {
        super.set(stack);

        // This runs even when the menu suppresses updates and the parent returned early, so the
        // container is always marked changed here and the server always marks the proxy dirty.
        container.setChanged();

        if (!menu.gridPlayer.level().isClientSide) {
            menu.markProxyDirty();
            menu.slotsChanged(container);
        }

        ResetMenu();
    }
}
