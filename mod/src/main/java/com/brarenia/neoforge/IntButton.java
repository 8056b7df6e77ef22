/*
 * Button that draws sprites[value] as its face. The value is fixed at construction and doubles as
 * the sprite index, so the array must have more than value entries. Pressing hands the button
 * itself to onPressHandler. Buttons in dropdownButtons are drawn before the face while
 * dropdownVisible is set, so the face covers them where they overlap.
 */
package com.brarenia.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IntButton extends Button {
    private final int value;
    private final Consumer<IntButton> onPressHandler;
    private final ResourceLocation[] sprites;
    private final List<Button> dropdownButtons;
    private boolean dropdownVisible;
    private int index = 0;

    public IntButton( int x, int y, int width, int height, int value, Component text, Consumer<IntButton> onPressHandler, ResourceLocation[] sprites,int index) {
        // The base press action is a no-op because onPress is overridden to call onPressHandler.
        super(x, y, width, height, text, b -> {}, DEFAULT_NARRATION);
        this.dropdownVisible = false;
        this.dropdownButtons = new ArrayList<>();

        this.value = value;
        this.onPressHandler = onPressHandler;
        this.sprites = sprites;
        // index is stored and exposed for callers only; rendering and pressing ignore it.
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getValue() { return value; }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Draw sub-buttons if visible

            if (dropdownVisible) {
                for (Button btn : dropdownButtons)
                    btn.render(guiGraphics, mouseX, mouseY, partialTicks);
            }
            ResourceLocation spriteLocation;

        {
            // A value outside the sprites array throws when the button renders.
            spriteLocation = sprites[this.value];
            {
                guiGraphics.blitSprite(spriteLocation, this.getX(), this.getY(), this.width, this.height);
            }
        }
    }



    @Override
    public void onPress() {
        // With a null handler, pressing does nothing.
        if (onPressHandler != null) {
            onPressHandler.accept(this);
        }
    }
}
