/*
 * Plain item for a utility core that holds a UtilityType together with a title and a description.
 * It shows these as a three-line help tooltip: a fixed purple heading, then the green title, then
 * the grey description.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class OmniUtilityItem extends Item {
    /**
     * Type, title and description are set once in the constructor and never change afterwards.
     */
    private final UtilityType type;
    private final String title;
    private final String description;

    public OmniUtilityItem(UtilityType type, String title, String description) {
        super(new Properties());
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public UtilityType getUtilityType() {
        return this.type;
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        Component text = Component.literal("Utility Core")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal("\n"))
                .append(Component.literal(this.title).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("\n"))
                .append(Component.literal(this.description).withStyle(ChatFormatting.GRAY));
        return Optional.of(new HelpTooltipComponent(text));
    }

    /**
     * These use the same styling as the tooltip lines, so title and description look alike
     * wherever they are shown on their own.
     */
    public Component getTitleComponent() {
        return Component.literal(this.title).withStyle(ChatFormatting.GREEN);
    }

    public Component getDescriptionComponent() {
        return Component.literal(this.description).withStyle(ChatFormatting.GRAY);
    }
}
