/*
 * Item form of a storage golem. Shift right-clicking a block spawns a golem of this item's tier on
 * the server, loads any entity data saved on the stack into it and uses up one item. The item also
 * acts as a Refined Storage upgrade destination, with a fixed name and the copper held golem as
 * its icon. Its tooltip shows the tier's stats and the health saved on the stack.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.Utils.ModEntityAttributes;
import com.brarenia.neoforge.Items;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class HeldGolemItem extends Item implements UpgradeDestination {

    /**
     * Indexes GolemTierData.TIERS both for spawned golems and for tooltip stats, so it must be 1
     * to 6.
     */
    public int tier = 1;

    public HeldGolemItem(int tier) {
        super(new Item.Properties());
        this.tier = tier;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();

        // Without sneaking the click returns PASS, so normal block interaction goes ahead.
        if (player != null && player.isShiftKeyDown()) {
            // The entity is created only on the server, while both sides return SUCCESS for the
            // sneaking click.
            if (!level.isClientSide) {
                // The block next to the clicked face, for example clicking the top of (0, 64, 0)
                // gives (0, 65, 0).
                BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
                StorageGolem golem = (StorageGolem) ((EntityType) ModEntityAttributes.STORAGE_GOLEM.get()).create(level);

                // The item is used up only when the entity was actually created.
                if (golem != null) {
                    golem.setTier(tier);
                    restoreContainers(golem, ctx.getItemInHand());
                    // Adding 0.5 centres the golem on the block in x and z, and it takes the
                    // player's yaw with zero pitch.
                    golem.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot(), 0.0F);
                    level.addFreshEntity(golem);
                    ctx.getItemInHand().shrink(1);
                }
            }

            return InteractionResult.SUCCESS;
        }

        return InteractionResult.PASS;
    }

    /**
     * Stacks without saved entity data leave the fresh golem as created; copyTag hands
     * loadFromCompound a copy, so the stack's stored data is not changed.
     */
    private void restoreContainers(StorageGolem golem, ItemStack stack) {
        if (stack.has(DataComponents.ENTITY_DATA)) {
            golem.loadFromCompound(stack.get(DataComponents.ENTITY_DATA).copyTag());
        }
    }

    @Override
    public Component getName() {
        return Component.literal("Any Refined Golem");
    }

    @Override
    public ItemStack getStackRepresentation() {
        return Items.INSTANCE.getHeldGolemCopper().getDefaultInstance();
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack itemStack) {
        return Optional.of(
                new HelpTooltipComponent(
                        Component.literal("Can be programmed with Golem AI Chips to transfer resources. Shift right-click to place")
                )
        );
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {

        if (stack.getItem() instanceof HeldGolemItem golemItem) {
            // Tier must be 1 to 6 for this lookup to find stats.
            GolemTierData.GolemTier tierData = GolemTierData.TIERS.get(golemItem.tier);

            int dmg = tierData.health();

            // Health falls back to the tier maximum unless saved entity data has a health entry,
            // so an Iron stack saved with 15 shows Health: 15/22.
            if (stack.has(DataComponents.ENTITY_DATA)) {
                CompoundTag tag = stack.get(DataComponents.ENTITY_DATA).copyTag();
                if (tag.contains("health")) {
                    dmg = tag.getInt("health");

                }
            }

            tooltip.add(Component.literal("Cargo Capacity: " + tierData.stack()).withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.literal("Armor: " + tierData.armor()).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("Health: " + dmg + "/" + tierData.health()).withStyle(ChatFormatting.RED));
            // Speed is scaled by 100 and truncated, so Copper's 0.20 shows as 20.
            tooltip.add(Component.literal("Speed: " + (int) (tierData.speed() * 100)).withStyle(ChatFormatting.AQUA));
        }
    }
}
