/*
 * Draws the golem's container screen. It reshapes the inherited Refined Storage layout, adds a
 * pair of quantity buttons under each chip slot, and draws a frame behind each chip slot that
 * changes when the golem's ACTIVE_CHIP entity value equals that slot's index. Each chip is
 * overlaid with its mode number and, when needed, a warning icon. verifyAIChip compares the
 * resource amounts on a chip with the carry size of the golem's tier; renderSlot and renderTooltip
 * both call it, so the icon and the red tooltip appear for the same chips.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.Utils.ModUtil;
import com.brarenia.neoforge.DataComponents;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.support.AbstractBaseScreen;
import com.refinedmods.refinedstorage.common.support.ResourceSlotRendering;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.widget.RedstoneModeSideButtonWidget;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class GolemScreen extends AbstractBaseScreen<GolemContainerMenu> {

    public GolemScreen(GolemContainerMenu menu, Inventory playerInventory, Component title){
        super(menu, playerInventory, title);
    }

    /**
     * Set on the first init only; the base fields hold the layout values from before this screen
     * adds its offsets.
     */
    private boolean baseLayoutCaptured = false;
    private int baseImageWidth;
    private int baseImageHeight;
    private int baseTitleLabelX;
    private int baseTitleLabelY;
    private int baseInventoryLabelY;
    private List<Renderable> slotControls = new ArrayList<>();

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is rebuilt, for example on a window resize, and
        // overwrites the fields below each time. Offsets applied to the captured values stay
        // fixed, so the title X is base plus 50 every time rather than growing by 50 per rebuild.
        if (!baseLayoutCaptured) {
            baseLayoutCaptured = true;
            baseImageWidth = this.imageWidth;
            baseImageHeight = this.imageHeight;
            baseTitleLabelX = this.titleLabelX;
            baseTitleLabelY = this.titleLabelY;
            baseInventoryLabelY = this.inventoryLabelY;
        }
        // Centring uses the captured size, not the 230 width or the taller height set below: the
        // panel sits where the base image would be centred and is then moved 54 pixels down.
        this.topPos = (this.height - this.baseImageHeight) / 2 +54;
        this.leftPos = (this.width - this.baseImageWidth) / 2;
        this.imageHeight = this.baseImageHeight + 80;
        this.imageWidth = 230;
        this.titleLabelX = this.baseTitleLabelX + 50;
        this.titleLabelY = this.baseTitleLabelY + 20;
        this.inventoryLabelY = this.baseInventoryLabelY - 19;

        // Drops the redstone mode side button that super.init adds.
        renderables.removeIf(r -> r instanceof RedstoneModeSideButtonWidget);

        int size = 18;
        int spacing = 0;
        int controlWidth = 60;
        int controlHeight = 16;
        MutableComponent component = Component.literal("Adjust how many times this chip should run. Hold shift or ctrl to increase quantity change interval.");
        // chipSlotList decides how many button pairs exist; the buttons take their positions from
        // leftPos and topPos as set just above.
        for (int i = 0; i < this.menu.chipSlotList.size();i++) {
            GolemChipSlot slot = this.menu.chipSlotList.get(i);
            int baseX = this.leftPos + slot.x;
            int baseY = this.topPos + slot.y;


            int btn = 10, gap = 2, below = 18;
            // With btn 10, gap 2 and below 18, the two 10 by 10 buttons sit side by side 28 pixels
            // under the slot top, at slot x minus 2 and slot x plus 8. The one held in plus is
            // built with false and draws the minus sprite; the one in minus is built with true and
            // draws the plus sprite.
            GolemConfigurationButton plus = new GolemConfigurationButton(baseX - gap, baseY + below + gap+8, btn, btn, component, slot, false, false);
            plus.setSprite(com.brarenia.Utils.ModUtil.OmniIdentifier("minus"));
            GolemConfigurationButton minus = new GolemConfigurationButton(baseX + btn + gap -4, baseY + below + gap + 8, btn, btn, component,slot, true, false);
            minus.setSprite(com.brarenia.Utils.ModUtil.OmniIdentifier("plus"));
            addRenderableWidget(plus);
            addRenderableWidget(minus);
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        super.renderBg(guiGraphics, partialTick, mouseX, mouseY);
        // The 40 by 50 frame starts 12 pixels left of and 5 pixels above the slot, so it encloses
        // the slot, its text field and the button row under it.
        for(GolemChipSlot slot : menu.chipSlotList) {
            int x = this.leftPos + slot.x - 12; // slot.x is relative to leftPos
            int y = this.topPos + slot.y -5;
            // ACTIVE_CHIP is read from the golem's synced entity data every frame, so the
            // highlight follows changes without reopening the screen.
            if(this.menu.golem.getEntityData().get(StorageGolem.ACTIVE_CHIP)==slot.index){
                guiGraphics.blitSprite(GOLEM_SLOT_ACTIVE , x, y, 40, 50);
            }
            else {
                guiGraphics.blitSprite(GOLEM_SLOT , x, y, 40, 50);
            }
        }
    }

    private boolean isHoveringActiveChip(GolemChipSlot slot, int mouseX, int mouseY) {
        if(this.menu.golem.getEntityData().get(StorageGolem.ACTIVE_CHIP) != slot.index) return false;

        int x = this.leftPos + slot.x - 12;
        int y = this.topPos + slot.y -5;
        int w = 40;
        int h = 50;
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    public static final ResourceLocation TEXTURE = ModUtil.OmniIdentifier("textures/gui/generic_filter.png");
    public static final ResourceLocation SLOT = ModUtil.OmniIdentifier("slot");
    public static final ResourceLocation GOLEM_SLOT = ModUtil.OmniIdentifier("chipslot");
    public static final ResourceLocation GOLEM_SLOT_ACTIVE = ModUtil.OmniIdentifier("chipslot_active");

    @Override
    protected ResourceLocation getTexture() {
        return TEXTURE;
    }




    public boolean verifyAIChip(GolemAIData chip)
    {
        // checks that no resource amount on the chip exceeds the golem's carry capacity
        int stacks = GolemTierData.TIERS.get(this.getMenu().golem.getEntityData().get(StorageGolem.TIER)).stack();
        for (ResourceAmount ra : chip.resourceList()) {
            ResourceKey res = ra.resource();
            if(res instanceof ItemResource) {
                if(ra.amount() > stacks) {
                    return false;
                }
            }
            else {
                if(ra.amount() > stacks*1000) {
                    // the limit for non-item resources is scaled by 1000
                    return false;
                }
            }
        }
        return true;
    }














    // Custom tooltips for AI chip slots and empty resource slots.
    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        int left = this.leftPos;
        int top = this.topPos;
        // check if we hovered a slot and we are hovering over an AI Chip slot
        if (this.hoveredSlot != null) {
            // A chip slot that matches neither case below falls through to the empty resource slot
            // check and then to the default tooltip.
            if (this.hoveredSlot instanceof GolemChipSlot) {
                if(this.menu.golem.getEntityData().get(StorageGolem.ACTIVE_CHIP) == this.hoveredSlot.index) {
                }
                if(!this.hoveredSlot.hasItem()) {
                    graphics.renderTooltip(this.font, List.of(this.title, Component.literal("Golem AI Chip Slot").withStyle(ChatFormatting.AQUA),
                            Component.literal("Refined Golems perform cargo transfers specified by their AI chips whenever they are possible.").withStyle(ChatFormatting.GREEN)), Optional.empty(), x, y);
                    return;
                }
                // A chip without AI data, or whose data passes verifyAIChip, gets the normal item
                // tooltip from super.
                GolemAIData data = GolemChipItem.getAIData(this.hoveredSlot.getItem());
                if(data != null) {
                    boolean verified = verifyAIChip(data);
                    if(!verified)
                    {
                        int tier  = this.getMenu().golem.getEntityData().get(StorageGolem.TIER);
                        // The limit is read again here only to print it; the ",000" in the text
                        // matches the times-1000 limit that verifyAIChip applies to non-item
                        // resources.
                        int stacks = GolemTierData.TIERS.get(tier).stack();
                        graphics.renderTooltip(this.font, List.of(this.title, Component.literal("One or more resource quantities requested on the AI chip exceeds what this Golem can carry and will be clamped down").withStyle(ChatFormatting.RED),
                                Component.literal("This Golem can carry up to " + stacks + " items and up to " +stacks+",000 of other resources per slot").withStyle(ChatFormatting.YELLOW)), Optional.empty(), x, y);
                        return;
                    }
                }
            }
            // Filled resource slots keep the default tooltip; only an empty one is replaced with a
            // description.
            if (this.hoveredSlot instanceof ResourceSlot rs) {
                if(rs.isEmpty()) {
                    graphics.renderTooltip(this.font, List.of(this.title, Component.literal("Resources currently held").withStyle(ChatFormatting.AQUA)), Optional.empty(), x, y);
                    return;
                }
            }
        }
        super.renderTooltip(graphics, x, y);
    
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // check if the button is hovered and if so, render a tooltip text in hovering
        for (Renderable b: this.renderables) {
            if (b instanceof GolemConfigurationButton ib) {
                if(ib.isHoveredAt(mouseX, mouseY)) {
                    graphics.renderTooltip(this.font, List.of(Component.literal("Adjusts the number of operations."), Component.literal("Hold Ctrl or Shift to adjust faster.").withStyle(ChatFormatting.GRAY)), Optional.empty(), mouseX,mouseY);
                    // Stops at the first hovered button, so at most one button tooltip is drawn
                    // per frame, on top of everything super.render drew.
                    break;
                }
            }
        }
    }

    @Override
    protected void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        super.renderSlot(guiGraphics, slot);
        // Player inventory slots get only the default rendering; every other slot gets the 18 by
        // 18 SLOT frame drawn after its item.
        if(!(slot.container instanceof Inventory)) {
            if(slot instanceof GolemChipSlot gs) {
                // A 20 by 10 text field sprite sits under the chip slot, starting at slot y plus
                // 18, and holds the mode number.
                guiGraphics.blitSprite(ResourceLocation.withDefaultNamespace("widget/text_field"), slot.x -2, slot.y+18, 20, 10);
                if(slot.hasItem()) {
                    if(slot.getItem().has(com.brarenia.neoforge.DataComponents.INSTANCE.getOmniMode())) {
                        // has is checked first, so get yields a value; values of zero or less are
                        // shown as 0.
                        int number = slot.getItem().get(com.brarenia.neoforge.DataComponents.INSTANCE.getOmniMode());
                        if (number <= 0) {
                            number = 0;
                        }
                        String text = String.valueOf(number);
                        int textWidth = this.font.width(text);
                        float scale = 0.7f;
                        // The text starts at the slot's middle, slot x plus 10, minus half its
                        // unscaled width. It is drawn at 0.7 scale inside a pushed pose, so the
                        // scale doesn't carry into later drawing.
                        int x = slot.x + 10 - textWidth / 2;
                        int y = slot.y + 20; // draw inside the text field below the slot

                        guiGraphics.pose().pushPose();
                        guiGraphics.pose().translate(x, y, 0);
                        guiGraphics.pose().scale(scale, scale, 1.0f);
                        guiGraphics.drawString(this.font, text, 0, 0, 0xFFFFFF, true);
                        guiGraphics.pose().popPose();
                    }
                    GolemAIData data = GolemChipItem.getAIData(slot.getItem());
                    if(data != null) {
                        if (!verifyAIChip(data)) {
                            // The 8 by 8 warning icon in the slot's upper right corner marks the
                            // same chips that get the red tooltip.
                            guiGraphics.blitSprite(IdentifierUtil.createIdentifier("warning"), slot.x + 8, slot.y, 8, 8);

                        }
                    }


                }
                guiGraphics.blitSprite(SLOT, slot.x - 1, slot.y - 1, 18, 18);
                // Returns early, so a chip slot never reaches ResourceSlotRendering.
                return;
            }
            guiGraphics.blitSprite(SLOT, slot.x - 1, slot.y - 1, 18, 18);
            
        }
        if (slot instanceof ResourceSlot resourceSlot) {
            // Any resource slot is drawn by Refined Storage's renderer after its frame.
            ResourceSlotRendering.render(guiGraphics, resourceSlot, 0, 0);
            
        }
        
        
    }
}
