/*
 * Item that saves and restores an Omni Grid's storage reference. If the off-hand holds a grid with
 * a reference and the key has none, the key copies it and starts to glint. If the key already has
 * a different reference, the server moves the key's storage contents into a new disk storage,
 * points both items at it and clears the main hand. Its tooltip text depends on whether a
 * reference is already stored.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.BrareNiaBlockItem;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.content.Items;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class OmniBackupKey extends Item {
    public OmniBackupKey() {
        super(new Properties());
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        Component text;
        if(stack.has(DataComponents.INSTANCE.getStorageReference())) {
            text = Component.literal( "Right-click with an Omni Grid in your off-hand to load the back up");
        } else {
            text = Component.literal( "Right-click with an Omni Grid in your off-hand to backup its storage reference");
        }
        return Optional.of(new HelpTooltipComponent(text));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level,
            Player player,
            InteractionHand hand
    ) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack offhand = player.getOffhandItem();

        // Acts only when the off-hand holds an BrareNiaBlockItem with a storage reference;
        // otherwise use just returns success.
        if(offhand.getItem() instanceof BrareNiaBlockItem && offhand.has(DataComponents.INSTANCE.getStorageReference())) {
            // This is the grid's reference, compared below with the one saved on the key.
            UUID data = offhand.get(DataComponents.INSTANCE.getStorageReference());
            if(!stack.has(DataComponents.INSTANCE.getStorageReference())) {
                player.displayClientMessage(Component.literal("Backup Created!").withStyle(ChatFormatting.GREEN), true);
                // Reads the component a second time rather than reusing data; the value is the
                // same.
                stack.set(DataComponents.INSTANCE.getStorageReference(), offhand.get(DataComponents.INSTANCE.getStorageReference()));

                stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                return InteractionResultHolder.success(stack);
            }

            UUID backup = stack.get(DataComponents.INSTANCE.getStorageReference());
            // The grid already points at the saved storage, so there is nothing to restore and
            // nothing changes.
            if(data.equals(backup)) {
                return InteractionResultHolder.success(stack);
            } else if(!player.level().isClientSide()) {
                transferData(offhand, stack, player);
                player.displayClientMessage(Component.literal("Data transferred!").withStyle(ChatFormatting.GREEN), true);

                // The key must be in the main hand here, since the off-hand holds the grid, so
                // clearing MAINHAND uses up the key after the restore.
                player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                return InteractionResultHolder.consume(stack);
            }
        }
        return InteractionResultHolder.success(stack);
    }

    /**
     * Moves the card's stored contents into a new disk storage, then points both grid and card at
     * it. The card's reference must exist in the repository, or the get() throws. Without a
     * reference, the grid is returned unchanged.
     */
    public ItemStack transferData(ItemStack grid, ItemStack card, Player player)
    {
        DataComponents rsData = DataComponents.INSTANCE;
        if(!card.has(rsData.getStorageReference())) return grid;

        // A fresh storage disk is ticked to obtain a new storage reference
        ItemStack virtualDisk = new ItemStack(Items.INSTANCE.getItemStorageDisk(ItemStorageVariant.ONE_K));
        Level level = player.level();
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        SerializableStorage optStorage = repo.get(card.get(rsData.getStorageReference())).get();
        // The disk is ticked as if in slot 0 and not selected.
        virtualDisk.inventoryTick(level, player, 0, false);

        UUID newRef = virtualDisk.get(rsData.getStorageReference());
        repo.get(newRef);

        // Everything stored moves, the grid's carrier item and any other resource; an empty
        // storage moves nothing.
        Optional<SerializableStorage> rep = repo.get(newRef);
        // Entries are copied into an array first, so extracting inside the loop does not walk the
        // collection it is changing.
        for (ResourceAmount stored : optStorage.getAll().toArray(new ResourceAmount[0])) {
            ResourceKey virtual = stored.resource();
            // Inserts the amount actually extracted, not the listed amount, so a partial extract
            // moves only what left the old storage.
            long moved = optStorage.extract(virtual, stored.amount(), Action.EXECUTE, Actor.EMPTY);
            rep.get().insert(virtual, moved, Action.EXECUTE, Actor.EMPTY);
        }

        // Both stacks get the new reference, so the grid reads the new storage and the key matches
        // it. The old storage is not removed here.
        grid.set(rsData.getStorageReference(), newRef);
        card.set(rsData.getStorageReference(), newRef);
        return grid;
    }
}
