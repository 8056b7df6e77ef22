/*
 * An item that stacks to one and holds a storage-reference UUID that keys into
 * BrareNiaBlockItem.GLOBAL_STORAGES, so one remote addresses one Omni Grid proxy. On server-side
 * use it checks the cooldown, resolves the link and, when the proxy exists and is not dirty, opens
 * the grid's menu through onRemoteUse; the other outcomes go to onInvalidLink or onUnlinkedUse,
 * which only show a message. While held in the selected slot, every 60 game ticks it sends the
 * proxy's cached block targets to the player's client. On that same tick it adds energy stress to
 * the proxy if the player has the matching grid menu open. The tooltip shows range figures read
 * from the current config.
 */
package com.brarenia.StorageProxy;

import com.brarenia.customRender.OmniClientBlockPacket;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.AbstractBrareNiaEntity;
import com.brarenia.neoforge.InteractionUtils;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.content.DataComponents;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class OmniProxyRemoteItem extends Item {

    public OmniProxyRemoteItem() {
        super(new Properties()
                .stacksTo(1)
        );
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client returns success without any lookup; linking checks, cooldowns and menus are
        // all handled by the server branch below.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        if (player instanceof ServerPlayer serverPlayer) {

            // The cooldown is only started after a successful open, so failed uses can be retried
            // at once.
            if (player.getCooldowns().isOnCooldown(this)) {
                return InteractionResultHolder.fail(stack);
            }

            UUID gridId = getLinkedGrid(stack);

            // A null UUID means the stack carries no link component at all, which routes to
            // onUnlinkedUse rather than onInvalidLink.
            if (gridId != null) {
                OmniStorageProxy storage = BrareNiaBlockItem.GLOBAL_STORAGES.get(gridId);

                // A dirty proxy is handled exactly like a missing one: the user sees the
                // unavailable message and the use fails.
                if (storage != null && !storage.isDirty()) {
                    onRemoteUse(serverPlayer, stack, storage);
                    // 5 ticks is a quarter of a second at the standard 20 ticks per second, which
                    // blocks repeated opens while the menu is coming up.
                    player.getCooldowns().addCooldown(this, 5);
                    return InteractionResultHolder.success(stack);
                }

                onInvalidLink(serverPlayer, stack, gridId);
                return InteractionResultHolder.fail(stack);
            }

            onUnlinkedUse(serverPlayer, stack);
            return InteractionResultHolder.fail(stack);
        }

        return InteractionResultHolder.pass(stack);
    }

    /**
     * The block entity returned by validateRemote must be an AbstractBrareNiaEntity whose storage
     * reference matches this proxy's id. Anything else gets the not-found message. Failing the
     * interaction check returns quietly with no message.
     */
    protected void onRemoteUse(ServerPlayer player, ItemStack stack, OmniStorageProxy storage) {
        BlockEntity be = ModInitializer.validateRemote(storage, player);

        if (be instanceof AbstractBrareNiaEntity grid && storage.id.equals(grid.getStorageReference())) {
            if (!InteractionUtils.canInteractWithBlock(player, player.level(), be.getBlockPos(), Direction.UP)) return;

            Platform.INSTANCE.getMenuOpener().openMenu(player, grid);
        } else {
            player.displayClientMessage(
                    Component.literal("Omni Grid not found!"),
                    true
            );
        }
    }

    /**
     * The true flag sends the red text to the action bar above the hotbar rather than to chat.
     */
    protected void onUnlinkedUse(ServerPlayer player, ItemStack stack) {
        player.displayClientMessage(
                Component.literal("No Omni Grid linked")
                        .withStyle(ChatFormatting.RED),
                true
        );
    }

    /**
     * gridId and stack are accepted but not used; the message is the same for every unavailable
     * link.
     */
    protected void onInvalidLink(ServerPlayer player, ItemStack stack, UUID gridId) {
        player.displayClientMessage(
                Component.literal("Linked Omni Grid is unavailable")
                        .withStyle(ChatFormatting.RED),
                true
        );
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (level.isClientSide) return;

        if (entity instanceof ServerPlayer player) {
            if (!isSelected) return;
            // Runs once every 60 ticks: at game time 120 the remainder is 0 and work proceeds,
            // while at 121 to 179 it returns early.
            if (level.getGameTime() % 60 != 0) return;

            if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(stack.get(DataComponents.INSTANCE.getStorageReference()))) {
                // The stack's reference is read again here and resolves to the same proxy that
                // containsKey just confirmed.
                OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(stack.get(DataComponents.INSTANCE.getStorageReference()));

                // The packet pairs the proxy id with its cached block targets so the client can
                // refresh its block view for this grid.
                Platform.INSTANCE.sendPacketToClient(player, new OmniClientBlockPacket(proxxy.id, proxxy.getCachedData().blockTargets));

                // Having the linked grid's menu open adds proxy energy usage to its stress
                if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu && Objects.equals(menu.storageReference, proxxy.id)) {
                    // Stress rises by the configured proxy energy usage once per 60-tick pass, and
                    // only while the open menu's storage reference equals this proxy's id.
                    proxxy.stress += (float) com.brarenia.neoforge.Platform.getConfig().getBrareNia().getProxyEnergyUsage();
                }
            }
        }
    }

    /**
     * Returns the raw link component, or null when the stack has never been linked.
     */
    @Nullable
    protected UUID getLinkedGrid(ItemStack stack) {
        return stack.get(DataComponents.INSTANCE.getStorageReference());
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // Both range values are read from config on every call, so the tooltip follows config
        // changes without caching.
        int baseRange = com.brarenia.neoforge.Platform.getConfig().getBrareNia().getProxyBaseRange();
        int rangePerUpgrade = com.brarenia.neoforge.Platform.getConfig().getBrareNia().getProxyExtraRangePerUpgrade();

        Component text = Component.literal("Omni Proxy Remote")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal("\n"))
                .append(Component.literal("Allows remote access to a placed Omni Grid. Use this on a placed Omni Grid to link. \nYou may shift left-click block entities with this to register block targets on the linked Omni Grids behalf")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n\n"))
                .append(Component.literal("Range: ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(baseRange + " blocks")
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" base")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n"))
                .append(Component.literal(" + ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal((rangePerUpgrade + " blocks"))
                        .withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" per Range Upgrade")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n\n"))
                .append(Component.literal("Universal Accessor: ")
                        .withStyle(ChatFormatting.GOLD))
                .append(Component.literal("Ignores range limits")
                        .withStyle(ChatFormatting.GREEN));

        // The text is wrapped in a HelpTooltipComponent so it renders as a help panel rather than
        // as plain tooltip lines.
        return Optional.of(
                new HelpTooltipComponent(text)
        );
    }
}
