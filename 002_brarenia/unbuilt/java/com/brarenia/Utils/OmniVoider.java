/*
 * Defines an item that stores up to nine resource filter keys in its filter data component and
 * shows them in its tooltip. A right-click on the server resolves the held stack through a Refined
 * Storage slot reference and passes it to the handler use method. That method rebuilds a nine-slot
 * filter container from the stored keys and opens it through ResourceFilterExtendedMenu. The
 * tooltip image passes the keys without counts, so ResourceTooltipRenderer draws them as a single
 * row of icons.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.AbstractResourceFilterContainerMenu;
import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniVoider extends Item implements SlotReferenceHandlerItem
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OmniVoider.class);

	public OmniVoider() 
	{
		super(new Properties());
    }

	
	/**
	 * Runs the menu logic only on the server side, where player is a ServerPlayer, while the
	 * client returns the same consume result so both sides agree. If the slot reference no longer
	 * resolves to a stack, no menu opens.
	 */
	@Override
   public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) 
    {
        var itemStack = player.getItemInHand(hand);

        if (player instanceof ServerPlayer serverPlayer && level.getServer() != null)
        {
        	SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);

        	slotReference.resolve(player).ifPresent(s -> use(serverPlayer, s, slotReference));

        	
        }
        return InteractionResultHolder.consume(itemStack);
    }
	
	public ItemStack getDefaultInstance()
	{
		var itemStack = super.getDefaultInstance();
		return itemStack;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) 
	{
            lines.add(Component.literal("Voids resources in an Omni Grids storage").withStyle(ChatFormatting.RED));
            lines.add(Component.literal(""));
            lines.add(Component.literal("Right-click to configure up to 9 resources to void, then put this in an Omni Grids utility slot").withStyle(ChatFormatting.YELLOW));
    }
	
	 /**
	  * Returns an image only when the stack has filter data. The one-argument constructor leaves
	  * counts null, which selects the horizontal icon layout.
	  */
	 public Optional<TooltipComponent> getTooltipImage(ItemStack stack)
     {
		 OmniFilterData data = stack.get(DataComponents.INSTANCE.getFilterData());
		 if (data != null)
		 {
			 return Optional.of(new ResourceTrackerTooltipComponent(data.keys));
		 }
		 return Optional.empty();
     }

	 @Override
	 public void use(ServerPlayer serverPlayer, ItemStack itemStack, SlotReference slotReference)
	 {
		 // Each key is copied into the same slot index it holds in the filter data, with amount 1.
		 // A null key leaves its slot empty, and a stack without filter data opens an empty
		 // nine-slot filter.
		 ResourceContainer container = ResourceContainerImpl.createForFilter(9);
		 OmniFilterData slotLabels = itemStack.get(DataComponents.INSTANCE.getFilterData());
		 
		 if (slotLabels != null)
		 {
			 for (int i = 0; i < 9; ++i) 
			 {
				 PlatformResourceKey key = slotLabels.get(i);
				 if (key != null)
				 {
					 container.set(i, new ResourceAmount(key, 1));
				 }
	          }
		 }

		 // The check reads the menu that openMenu has just put on the player, so it must come
		 // after that call. It marks the slot holding this item as disabled in that menu.
		 Platform.INSTANCE.getMenuOpener().openMenu(serverPlayer, new ResourceFilterExtendedMenu(container));
         if (serverPlayer.containerMenu instanceof AbstractResourceFilterContainerMenu<?> menu) 
         {
             menu.setDisabledSlot(slotReference);
         }
	 }

}
