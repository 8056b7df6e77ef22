/*
 * Image button whose activity depends on its type and the screen's state. Type 0 is active off the
 * transfer panel, type 1 only on tab page 0 off the transfer panel, type 2 only on the transfer
 * panel, and any other type never. An inactive button draws nothing, ignores presses, reports no
 * hover and shows no tooltip. The sprite's enabled state normally follows the active flag. On the
 * transfer panel with tab page 0 it follows the player's shift key instead, and useAlt forces the
 * disabled variant.
 */
package com.brarenia.neoforge;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class HoveredImageButton extends Button
{
    protected WidgetSprites sprites;
public boolean useAlt=false;
    public  int type=0;
    public BrareNiaScreen screen;

    public HoveredImageButton(int x, int y, int width, int height, WidgetSprites sprites, Consumer<HoveredImageButton> onPressHandler, Component message, BrareNiaScreen screen, int type) {
        super(x, y, width, height, message, (button) ->
        {
            // The cast hands the handler this typed button instead of a plain Button.
            onPressHandler.accept((HoveredImageButton) button);

        }, DEFAULT_NARRATION);
        this.sprites = sprites;
        this.screen = screen;
        this.type=type;
    }

    @Override
    public void onPress()
    {
        // Presses pass to the handler only while isActive allows them, not merely when the active
        // field is set.
        if (isActive())
        {
            super.onPress();
        }

    }

    public void setSprites(WidgetSprites sprites) {
        this.sprites = sprites;
    }

    public void renderWidget(GuiGraphics graphics, int x, int y, float partialTicks) {
        if (isActive()) {
            // WidgetSprites.get picks a sprite by enabled state and by hover.
            ResourceLocation location = this.sprites.get(this.active, this.isHovered());

            if(screen.isTransferPanel() && screen.getMenu().tabPage==0){
               location = this.sprites.get(Minecraft.getInstance().player.isShiftKeyDown(), this.isHovered());

            }



            // Checked last, so useAlt overrides both earlier choices.
            if(useAlt){
                location = this.sprites.get(false, this.isHovered());
            }


            graphics.blitSprite(location, this.getX(), this.getY(), this.width, this.height);
        }
    }
@Override
    public boolean isActive() {

        if(type==0){
            return !screen.isTransferPanel();
        }else if(type==1){
            return screen.getMenu().tabPage==0 && !screen.isTransferPanel();
        }else if(type==2){


            return screen.isTransferPanel() ;
        }

        return false;
    }

    @Override
    public boolean isHoveredOrFocused() {
        return this.active && super.isHoveredOrFocused();
    }

    public boolean isHovered() {
        // Hover is reported only while the button is active, which also affects the hover sprite
        // choice.
        return this.isActive() && super.isHovered();
    }
    @Nullable
    public Tooltip getTooltip() {
        if (!this.isActive()) {
            return null;
        } else {
            return super.getTooltip();
        }
    }
}
