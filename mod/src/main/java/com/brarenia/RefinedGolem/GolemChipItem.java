/*
 * Defines a chip item that stacks to one and carries an AI type, a title and a description, while
 * each stack's data components hold a linked block target and an amount filter. getAIData turns a
 * linked chip stack into a GolemAIData and returns null for unlinked stacks or other items. Using
 * the chip on the server copies up to nine stored filter amounts into a new filter container,
 * opens a resource filter menu on that container, and then disables the chip's own slot in the
 * menu. Tooltips show the title, the description, a hint when no target is set, and a tracker
 * image when filter data exists.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.StorageProxy.AbstractResourceFilterContainerMenu;
import com.brarenia.StorageProxy.ChipAIType;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.ResourceTrackerTooltipComponent;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class GolemChipItem extends Item implements SlotReferenceHandlerItem{
    public ChipAIType type;
    private String title;
    private String description;
    public GolemChipItem(ChipAIType type, String title, String description) {
        // Each stack holds one chip, so a chip slot already holding an identical chip has no space
        // left to merge into.
        super(new Properties().stacksTo(1));
        this.type = type;
        this.title = title;
        this.description = description;

    }
    @Nullable
    public static GolemAIData getAIData(ItemStack itemStack){
        if(itemStack.getItem() instanceof GolemChipItem chip){
            OmniBlockTarget destination = itemStack.get(DataComponents.INSTANCE.getLink());
            // A stack with no link component yields null even when it has filter data, so filter
            // data alone never produces AI data.
            if(destination == null){
                return null;
            }


            OmniAmountFilterData data = itemStack.get(DataComponents.INSTANCE.getFilterAmountData());
            List<ResourceAmount> resourceAmountList = new ArrayList<>();
            // Missing filter data gives an empty list, and null filter entries are dropped so the
            // list holds only amounts that are set.
            if(data != null) {
                for(ResourceAmount ra : data.keys){
                    if(ra != null) resourceAmountList.add(ra);
                }
            }
            return new GolemAIData(destination, resourceAmountList, chip.type);
        }
        return null;
    }
    public void setRuns(int number, ItemStack stack){

    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        OmniAmountFilterData data = stack.get(DataComponents.INSTANCE.getFilterAmountData());
        OmniBlockTarget target = stack.get(DataComponents.INSTANCE.getLink());
        Item item = null;
        BlockPos position = null;
        // The link is optional here: without it the tracker gets a null item and position, but the
        // image is still returned whenever filter data exists.
        if(target != null){
            item = target.getTarget();
            position = target.getPosition();
        }

        if (data != null) {
            return Optional.of(new ResourceTrackerTooltipComponent(data, item, position));
        }
        return Optional.empty();
    }


    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        OmniBlockTarget target = stack.get(DataComponents.INSTANCE.getLink());
        lines.add(Component.literal(this.title).withStyle(ChatFormatting.GREEN));
        // Blank literal lines separate the title, the description and the hint, and the hint
        // appears only while the stack has no link component.
        lines.add(Component.literal(""));
        lines.add(Component.literal(this.description).withStyle(ChatFormatting.YELLOW));
        lines.add(Component.literal(""));
        if(target == null){
            lines.add(Component.literal("No target location configured. Shift left-click a block to set a target").withStyle(ChatFormatting.YELLOW));
        }
    }


    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Both sides return consume for the held stack, but only a server player with a running
        // server goes on to resolve the slot and open the menu.
        if(player instanceof ServerPlayer serverPlayer && level.getServer() != null){
            // The slot reference records which inventory slot holds the chip, and if it no longer
            // resolves to a stack, no menu opens.
            SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);
            slotReference.resolve(player).ifPresent(s ->{
                this.use(serverPlayer, s, slotReference);
            });
        }

        return InteractionResultHolder.consume(stack);
    }

    public void use(ServerPlayer serverPlayer, ItemStack itemStack, SlotReference slotReference){
        // The container always has nine filter slots to match the nine indices read below, and an
        // index with no stored amount stays empty.
        ResourceContainer container = ResourceContainerImpl.createForFilter(9);
        OmniAmountFilterData filterData = itemStack.get(DataComponents.INSTANCE.getFilterAmountData());

        if(filterData != null){
            for(int i = 0; i < 9; i++){
                ResourceAmount key = filterData.get(i);
                if(key != null) container.set(i, key);
            }
        }

        serverPlayer.openMenu(
                new SimpleMenuProvider(
                    (id, inv, p) ->
                            new ResourceFilterContainerMenu(id, p, container,  true),
                        Component.literal("Golem AI Chip")
                ), buf -> {
                    ResourceContainerData.STREAM_CODEC.encode(buf, ResourceContainerData.of(container));
                    // The buffer carries the encoded container data followed by an int, so the
                    // client side must read both in that order.
                    buf.writeInt(1);
                });
        // If opening succeeded, the player's current menu is the new filter menu, and it receives
        // the chip's slot reference as its disabled slot; any other menu type is left alone.
        if(serverPlayer.containerMenu instanceof AbstractResourceFilterContainerMenu<?> menu){
            menu.setDisabledSlot(slotReference);
        }
    }
}
