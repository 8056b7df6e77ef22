/*
 * Defines a single-stack chip item that stores a linked block target and a resource filter as data
 * components, and exposes them to golem logic. Using the chip on the server resolves the held slot
 * and opens a nine-slot filter menu seeded from the stored filter. It then hands the slot
 * reference to that menu, so the edited filter is written back to the chip when the menu closes.
 * getAIData turns a linked chip into GolemAIData for callers. The tooltip methods show the stored
 * keys, the chip's title and description, and either the target or a hint for setting one.
 */
package com.brarenia.StorageProxy;

import com.brarenia.Utils.NamedResourceFilter;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.ResourceTrackerTooltipComponent;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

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

public class GolemChipItem extends Item implements SlotReferenceHandlerItem {

    /**
     * Set once per item instance and copied into every GolemAIData built from a stack of this
     * item.
     */
    public ChipAIType type;
    private String title;
    private String description;
    public GolemChipItem(ChipAIType type,String title,String description) {
        super(new Item.Properties().stacksTo(1));
        this.type = type;
        this.title = title;
        this.description = description;
    }

    @Nullable
    public static GolemAIData getAIData(ItemStack itemStack){
        if(itemStack.getItem() instanceof GolemChipItem chip){
            OmniBlockTarget destination = itemStack.get(DataComponents.INSTANCE.getLink());
            if(destination == null){
                return null;
            }
            OmniFilterData data = itemStack.get(DataComponents.INSTANCE.getFilterData());
            // A new ArrayList is filled from the component's array, so the record holds its own
            // list rather than a view of that array.
            List<ResourceKey> resourceAmountList = new ArrayList<>();
            if(data != null){
                resourceAmountList.addAll(Arrays.asList(data.keys));
            }
            return new GolemAIData(destination,resourceAmountList,chip.type);
        }
        return null;
    }
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        OmniFilterData data =  stack.get(DataComponents.INSTANCE.getFilterData());
        if (data != null) {
            return Optional.of(new ResourceTrackerTooltipComponent(data.keys));
        }
        return Optional.empty();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        OmniBlockTarget target = stack.get(DataComponents.INSTANCE.getLink());
        lines.add(Component.literal(title).withStyle(ChatFormatting.RED));
        lines.add(Component.literal(""));
        lines.add(Component.literal(description).withStyle(ChatFormatting.YELLOW));
        if(target == null){
            lines.add(Component.literal("No target location configured. Shift left-click a block to set a target").withStyle(ChatFormatting.YELLOW));
        }else{
            lines.add(Component.literal("Target:"+target.getTarget().asItem().getDefaultInstance().getHoverName().getString()+" at "+ target.getPosition() + " in " + target.getDimensionSafe().location()).withStyle(ChatFormatting.YELLOW));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer&&level.getServer()!=null) {
            SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);
            slotReference.resolve(player).ifPresent(s -> {
                use(serverPlayer,s,slotReference);
            });
        }
        return InteractionResultHolder.consume(stack);
    }
    /**
     * Each stored key is placed in the matching slot with an amount of 1, and slots whose key is
     * null stay empty. Nine slots are read, which matches the container size.
     */
    public void use(ServerPlayer serverPlayer,ItemStack itemStack, SlotReference slotReference){
        ResourceContainer container = ResourceContainerImpl.createForFilter(9);
        OmniFilterData filterData = itemStack.get(DataComponents.INSTANCE.getFilterData());
        if(filterData!=null) {
            for (int i = 0; i < 9; i++) {
                PlatformResourceKey key = filterData.get(i);
                if (key != null) {
                    container.set(i, new ResourceAmount(key, 1));
                }
            }
        }
        Platform.INSTANCE.getMenuOpener().openMenu(
                serverPlayer,
                new NamedResourceFilter(
                       Component.literal("Golem AI Chip"), container
                )
        );
        // This check runs after openMenu because containerMenu only points at the new menu once it
        // has opened. Without setDisabledSlot, the edits are not saved back to the chip.
        if (serverPlayer.containerMenu instanceof AbstractResourceFilterContainerMenu<?> menu) {
            menu.setDisabledSlot(slotReference);
        }
    }
}
