/*
 * Bundle item that holds only utility cores, up to a per-instance capacity, and keeps them in the
 * vanilla bundle contents component. Both right-click paths, the bundle on a slot and an item on
 * the bundle, follow one flow. With nothing to insert, one stored item is pulled out. Otherwise
 * the item must pass the single-item, capacity, no-duplicate-type and single-Curios checks before
 * tryInsert writes a new contents value back. The capacity check, the fullness bar and the
 * fullness tooltip line all count stored cores through getUtilityTypes.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.BundleTooltip;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BundleContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityBundle extends BundleItem {
    /**
     * Maximum number of cores, compared against the count of stored cores rather than against the
     * vanilla bundle weight.
     */
    public int capacity;
    public UtilityBundle(int cap) {
        super(new Properties().stacksTo(1));
        capacity=cap;
    }

    /**
     * First gate before the uniqueness checks: a stack of two cores is refused whole rather than
     * split, and a bundle already at capacity refuses any core.
     */
    private boolean isAllowed(ItemStack stack, int stored) {
       return  stack.getItem() instanceof OmniUtilityItem
            && stored < capacity
            && stack.getCount() == 1;
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(UtilityBundle.class);

    /** 取得 Bundle 內所有 UtilityType */
    public static List<UtilityType> getUtilityTypes(ItemStack bundleStack) {
        // Returns an empty list when the bundle has no contents component; stored items that are
        // not cores are skipped, so the size counts cores only.
        List<UtilityType> list = new ArrayList<>();

        if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS)) return list;
        BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);

        for (ItemStack s : contents.items()) {
            if (s.getItem() instanceof OmniUtilityItem util) {
                list.add(util.getUtilityType());
            }
        }

        return list;
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // When either hide component is set, no image is returned. Otherwise a non-empty bundle
        // shows the vanilla item grid, and an empty bundle shows help text with the capacity, e.g.
        // "Stores up to 4 utility cores".
        if (!stack.has(DataComponents.HIDE_TOOLTIP) && !stack.has(DataComponents.HIDE_ADDITIONAL_TOOLTIP)) {
            // 有內容就顯示預設的格子背包 tooltip
            BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
            if (contents != null && !contents.isEmpty()) {
                return Optional.of(new BundleTooltip(contents));
            }

            // 空的就顯示說明文字
            Component text = Component.literal("Stores up to " + capacity + " utility cores")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal("\n"))
                    .append(Component.literal(
                            "Drag onto utility cores or drop utility cores onto this to store them. " +
                                    "When placed in an Omni Grid's utility slot, the Omni Grid reads all stored utility cores"
                    ).withStyle(ChatFormatting.GRAY));

            return Optional.of(new HelpTooltipComponent(text)); // 用 Refined Storage 的說明 tooltip
        }

        return Optional.empty();
    }


    /** 檢查是否允許插入指定 Utility（不能重複同效果、Curios 只能一個） */
    private boolean canInsertUtility(ItemStack bundleStack, ItemStack stackToInsert) {
        if (!(stackToInsert.getItem() instanceof OmniUtilityItem util)) {
            return false;
        }

        UtilityType newType = util.getUtilityType();
        List<UtilityType> existing = getUtilityTypes(bundleStack);

        // 一般效果不能重複
        if (existing.contains(newType)) {
            return false;
        }

        // Curios 系列只能一個
        if (isCurio(newType) && hasCurioType(existing)) {
            return false;
        }

        return true;
    }

    /** 判斷是否為 Curios 類型 */
    private boolean isCurio(UtilityType t) {
        return switch (t) {
            case CURIOS_1, CURIOS_2, CURIOS_3, CURIOS_4, CURIOS_5 -> true;
            default -> false;
        };
    }

    /** 判斷目前 bundle 是否已有任一 Curios */
    private boolean hasCurioType(List<UtilityType> types) {
        for (UtilityType t : types) {
            if (isCurio(t)) return true;
        }
        return false;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack bundle, Slot slot, ClickAction action, Player player) {
        // Returning false leaves the click to the default slot handling; true means the bundle
        // consumed it.
        ItemStack slotStack = slot.getItem();

        // 情況 1：當前沒有物品，用右鍵 => 從 bundle 取出
        if (action == ClickAction.SECONDARY && slotStack.isEmpty()) {
            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.isEmpty()) return false;

            // Works on a mutable copy so the bundle is rewritten only after the slot accepts the
            // item; if safeInsert leaves a remainder, the copy is discarded and the core stays
            // stored.
            BundleContents.Mutable mutable = new BundleContents.Mutable(contents);
            ItemStack removed = mutable.removeOne();
            if (removed == null || removed.isEmpty()) return false;

            removed.setCount(1);
            ItemStack remainder = slot.safeInsert(removed);
            if (!remainder.isEmpty()) return false;
            bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
            return true;
        }

        // 情況 2：物品放進 bundle（右鍵 stacked on slot）
        if (action == ClickAction.SECONDARY && !slotStack.isEmpty()) {
            // Capacity is measured in stored cores: with capacity 3 and three cores stored, stored
            // is 3 and isAllowed refuses.
            int stored = getUtilityTypes(bundle).size();
            if (!isAllowed(slotStack, stored)) {
                return false;
            }

            // 檢查唯一性與 Curios 規則
            if (!canInsertUtility(bundle, slotStack)) {
                return false;
            }

            BundleContents.Mutable mutable = new BundleContents.Mutable(
                    bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY));

            // tryInsert reports how many items moved; zero leaves the component untouched and
            // falls through to false.
            int inserted = mutable.tryInsert(slotStack);
            if (inserted > 0) {
                bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
                return true;
            }
        }

        return false;
    }
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack bundle, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        // 右鍵空手  → 從 bundle 取出物品
        if (action == ClickAction.SECONDARY && other.isEmpty()) {
            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.isEmpty()) return false;

            BundleContents.Mutable mutable = new BundleContents.Mutable(contents);
            ItemStack removed = mutable.removeOne();
            if (removed == null || removed.isEmpty()) return false;

            removed.setCount(1);

            if (!player.getInventory().add(removed)) {
                player.drop(removed, false);
            }

            bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
            return true;
        }

        // 放入物品  → 將物品從 other 放入 bundle
        if (other.isEmpty()) return false;

        // 先檢查儲存數量是否已達上限
        int stored = getUtilityTypes(bundle).size();
        if (!isAllowed(other, stored)) {
            return false;
        }

        // 檢查唯一性與 Curios 規則
        if (!canInsertUtility(bundle, other)) {
            return false;
        }

        BundleContents.Mutable mutable = new BundleContents.Mutable(
                bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY));

        int inserted = mutable.tryInsert(other);
        if (inserted > 0) {
            bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
            return true;
        }

        return false;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Example: with capacity 4 and 2 cores, fill is 0.5 and the width is (int) 6.5 = 6. The
        // clamp keeps an over-full bundle at 13, and the guard above avoids dividing by zero.
        int count = getUtilityTypes(stack).size();
        if (capacity <= 0) return 0;

        float fill = (float) count / capacity;
        fill = Mth.clamp(fill, 0.0f, 1.0f);

        return (int) (fill * 13);
    }
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        BundleContents bundlecontents = (BundleContents)stack.get(DataComponents.BUNDLE_CONTENTS);
        // The fullness line appears only when the contents component exists, and reuses the
        // vanilla bundle fullness text with the core count and capacity, e.g. 2/4.
        if (bundlecontents != null) {
            int i = getUtilityTypes(stack).size();
            tooltipComponents.add(Component.translatable("item.minecraft.bundle.fullness", new Object[]{i, capacity}).withStyle(ChatFormatting.GRAY));
        }
    }
}
