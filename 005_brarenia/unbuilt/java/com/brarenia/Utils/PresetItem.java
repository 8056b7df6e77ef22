/*
 * Item that carries a saved command configuration and writes it onto an Omni Grid's cached command
 * data. Right-clicking in the air targets the grid item in the player's inventory that matches the
 * preset's storage reference. Sneak-using the item on a placed grid block entity targets that
 * block's grid instead. Both paths look the grid up in BrareNiaBlockItem.GLOBAL_STORAGES, replace
 * commands and disabledCommands from the OmniPresetData, and then persist the change or mark it
 * dirty. The work runs only on the server side.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PresetItem extends Item {

    public PresetItem() {
        super(new Properties());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack preset = player.getItemInHand(hand);
        if (!level.isClientSide() && preset.has(DataComponents.INSTANCE.getPresetData())) {
            // The CData component is cleared on every load attempt, even when no grid is found
            // afterwards.
            preset.remove(DataComponents.INSTANCE.CData());
            UUID storageId = preset.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
            OmniPresetData presetData = preset.get(DataComponents.INSTANCE.getPresetData());
            ItemStack item2 = TransferUtils.findBrareNiaInInventory(storageId,player);
            if (item2 == ItemStack.EMPTY){
                player.displayClientMessage(Component.literal("Omni Grid not found!").withStyle(ChatFormatting.RED),true);
                return InteractionResultHolder.pass(preset);
            }
            // The proxxy is looked up with the found grid item's own storage reference, not with
            // the preset's storageId.
            OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(item2.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
            if (proxxy == null) {
                player.displayClientMessage(Component.literal("Omni Grid not found!").withStyle(ChatFormatting.RED),true);
                return InteractionResultHolder.pass(preset);
            }
            OmniCommandData commandData = proxxy.getCachedData();
            commandData.commands = presetData.commands;
            commandData.disabledCommands = presetData.disabled;
            // The inventory path pushes the new data through TransferUtils and saves with
            // SaveProxxyInfo, while the block path below marks the proxxy and block entity dirty
            // instead.
            TransferUtils.UpdatePlayerTransferCache(item2, level, storageId, commandData);
            player.swing(hand);
            player.displayClientMessage(Component.literal("Successfully loaded preset").withStyle(ChatFormatting.AQUA), true);
            ModInitializer.SaveProxxyInfo(proxxy.uuid,level);
            return InteractionResultHolder.pass(preset);
        }
        return InteractionResultHolder.pass(preset);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        BlockPos pos = context.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AbstractBrareNiaBlockEntity<?> omni) {
            ItemStack preset = context.getItemInHand();
            if (!level.isClientSide) {
                applyPresetToBlockEntity(preset, omni, player, level);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    private void applyPresetToBlockEntity(ItemStack preset, AbstractBrareNiaBlockEntity<?> omni, Player player, Level level) {
        OmniPresetData presetData = preset.get(DataComponents.INSTANCE.getPresetData());
        // Without preset data, nothing on the grid is changed.
        if (presetData == null) {
            player.displayClientMessage(Component.literal("Preset contains no Omni data"), true);
            return;
        }
        OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(omni.getStorageReference());
        if (proxxy == null) {
            player.displayClientMessage(Component.literal("Omni Grid not found!").withStyle(ChatFormatting.RED), true);
            return;
        }
        OmniCommandData commandData = proxxy.getCachedData();
        commandData.commands = presetData.commands;
        commandData.disabledCommands = presetData.disabled;
        // The edited cached data is handed back with setUpdatedData, and then both the proxxy and
        // the block entity are flagged dirty.
        proxxy.setUpdatedData(commandData);
        proxxy.setDirty(true);
        omni.markDataDirty();
        if(level instanceof ServerLevel serverLevel){
            // Six particles, centered above the block and spread 0.2 on each axis, confirm the
            // apply.
            serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, omni.getBlockPos().getX() + 0.5, omni.getBlockPos().getY() + 1, omni.getBlockPos().getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.01);
        }
        player.displayClientMessage(Component.literal("Preset applied to BrareNia"), true);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        Component text = Component.literal("Saves/Loads an Omni Grids configuration").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("\n")).append(Component.literal("Place in an Omni Grids utility slot to save its current command configuration")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("\n")).append(Component.literal("Use this to load configuration to the Omni Grid in your inventory")
                        .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" or shift-click one placed in world").withStyle(ChatFormatting.GREEN));
        return Optional.of(new HelpTooltipComponent(text));
    }
}
