/*
 * Defines an item that carries a core type and plain-text title and description. It shows them as
 * a help tooltip, with a green title line above a gray description. The same two styled parts are
 * also available separately.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.HelpTooltipComponent;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CoreItem extends Item {
    private String title;
    private String description;
    /**
     * The only field with a setter, so it may change after construction while title and
     * description stay fixed.
     */
    private CoreTypes coreType;

    public CoreTypes getCoreType() {
        return coreType;
    }

    public void setCoreType(CoreTypes coreType) {
        this.coreType = coreType;
    }

    public CoreItem(CoreTypes coreType, String title, String description) {
        // Every instance uses default item properties.
        super(new Properties());
        this.title = title;
        this.description = description;
        this.coreType = coreType;
    }
    /**
     * Builds a new component on each call; the title and description are literal text, not
     * translation keys.
     */
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {

        final Component text = Component.literal(title).withStyle(ChatFormatting.GREEN)
                .append(Component.literal("\n"))
                .append(Component.literal(description).withStyle(ChatFormatting.GRAY));

        return Optional.of(new HelpTooltipComponent(text));
    }
     /**
      * Same green styling as the tooltip's first line, so callers can render the title apart from
      * the description.
      */
     public Component getTitleComponent() {
         return Component.literal(title).withStyle(ChatFormatting.GREEN);
     }
    public Component getDescriptionComponent(){
        return Component.literal(description).withStyle(ChatFormatting.GRAY);
    }
}
