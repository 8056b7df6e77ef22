/*
 * Item that copies a stored command preset (the commands and disabled data of OmniPresetData) into
 * the OmniCommandData cache of an Omni Grid's OmniStorageProxy. Right-clicking in the air targets
 * the grid item in the player's inventory that matches the preset's storage reference. Sneak-using
 * on a placed Omni Grid targets that block's proxy; it also hands the cache back with
 * setUpdatedData, marks the proxy and the block entity dirty, and shows particles. Changes happen
 * only on the server and are reported through action-bar messages.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack preset = player.getItemInHand(hand);

        // Client calls and stacks without preset data return pass with no effect.
        if (level.isClientSide() || !preset.has(DataComponents.INSTANCE.getPresetData())) {
            return InteractionResultHolder.pass(preset);
        }

        // The CData component is stripped before any lookup, so it is gone even when no grid is
        // found below.
        preset.remove(DataComponents.INSTANCE.CData());

        // The preset's own storage reference decides which grid in the inventory receives the
        // preset.
        UUID id = preset.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        final OmniPresetData presetData = preset.get(DataComponents.INSTANCE.getPresetData());

        ItemStack item = TransferUtils.findBrareNiaInInventory(id, player);
        // Reference comparison: this relies on findBrareNiaInInventory returning the
        // ItemStack.EMPTY constant itself on a miss.
        if (item == ItemStack.EMPTY) {
            player.displayClientMessage(Component.literal("Omni Grid not found!").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.pass(preset);
        }
        // The proxy is looked up with the matched grid item's own storage reference, not the
        // preset's id.
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        if (proxy == null) {
            player.displayClientMessage(Component.literal("Omni Grid storage not found!").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.pass(preset);
        }

        OmniCommandData cached = proxy.getCachedData();
        // Clones are assigned, so the cache does not hold the preset's own commands and disabled
        // objects; the block path below does the same.
        cached.commands = presetData.commands.clone();
        cached.disabledCommands = presetData.disabled.clone();

        player.swing(hand);
        player.displayClientMessage(Component.literal("Successfully loaded preset").withStyle(ChatFormatting.AQUA), true);
        return InteractionResultHolder.pass(preset);
    }

    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        if (player == null) return InteractionResult.FAIL;

        Level level = ctx.getLevel();

        // Applying to a block needs sneaking; a plain click returns PASS before the block is even
        // checked.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;

        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);

        if (be instanceof AbstractBrareNiaBlockEntity<?> omni) {
            ItemStack preset = ctx.getItemInHand();

            // Both sides return SUCCESS for an Omni Grid block, but only the server applies the
            // preset, and failures inside are reported by message, not by the result.
            if (!level.isClientSide) {
                applyPresetToBlockEntity(preset, omni, player, level);
            }

            return InteractionResult.SUCCESS;
        }

        return InteractionResult.PASS;
    }

    private void applyPresetToBlockEntity(ItemStack preset,
                                          AbstractBrareNiaBlockEntity<?> omni,
                                          Player player,
                                          Level level) {

        OmniPresetData presetData = preset.get(DataComponents.INSTANCE.getPresetData());
        // Without preset data there is nothing to copy, so the block is left untouched.
        if (presetData == null) {
            player.displayClientMessage(Component.literal("Preset contains no Omni data"), true);
            return;
        }

        // --- Get storage proxy ---
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES
                .get(omni.getStorageReference());
        if (proxy == null) {
            player.displayClientMessage(Component.literal("Omni Grid storage not found!").withStyle(ChatFormatting.RED), true);
            return;
        }

        OmniCommandData cached = proxy.getCachedData();
        cached.commands = presetData.commands.clone();
        cached.disabledCommands = presetData.disabled.clone();

        // Save updated data to proxy
        proxy.setUpdatedData(cached);
        proxy.setDirty(true);

        // Mark block entity dirty
        omni.markDataDirty();

        // Particle effect
        if (level instanceof ServerLevel sl) {
            // Six happy-villager particles centre on the top of the block, spread 0.2 on each axis
            // at speed 0.01; a block at (10, 64, -3) centres them on (10.5, 65.0, -2.5).
            sl.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    omni.getBlockPos().getX() + 0.5,
                    omni.getBlockPos().getY() + 1.0,
                    omni.getBlockPos().getZ() + 0.5,
                    6, 0.2, 0.2, 0.2, 0.01
            );
        }

        // Feedback to the player
        player.displayClientMessage(Component.literal("Preset applied to BrareNia"), true);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {

        // The help text is a single component built by appending segments with their own colours
        // and "\n" separators.
        MutableComponent text = Component.literal("Saves/Loads an Omni Grids configuration").withStyle(ChatFormatting.AQUA);
        text = text.append(Component.literal("\n"));
        text = text.append(Component.literal("Place in an Omni Grids utility slot to save its current command configuration").withStyle(ChatFormatting.YELLOW));
        text = text.append(Component.literal("\n"));
        text = text.append(Component.literal("Use this to load configuration to the Omni Grid in your inventory").withStyle(ChatFormatting.GREEN)).append(Component.literal(" or shift-click one placed in world").withStyle(ChatFormatting.GREEN));


        return Optional.of(new HelpTooltipComponent(text));
    }
}
