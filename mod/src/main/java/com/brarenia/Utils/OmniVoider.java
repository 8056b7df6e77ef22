/*
 * Item that, when right-clicked on the server, opens a nine-slot resource filter menu titled "Void
 * Resources", seeded from the stack's OmniFilterData. The vanilla use method turns the hand into a
 * Refined Storage slot reference, resolves it back to a stack and passes both to the
 * three-argument use. That method fills a filter container, opens ResourceFilterContainerMenu with
 * extra data for the client, and gives the opened menu the slot reference. The same filter data
 * feeds a ResourceTrackerTooltipComponent for the hover image.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.AbstractResourceFilterContainerMenu;
import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniVoider extends Item implements SlotReferenceHandlerItem{

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniVoider.class);

    public OmniVoider() {
        super(new Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // Only the server side with a running server does any work; the client falls through, and
        // both sides return consume.
        if (player instanceof final ServerPlayer serverPlayer && level.getServer() != null) {
            final SlotReference slotReference = RefinedStorageApi.INSTANCE.createInventorySlotReference(player, hand);
            // resolve gives an empty Optional when the reference does not lead to a stack, and
            // then no menu opens.
            slotReference.resolve(player).ifPresent((s) -> {
                use(serverPlayer,s, slotReference);
            });
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public ItemStack getDefaultInstance() {
        final var stack = super.getDefaultInstance();
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> builder, TooltipFlag flag) {
        builder.add(Component.literal("Voids resources in an Omni Grids storage").withStyle(ChatFormatting.RED));
        builder.add(Component.literal(""));
        builder.add(Component.literal("Right-click to configure up to 9 resources to void, then put this in an Omni Grids utility slot").withStyle(ChatFormatting.YELLOW));
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // A stack without the filter data component gets no tooltip image; otherwise its keys are
        // shown.
        final OmniFilterData data = stack.get(DataComponents.INSTANCE.getFilterData());

        if (data != null) {
            return Optional.of(new ResourceTrackerTooltipComponent(data.keys));
        }

        return Optional.empty();
    }

    public void use(ServerPlayer serverPlayer, ItemStack itemStack, SlotReference slotReference) {
        // Nine filter slots, indices 0 to 8, match the copy loop below and the limit stated in the
        // tooltip.
        ResourceContainer container = ResourceContainerImpl.createForFilter(9);

        OmniFilterData filterData = itemStack.get(DataComponents.INSTANCE.getFilterData());

        if (filterData != null) {
            // Copy up to 9 filtered resources into the container
            for (int i = 0; i < 9; i++) {
                PlatformResourceKey filteredResource = filterData.get(i);
                // Null positions are skipped and stay empty, and each key keeps its index, so a
                // key at index 4 lands in slot 4 even when slots 0 to 3 are empty.
                if (filteredResource != null) {
                    container.set(i, new ResourceAmount(filteredResource, 1));
                }
            }
        }

        // The server-side menu wraps this same container object, so edits made through the menu
        // change it directly.
        serverPlayer.openMenu(new SimpleMenuProvider(
                        (containerId, playerInv, x) -> new ResourceFilterContainerMenu(containerId, x, container, false),
                        Component.literal("Void Resources")),
                (buf) -> {
                    // This writer fills the buffer the client builds its menu from: the
                    // container's contents first, then an int 0, and the client has to read them
                    // in that order.
                    ResourceContainerData.STREAM_CODEC.encode(buf,
                            ResourceContainerData.of(container));
                    buf.writeInt(0);
                });

        // The pattern check makes sure the slot reference only goes to a filter menu, not to
        // whatever menu is open if openMenu did not replace it.
        if (serverPlayer.containerMenu instanceof AbstractResourceFilterContainerMenu<?> menu) {
            menu.setDisabledSlot(slotReference);
        }
    }
}
