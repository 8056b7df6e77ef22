/*
 * Implements a bundle item that holds single utility cores and crafting patterns in the vanilla
 * bundle contents component, up to a per-tier capacity. Both click handlers follow one path. A
 * secondary click with nothing to insert takes out one stored stack. Otherwise the offered stack
 * must pass isAllowed (kind, count of one, free space) and canInsertUtility (unique utility type,
 * at most one curio type) before tryInsert writes new contents back. Static helpers read the same
 * component and return empty lists when it is absent.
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

public class UtilityBundle extends BundleItem
{
	/**
	 * Maximum number of stored stacks. getDefaultInstance maps 6, 10, 15 and 30 to tiers 2 to 5
	 * and any other value to tier 1.
	 */
	public int capacity;

	public UtilityBundle(int capacity)
	{
		super(new Item.Properties().stacksTo(1));
		this.capacity = capacity;
	}

	/**
	 * Checks the item kind, free space and a stack count of exactly one, so a stack of several
	 * patterns is refused rather than split. With capacity 6, five stored stacks still allow one
	 * more, and six refuse it.
	 */
	private boolean isAllowed(ItemStack stack, int stored)
	{
	    return (stack.getItem() instanceof OmniUtilityItem
	         || stack.getItem() instanceof PatternItem) && stored < this.capacity
	    		&& stack.getCount() == 1;
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UtilityBundle.class);
	
	/**
	 * Collects the utility type of each stored utility core in contents order and ignores
	 * patterns; canInsertUtility uses this list to find types already present.
	 */
	public static List<UtilityType> getUtilityTypes(ItemStack bundleStack)
    {
	    List<UtilityType> list = new ArrayList<>();
	    if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS))
	    {
	        return list;
	    }

	    BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);

	    for (ItemStack s : contents.items())
	    {
	        if (s.getItem() instanceof OmniUtilityItem util)
	        {
	            list.add(util.getUtilityType());
	        }
	    }

	    return list;
    }
	
	/**
	 * Wraps each stored pattern stack, whether or not it resolves to a pattern, in a MergedPattern
	 * together with the level and the optional block target.
	 */
	public static List<MergedPattern> getMergedPatterns(ItemStack bundleStack, Level level, @Nullable OmniBlockTarget blockTarget)
    {
	    List<MergedPattern> list = new ArrayList<>();

	    if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS))
	    {
	        return list;
	    }

	    BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);

	    for (ItemStack s : contents.items())
	    {	    	
	    	if (s.getItem() instanceof PatternItem util)
	        {
	    		
	            list.add(new MergedPattern(s, level, blockTarget));
	        }
	    }

	    return list;
    }
	
	/**
	 * Returns only the patterns that resolve for this level, so the list can be shorter than the
	 * number of stored pattern stacks.
	 */
	public static List<Pattern> getRegularPatterns(ItemStack bundleStack, Level level)
    {
	    List<Pattern> list = new ArrayList<>();

	    if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS))
	    {
	        return list;
	    }

	    BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);

	    for (ItemStack s : contents.items())
	    {	    	
	    	if (s.getItem() instanceof PatternItem util && util.getPattern(s, level).isPresent())
	        {
	            list.add(util.getPattern(s, level).get());
	        }
	    }

	    return list;
    }
	
	/**
	 * Flattens the outputs of every resolvable stored pattern into one list and keeps duplicates:
	 * two patterns that output the same resource add its key twice.
	 */
	public static List<ResourceKey> getPatternOutputs(ItemStack bundleStack, Level level)
    {
	    List<ResourceKey> list = new ArrayList<>();

	    if (!bundleStack.has(DataComponents.BUNDLE_CONTENTS))
	    {
	        return list;
	    }

	    BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);

	    for (ItemStack s : contents.items())
	    {	    	
	    	if (s.getItem() instanceof PatternItem util && util.getPattern(s, level).isPresent())
	        {
	    		Optional<Pattern> pattern = util.getPattern(s, level);
	    		if (pattern.isPresent())
	    		{
		    		for (ResourceAmount res : pattern.get().layout().outputs())
		    		{
		    			list.add(res.resource());
		    		}
	    		}
	        }
	    }

	    return list;
    }

	/**
	 * Holding control with a non-empty bundle shows the vanilla bundle contents image. In every
	 * other case it shows help text that either names the stored block target, with its position
	 * and direction, or explains how to set one when none is stored.
	 */
	public Optional<TooltipComponent> getTooltipImage(ItemStack stack) 
	{
		BundleContents bundlecontents = stack.get(DataComponents.BUNDLE_CONTENTS);
				
		if (Screen.hasControlDown() && bundlecontents != null && !bundlecontents.isEmpty())
		{
			return Optional.of(new BundleTooltip(bundlecontents));
		}
		else
		{
			OmniBlockTarget target = getTarget(stack);
			MutableComponent text = Component.literal("Stores up to " + capacity +" utility cores and crafting patterns. Hold ctrl to view contents").withStyle(ChatFormatting.AQUA);   
			text = text.append(Component.literal("\n"));
			text = text.append(Component.literal("Drag onto or drop utility cores and patterns onto this to store them.\n").withStyle(ChatFormatting.YELLOW));
			if (target == null)
			{
				text = text.append(Component.literal("Shift left-click a block to store a block target. Stored processing patterns send their inputs to this location if in block target range"));
			}
			else
			{
				text = text.append(Component.literal(target.getTarget().getDescription().getString() + " at " + target.getPosition() + " " +target.getDirection()).withStyle(ChatFormatting.WHITE));
			}
			return Optional.of(new HelpTooltipComponent(text));
		}
	}

	
	/**
	 * Patterns pass here with no further checks; capacity and count are left to isAllowed, which
	 * both callers run first.
	 */
	private boolean canInsertUtility(ItemStack bundleStack, ItemStack stackToInsert)
	{
	    // أي Pattern مسموح
	    if (stackToInsert.getItem() instanceof PatternItem)
	    {
	        return true;
	    }

	    if (stackToInsert.getItem() instanceof OmniUtilityItem util)
	    {
	        // The five curio types count as one group. With CURIOS_1 stored, CURIOS_2 is refused
	        // even though the types differ, and a second core of any exact type already present is
	        // refused by the contains check.
	        UtilityType newType = util.getUtilityType();

	        List<UtilityType> existing = getUtilityTypes(bundleStack);

	        // ✅ نوع واحد بس من كل أداة
	        if (existing.contains(newType))
	        {
	            return false;
	        }

	        // ✅ السماح بدمج كوريوز جديدة لو مفيش واحدة مسبقاً
	        if (isCurio(newType) && hasCurioType(existing))
	        {
	            return false;
	        }

	        return true;
	    }

	    return false;
	}
	
	private boolean isCurio(UtilityType t)
	{
	    return switch (t)
	    {
	        case CURIOS_1,
	             CURIOS_2,
	             CURIOS_3,
	             CURIOS_4,
	             CURIOS_5 -> true;
	        default -> false;
	    };
	}
	
	private boolean hasCurioType(List<UtilityType> types)
	{
	    for (UtilityType t : types)
	    {
	        if (isCurio(t))
	        {
	            return true;
	        }
	    }
	    return false;
	}

	// target tracing
	@Nullable
	private static OmniBlockTarget getTarget(ItemStack stack)
	{
		// Reads the block target link component, which is null when no target has been stored on
		// this stack.
		return stack.get(com.brarenia.neoforge.DataComponents.INSTANCE.getLink());
	}
	


    /**
     * Handles the bundle on the cursor being clicked onto a slot. A secondary click on an empty
     * slot moves one stored stack into that slot. A secondary click on a filled slot tries to pull
     * that slot's stack into the bundle. Primary clicks return false, so the click is not treated
     * as handled.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack bundle, Slot slot, ClickAction action, Player player)
    {
        ItemStack slotStack = slot.getItem();

        if (action == ClickAction.SECONDARY && slotStack.isEmpty())
        {
            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.isEmpty())
            {
                return false;
            }
            // Removal works on a mutable copy, so returning before bundle.set leaves the stored
            // contents unchanged, for example when the slot cannot take the removed stack.
            BundleContents.Mutable mutable = new BundleContents.Mutable(contents);

            ItemStack removed = mutable.removeOne();
            if (removed != null && !removed.isEmpty())
            {
                removed.setCount(1);
                if (!slot.safeInsert(removed).isEmpty())
                {
                    return false;
                }
                bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
                return true;
            }

            return false;
        }

        if (action == ClickAction.SECONDARY && !slotStack.isEmpty())
        {
            int stored = getStoredCount(bundle);

            if (!isAllowed(slotStack, stored))
            {
                return false;
            }
            if (!canInsertUtility(bundle, slotStack))
            {
            	return false;
            }
            
            BundleContents.Mutable mutable =
                new BundleContents.Mutable(bundle.getOrDefault(
                    DataComponents.BUNDLE_CONTENTS,
                    BundleContents.EMPTY));

            // Only a positive inserted count writes the updated contents back; a result of zero
            // leaves the bundle as it was.
            int inserted = mutable.tryInsert(slotStack);

            if (inserted > 0)
            {
                bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
                return true;
            }
        }

        return false;
    }

    /**
     * Handles another stack, or an empty cursor, being clicked onto the bundle in a slot. A
     * secondary click with an empty cursor takes one stored stack out into the player's inventory.
     * Any non-empty cursor stack, with either click, goes through the same insertion checks as
     * overrideStackedOnOther.
     */
    @Override
    public boolean overrideOtherStackedOnMe(
            ItemStack bundle,
            ItemStack other,
            Slot slot,
            ClickAction action,
            Player player,
            SlotAccess access)
    {
        // 🖱️ PICK UP item_______________________________________________
        if (action == ClickAction.SECONDARY && other.isEmpty())
        {
            BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
            if (contents == null || contents.isEmpty())
            {
            	return false;
            }

            BundleContents.Mutable mutable = new BundleContents.Mutable(contents);

            ItemStack removed = mutable.removeOne();
            if (removed != null && !removed.isEmpty())
            {
                removed.setCount(1);

                // When the inventory has no room, the stack is dropped at the player instead, so
                // the removal is always committed once a stack has been taken out.
                if (!player.getInventory().add(removed))
                {
                    player.drop(removed, false);
                }
                bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
                return true;
            }

            return false;
        }

        // -----------------------------------------
        // 🖱️ INSERT item into bundle
        // -----------------------------------------
        if (other.isEmpty())
        {
            return false;
        }

        int stored = getStoredCount(bundle);
        if (!isAllowed(other, stored))
        {
        	return false;
        }
        
        if (!canInsertUtility(bundle, other))
        {
        	return false;
        }
        
        
        
        BundleContents.Mutable mutable =
            new BundleContents.Mutable(bundle.getOrDefault(
                DataComponents.BUNDLE_CONTENTS,
                BundleContents.EMPTY));

        int inserted = mutable.tryInsert(other);

        if (inserted > 0)
        {
            bundle.set(DataComponents.BUNDLE_CONTENTS, mutable.toImmutable());
            return true;
        }

        return false;
    }

	 /**
	  * Counts stored stacks rather than items, and treats a missing component as zero.
	  */
	 public static int getStoredCount(ItemStack bundleStack)
	    {
	        BundleContents contents = bundleStack.get(DataComponents.BUNDLE_CONTENTS);
	        return contents == null ? 0 : contents.size();
	    }
	    
	 /**
	  * Picks the tier item from capacity and gives it an explicit empty contents component, so the
	  * new stack starts with the component that the click handlers and tooltips read.
	  */
	 public ItemStack getDefaultInstance()
		{
			
			ItemStack itemStack;
			
			if (this.capacity == 6)
			{
				itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier2());
			}
			else if (this.capacity == 10)
			{
				itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier3());
			}
			else if (this.capacity == 15)
			{
				itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier4());
			}
			else if (this.capacity == 30)
			{
				itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier5());
			}
			else
			{
				itemStack = new ItemStack(Items.INSTANCE.getUtilityBundleTier1());
			}
			
			
			// Start with empty bundle contents
				itemStack.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
			return itemStack;
		}
	 
	 /**
	  * Adds an empty contents component to any stack that lacks one on each tick it spends in an
	  * entity's inventory, so stacks created elsewhere also gain it.
	  */
	 @Override
	 public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected)
	 {
	     if (!stack.has(DataComponents.BUNDLE_CONTENTS))
	     {
	         stack.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
	     }
	 }
	 
	 /**
	  * Scales the stored count to the bar width. For example, 3 of 6 gives 0.5 times 13, which
	  * truncates to 6, and a count above capacity is clamped to a full bar. A capacity of zero or
	  * below yields an empty bar.
	  */
	 @Override
	 public int getBarWidth(ItemStack stack)
	 {
	     int count = getStoredCount(stack);

	     if (capacity <= 0) return 0;

	     float fill = (float) count / (float) capacity;
	     fill = Mth.clamp(fill, 0.0f, 1.0f);

	     return (int)(fill * 13); // 13 = معيار vanilla
	 }
	 
	    /**
	     * Adds the vanilla bundle fullness line as stored count over capacity, and adds nothing
	     * when the stack has no contents component.
	     */
	    @Override
	    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag)
	    {
	        BundleContents bundlecontents = stack.get(DataComponents.BUNDLE_CONTENTS);
	        if (bundlecontents != null)
	        {
	        	int i = getStoredCount(stack);
	        	tooltipComponents.add(
			              Component.translatable("item.minecraft.bundle.fullness", new Object[]{i, capacity})
			                  .withStyle(ChatFormatting.GRAY)
			          );
	        }
	    }
}
