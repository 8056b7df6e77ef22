/*
 * Extends the regulator upgrade item with a restriction mode stored as a data component on the
 * stack. Using it while sneaking cycles the mode and shows it in the action bar. Plain use keeps
 * the parent's behaviour. Both tooltip methods treat a missing mode as INSERT_LIMIT. The hover
 * text adds the resource and amount from the parent's regulator state, and the tooltip image
 * explains the current mode.
 */
package com.brarenia.Regulator;

import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeRegistry;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeItem;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class OmniRegulator extends RegulatorUpgradeItem {
    public OmniRegulator(UpgradeRegistry registry) {
        super(registry);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level,
            Player player,
            InteractionHand hand
    ) {
        ItemStack stack = player.getItemInHand(hand);

        if (player.isShiftKeyDown()) {
            // Get the current mode (default to INSERT_LIMIT if absent)
            RestrictionMode mode = stack.get(DataComponents.INSTANCE.getRestrictionMode());
            if (mode == null) {
                // The next mode is VALUES[(id + 1) % length], so the last mode wraps to the first;
                // with three values, id 2 gives (2+1)%3 = 0. This requires each mode's id to equal
                // its position in VALUES.
                mode = RestrictionMode.INSERT_LIMIT;
            }

            // Cycle to next mode
            RestrictionMode next = RestrictionMode.VALUES[(mode.id() + 1) % RestrictionMode.VALUES.length];

            // Save new mode to item
            stack.set(DataComponents.INSTANCE.getRestrictionMode(), next);

            // Show feedback in the action bar
            if (!level.isClientSide) {
                // Only the server sends the message, so it shows once even though use runs on both
                // sides. The stack change itself runs on both.
                player.displayClientMessage(Component.literal("Restriction Mode: §e" + next.name()), true);
            }

            // Returning here means the parent's use, and its configuration screen, never runs
            // while sneaking.
            return InteractionResultHolder.success(stack);
        }

        // If not sneaking, call the default behavior (for config GUI)
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack getDefaultInstance() {
        ItemStack stack = super.getDefaultInstance();
        // Gives the default stack an explicit INSERT_LIMIT, the same value the other methods
        // assume when the component is absent.
        stack.set(DataComponents.INSTANCE.getRestrictionMode(), RestrictionMode.INSERT_LIMIT);
        return stack;
    }


    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        RestrictionMode mode = stack.get(DataComponents.INSTANCE.getRestrictionMode());
        if (mode == null) {
            mode = RestrictionMode.INSERT_LIMIT;
        }
        lines.add(Component.literal("Mode: ").append(Component.literal(mode.getDisplayName()).withStyle(ChatFormatting.YELLOW)));

        // This is Refined Storage's DataComponents, not the brarenia one imported above.
        if(stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState())) {
            RegulatorUpgradeState regulate = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState());
            // Resource and amount lines appear only when a resource is set. Because the fluid
            // branch adds nothing, a fluid shows only the Amount line.
            if (regulate.resource().isPresent()) {
                if(regulate.resource().get() instanceof ItemResource ir) {
                    lines.add(Component.literal("Resource: ")
                            .append(ir.toItemStack().getHoverName())
                            .withStyle(ChatFormatting.GREEN));
                } else if(regulate.resource().get() instanceof FluidResource resource) {
                    // Fluid resources get no resource line
                }
                // Show amount
                lines.add(Component.literal("Amount: " + regulate.amount())
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {

        RestrictionMode mode = stack.get(DataComponents.INSTANCE.getRestrictionMode());
        if (mode == null) {
            mode = RestrictionMode.INSERT_LIMIT;
        }

        // Dynamically build description
        Component modeName = Component.literal(mode.getDisplayName());
        Component desc;
        // Any mode other than the three listed cases falls through to the generic no-restriction
        // text.
        switch (mode) {
            case RestrictionMode.INSERT_LIMIT:
                desc = Component.literal("Insert: Prevents inserting resources beyond the configured limit.");
                break;
            case RestrictionMode.EXTRACT_FLOOR:
                desc = Component.literal("Extract: Prevents extracting resources if doing so would drop below the minimum amount.");
                break;
            case RestrictionMode.BOTH:
                desc = Component.literal("Both: Applies both insert and extract limits for this resource.");
                break;
            default:
                desc = Component.literal("No restriction mode active.");
        }

        // Construct tooltip with dynamic mode info
        Component full = Component.literal(
                "§ePlaced in an Omni Grids utility slot to add a restriction on how it handles a resource." +
                        " Right-click to configure resource and quantity, shift right-click to change mode. \n\n"
        ).append(desc);

        // The description is returned as a HelpTooltipComponent, shown as a tooltip image and not
        // as text lines.
        return Optional.of(new HelpTooltipComponent(full));
    }
}
