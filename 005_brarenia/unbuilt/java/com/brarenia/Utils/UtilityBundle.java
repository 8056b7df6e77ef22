/*
 * Bundle item that holds only utility cores and pattern items, one item at a time, up to the
 * capacity set on each instance, and reads them back for other code. Inventory clicks go through
 * the two overrides: each checks the capacity with isAllowed, then the type rules with
 * canInsertUtility, and only then writes a rebuilt BundleContents component onto the stack. The
 * static readers walk that same component and return an empty list when it is absent. The tooltip
 * also shows an optional block target, which is kept in a separate data component.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityBundle  extends BundleItem {

    /**
     * Maximum number of stored stacks. getDefaultInstance maps it to a tier item, and getBarWidth
     * divides by it.
     */
    public int capacity;

    public UtilityBundle(int capacity){
        // A bundle never stacks with another, so each one carries its own contents component.
        super(new Properties().stacksTo(1));
        this.capacity=capacity;
    }

    /**
     * Passes only a utility core or a pattern, as a stack of exactly one, and only while the
     * bundle has room: with capacity 6, stored 5 passes and stored 6 fails. Duplicate types are
     * not checked here; canInsertUtility does that afterwards.
     */
    private boolean isAllowed(ItemStack stack, int stored) {
        return (stack.getItem() instanceof OmniUtilityItem ||
                stack.getItem() instanceof PatternItem)
                && stored < capacity
                && stack.getCount() == 1;
    }
    private static final org.slf4j.Logger LOGGER =
            LoggerFactory.getLogger(UtilityBundle.class);

    /**
     * Collects the type of each stored utility core in storage order and skips pattern items.
     */
    public static List<UtilityType> getUtilityTypes(ItemStack bundleStack) {
        List<UtilityType> list = new ArrayList<>();
        if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS)) {
            return list;
        } else {
            BundleContents contents =
                    bundleStack.get(DataComponents.BUNDLE_CONTENTS);

            for (ItemStack s : contents.items()) {
                if (s.getItem() instanceof OmniUtilityItem  util) {
                    list.add(util.getUtilityType());
                }
            }
            return list;
        }
    }
    /**
     * Wraps every pattern item in a MergedPattern with the level and the possibly null target,
     * without first checking that the pattern resolves.
     */
    public static List<MergedPattern> getMergedPatterns(ItemStack bundleStack, Level level, @Nullable OmniBlockTarget blockTarget) {
        List<MergedPattern> list = new ArrayList<>();
        if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS)) {
            return list;
        } else {
            BundleContents contents =
                    bundleStack.get(DataComponents.BUNDLE_CONTENTS);

            for (ItemStack s : contents.items()) {
                if (s.getItem() instanceof PatternItem  util) {
                    list.add(new MergedPattern(s,level,blockTarget));
                }
            }

            return list;
        }
    }
    public static List<Pattern> getRegularPatterns(ItemStack bundleStack, Level level) {
        List<Pattern> list = new ArrayList<>();
        if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS)) {
            return list;
        } else {
            BundleContents contents =
                    bundleStack.get(DataComponents.BUNDLE_CONTENTS);

            for (ItemStack s : contents.items()) {
                // Only patterns that resolve in this level are returned; the others are dropped
                // without notice.
                if (s.getItem() instanceof PatternItem  util&&util.getPattern(s,level).isPresent()) {
                    list.add(util.getPattern(s,level).get());
                }
            }

            return list;
        }
    }
    /**
     * Flattens the outputs of every resolvable stored pattern into one list, so a pattern with two
     * outputs adds two keys and the same key can appear more than once.
     */
    public static List<ResourceKey> getPatternOutputs(ItemStack bundleStack, Level level) {
        List<ResourceKey> list = new ArrayList<>();
        if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS)) {
            return list;
        } else {
            BundleContents contents =
                    bundleStack.get(DataComponents.BUNDLE_CONTENTS);

            for (ItemStack s : contents.items()) {
                if (s.getItem() instanceof PatternItem  util&&util.getPattern(s,level).isPresent()) {
                    Optional<Pattern> pattern=util.getPattern(s,level);
                    if (pattern.isPresent())
                        for (ResourceAmount res: pattern.get().layout().outputs())
                            list.add(res.resource());
                }
            }

            return list;
        }
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        BundleContents bundlecontents = stack.get(DataComponents.BUNDLE_CONTENTS);
        // Holding Control over a non-empty bundle shows the vanilla item grid. An empty bundle
        // always gets the help text, even with Control held.
        if (Screen.hasControlDown()&&bundlecontents != null&&!bundlecontents.isEmpty()) {
            return Optional.of(new BundleTooltip(bundlecontents));
        } else {

            OmniBlockTarget target=getTarget(stack);
            MutableComponent text=Component.literal("Stores up to " + capacity + " utility cores and crafting patterns. " +
                            "Hold ctrl to view contents")
            .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal("\n"))
                    .append(Component.literal("Drag onto or drop utility cores and patterns onto this to store them.\n ")
                            .withStyle(ChatFormatting.YELLOW))
            ;
            // With no stored target the text explains how to set one; with a target it names the
            // block, its position and its direction.
            if (target==null){
                text=text.append(Component.literal("Shift left-click a block to store a block target. " +
                    "Stored processing patterns send their inputs to this location if in block target range"));
            }
            else {
                text=text.append(Component.literal(target.getTarget().getDescription().getString()+" at "+target.getPosition()+" "+target.getDirection())
                        .withStyle(ChatFormatting.WHITE));
            }
            return Optional.of(new HelpTooltipComponent(text));
        }
    }


    /**
     * Type rules applied after isAllowed: patterns always pass. A utility core is refused when its
     * type is already stored, or when it is a curio type and any curio type is already stored.
     * Every other item is refused.
     */
    private boolean canInsertUtility(ItemStack bundleStack, ItemStack stackToInsert) {

        if (stackToInsert.getItem() instanceof PatternItem) {
            return true;
        }

        if (stackToInsert.getItem() instanceof OmniUtilityItem util) {

            UtilityType newType = util.getUtilityType();

            List<UtilityType> existing = getUtilityTypes(bundleStack);
            if (existing.contains(newType)) {
                return false;
            }

            // At most one curios utility per bundle
            if (isCurio(newType)) {
                if (hasCurioType(existing)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private boolean isCurio(UtilityType t) {
        return switch (t) {
            case CURIOS_1,
                    CURIOS_2,
                    CURIOS_3,
                    CURIOS_4,
                    CURIOS_5 -> true;
            default -> false;
        };
    }

    /**
     * The switch has no default branch, so any non-curio type falls through to the next element;
     * the method is true once any of CURIOS_1 to CURIOS_5 is found.
     */
    private boolean hasCurioType(List<UtilityType> types) {
        for (UtilityType t : types) {
            switch (t) {
                case CURIOS_1,
                        CURIOS_2,
                        CURIOS_3,
                        CURIOS_4,
                        CURIOS_5 -> {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no target has been stored in the mod's link component.
     */
    @Nullable
    private static OmniBlockTarget getTarget(ItemStack stack) {
        return stack.get(com.brarenia.neoforge.DataComponents.INSTANCE.getLink());
    }

    /**
     * Called when the bundle is held on the cursor and clicked onto a slot. Only right clicks are
     * handled here; returning false leaves the click to the normal slot behaviour.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack bundle, Slot slot, ClickAction action, Player player) {

        ItemStack slotStack = slot.getItem();

        // --- RIGHT CLICK EMPTY SLOT: remove one item ---
        if (action == ClickAction.SECONDARY && slotStack.isEmpty()) {

            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.isEmpty()) return false;

            BundleContents.Mutable mutable =
                    new BundleContents.Mutable(contents);

            // removeOne takes the first stored stack off this mutable copy; the bundle itself does
            // not change until the set call below.
            ItemStack removed = mutable.removeOne();

            if (removed != null && !removed.isEmpty()) {

                ItemStack stackToInsert = removed.copy();
                stackToInsert.setCount(1);

                ItemStack leftover = slot.safeInsert(stackToInsert);
                // The slot refused the item; the bundle keeps its old contents.
                if (!leftover.isEmpty()) return true;

                // The bundle is written back only after the slot has accepted the item, so a
                // refused insert loses nothing.
                bundle.set(DataComponents.BUNDLE_CONTENTS,
                        mutable.toImmutable());

                return true;
            }

            return false;
        }

        // --- RIGHT CLICK WITH ITEM: insert one item ---
        if (action == ClickAction.SECONDARY && !slotStack.isEmpty()) {

            int stored = getStoredCount(bundle);

            if (!isAllowed(slotStack, stored)) return false;

            if (!canInsertUtility(bundle, slotStack)) return false;

            BundleContents.Mutable mutable =
                    new BundleContents.Mutable(
                            bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS,
                                    BundleContents.EMPTY)
                    );

            // A result of zero means BundleContents refused the item; the component stays as it
            // was, and false lets the normal click run.
            int inserted = mutable.tryInsert(slotStack);

            if (inserted > 0) {
                bundle.set(DataComponents.BUNDLE_CONTENTS,
                        mutable.toImmutable());
                return true;
            }
        }

        return false;
    }

    /**
     * Called when another stack on the cursor is clicked onto this bundle in a slot. A right click
     * with an empty cursor takes one item out, and any click with a non-empty cursor tries to
     * store that stack. A left click with an empty cursor returns false, so the bundle is picked
     * up as usual.
     */
    @Override
    public boolean overrideOtherStackedOnMe(
            ItemStack bundle,
            ItemStack other,
            Slot slot,
            ClickAction action,
            Player player,
            SlotAccess access
    ) {

        // --- RIGHT CLICK EMPTY CURSOR: remove one item ---
        if (action == ClickAction.SECONDARY && other.isEmpty()) {

            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.isEmpty()) return false;

            BundleContents.Mutable mutable =
                    new BundleContents.Mutable(contents);

            ItemStack removed = mutable.removeOne();
            if (removed != null && !removed.isEmpty()) {

                ItemStack stackToGive = removed.copy();
                stackToGive.setCount(1);

                // The removed item goes into the player's inventory, or is dropped at the player
                // when the inventory is full. It never goes to the cursor, so the component is
                // updated unconditionally afterwards.
                if (!player.getInventory().add(stackToGive)) {
                    player.drop(stackToGive, false);
                }

                bundle.set(DataComponents.BUNDLE_CONTENTS,
                        mutable.toImmutable());

                return true;
            }

            return false;
        }

        if (other.isEmpty()) return false;

        int stored = getStoredCount(bundle);

        if (!isAllowed(other, stored)) return false;

        if (!canInsertUtility(bundle, other)) return false;

        BundleContents.Mutable mutable =
                new BundleContents.Mutable(
                        bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS,
                                BundleContents.EMPTY)
                );

        int inserted = mutable.tryInsert(other);

        if (inserted > 0) {
            bundle.set(DataComponents.BUNDLE_CONTENTS,
                    mutable.toImmutable());
            return true;
        }

        return false;
    }

    /**
     * Counts stored stacks, not the summed item counts, and gives 0 when the contents component is
     * missing.
     */
    public static int getStoredCount(ItemStack bundleStack) {
        BundleContents contents =
                bundleStack.get(DataComponents.BUNDLE_CONTENTS);

        return contents == null ? 0 : contents.size();
    }

    @Override
    public ItemStack getDefaultInstance() {
        ItemStack itemStack;
        // Capacity 6 gives tier 2, 10 gives tier 3 and 15 gives tier 4. Any other value falls back
        // to tier 1, and the new stack starts with empty contents.
        if (this.capacity==6){
            itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier2());
        }
        else if (this.capacity==10){
            itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier3());
        }
        else if (this.capacity==15){
            itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier4());
        }
        else
            itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier1());
        itemStack.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);

        return itemStack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        // Gives a stack without contents an empty component while it sits in an inventory, so the
        // fullness line and the Control tooltip have something to read.
        if (!stack.has(DataComponents.BUNDLE_CONTENTS)) {
            stack.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        }
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        int count = getStoredCount(stack);

        // A capacity of zero or below would divide by zero, so the bar stays empty.
        if (capacity <= 0) return 0;

        // The fill fraction is clamped to 0..1 and scaled to the 13-pixel bar: 3 of 6 gives 0.5 *
        // 13 = 6.5, which is truncated to 6.
        float fill = (float) count / (float) capacity;
        fill = Mth.clamp(fill, 0.0F, 1.0F);

        return (int) (fill * 13.0F);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        BundleContents bundlecontents = stack.get(DataComponents.BUNDLE_CONTENTS);
        // Shows the stored count against capacity using the vanilla bundle fullness text, but only
        // when the contents component exists.
        if (bundlecontents != null) {
            int i = getStoredCount(stack);
            tooltipComponents.add(Component.translatable("item.minecraft.bundle.fullness", i, this.capacity).withStyle(ChatFormatting.GRAY));
        }

    }


}
