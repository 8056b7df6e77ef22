/*
 * Item that carries an Omni Grid command configuration in its CData component and pushes it into a
 * grid. Right-clicking in the air finds the matching grid item in the player's inventory by the
 * stack's storage reference and hands the data to TransferUtils.UpdatePlayerTransferCache.
 * Shift-clicking a placed grid block instead writes the data through updateOmniController, marks
 * the block dirty and spawns particles. applyPresetToExisting copies command slots and disabled
 * flags from one OmniCommandData into another in place.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaBlockEntity;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.OmniCommandData;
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

    public static void writePresetToItem(OmniCommandData source, ItemStack presetStack, UUID presetId) {
        if (source != null && !presetStack.isEmpty()) {
            return;
        }
    }

    /**
     * Returns existing unchanged when either side is null; otherwise overwrites its first 16
     * commands and disabled flags index by index, so both arrays need at least 16 entries. The
     * returned object is the same instance that was passed in.
     */
    public static OmniCommandData applyPresetToExisting(OmniCommandData existing, OmniCommandData preset) {
        if (existing == null || preset == null) return existing;
        for (int i = 0; i < 16; i++) {
            existing.commands[i] = preset.commands[i];
            existing.disabledCommands[i] = preset.disabledCommands[i];
        }
        return existing;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack preset = player.getItemInHand(hand);
        // Client calls and stacks without command data pass at once, so only a filled preset on
        // the server does any work.
        if (level.isClientSide() || !preset.has(DataComponents.INSTANCE.CData()))
            return InteractionResultHolder.pass(preset);

        // The storage reference comes from Refined Storage's DataComponents, while the command
        // data uses this mod's class of the same name, which is why one of them is fully
        // qualified.
        UUID id = preset.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        OmniCommandData data = preset.get(DataComponents.INSTANCE.CData());
        ItemStack item = TransferUtils.findBrareNiaInInventory(id, player);
        // This is an identity comparison, so the not-found case depends on findBrareNiaInInventory
        // returning that exact EMPTY constant.
        if (item == ItemStack.EMPTY) {
            player.displayClientMessage(Component.literal("Omni Grid not found!").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.pass(preset);
        }
        TransferUtils.UpdatePlayerTransferCache(item, level, id, data);
        player.swing(hand);
        player.displayClientMessage(Component.literal("Successfully loaded preset").withStyle(ChatFormatting.AQUA), true);
        // Returns pass even after a successful load; the hand swing is triggered explicitly just
        // above.
        return InteractionResultHolder.pass(preset);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        // A use with no player fails outright, since both the sneak check and the messages need
        // one.
        if (player == null) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        // Only sneaking clicks act on a block; a normal click passes.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;

        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);

        // Blocks that are not Omni Grid entities pass, so the click behaves as for an ordinary
        // item.
        if (!(be instanceof AbstractBrareNiaBlockEntity<?> omni))
            return InteractionResult.PASS;

        ItemStack preset = ctx.getItemInHand();

        // Both sides return SUCCESS, but the block entity is changed only on the server.
        if (!level.isClientSide)
            applyPresetToBlockEntity(preset, omni, player, level);

        return InteractionResult.SUCCESS;
    }



    /**
     * Writes the preset's data into the grid's controller and marks it dirty so the change is
     * saved; a stack without CData only gets a message and leaves the block untouched.
     */
    private void applyPresetToBlockEntity(
            ItemStack preset,
            AbstractBrareNiaBlockEntity<?> omni,
            Player player,
            Level level
    ) {

        OmniCommandData presetData = preset.get(DataComponents.INSTANCE.CData());
        if (presetData == null) {
            player.displayClientMessage(Component.literal("Preset contains no Omni data"), true);
            return;
        }

        omni.updateOmniController(presetData);
        omni.markDataDirty();

        // Six happy-villager particles appear centred on the block and one block above its base,
        // spread by 0.2 on each axis with speed 0.01.
        if (level instanceof ServerLevel sl) {
            sl.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    omni.getBlockPos().getX() + 0.5,
                    omni.getBlockPos().getY() + 1.0,
                    omni.getBlockPos().getZ() + 0.5,
                    6,
                    0.2, 0.2, 0.2,
                    0.01
            );
        }

        player.displayClientMessage(Component.literal("Preset applied to BrareNia"), true);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        // The whole help text is one Component, with newline literals separating the three styled
        // lines, wrapped in a HelpTooltipComponent.
        Component text = Component.literal("Saves/Loads an Omni Grids configuration")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal("\n"))
                .append(Component
                        .literal("Place in an Omni Grids utility slot to save its current command configuration")
                        .withStyle(ChatFormatting.YELLOW)).append(Component.literal("\n"))
                .append(Component
                        .literal("Use this to load configuration to the Omni Grid in your inventory")
                        .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" or shift-click one placed in world").withStyle(ChatFormatting.GREEN));
        return Optional.of(new HelpTooltipComponent(text));
    }
}
