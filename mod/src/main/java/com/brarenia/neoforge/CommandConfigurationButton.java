/*
 * Implements a clickable GUI widget that cycles an integer value through a fixed sprite array and
 * passes each change to a caller-supplied handler. It acts and draws only while active, while its
 * category matches the owning screen's buttonCategory, and while its required core is not NONE. A
 * non-null required core is checked against the menu's core slots. When that core is absent,
 * clicks reset the value to zero and rendering adds a dark locked overlay. Rendering layers a
 * background sprite, then a ghost item or sprite, then optional tint, selection, lock and disabled
 * overlays.
 */
package com.brarenia.neoforge;

import com.mojang.blaze3d.systems.RenderSystem;
import com.brarenia.Utils.ButtonCategory;
import com.brarenia.Utils.ModUtil;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public class CommandConfigurationButton extends AbstractWidget {
    public ResourceLocation[] getSprites() {
        return sprites;
    }

    /**
     * Index into sprites. setValue and the wrap-around in mouseClicked keep it within
     * 0..sprites.length-1, and renderWidget indexes sprites with it directly.
     */
    private int value = 0;
    private final ResourceLocation[] sprites;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * When true, renderWidget dims the whole widget and selected stays false, but mouseClicked
     * does not check this flag.
     */
    public boolean disabled = false;
    // Set on block target buttons that work only with the remote booster utility installed.
    public boolean requiresBooster = false;
    private boolean useAnySprites = false;

    public ResourceLocation[] getAnySprites() {
        return anySprites;
    }

    public void setAnySprites(ResourceLocation[] anySprites) {
        this.anySprites = anySprites;
    }

    /**
     * Slot index passed to ClientModInitializer.getColorForSlot for tinting. -1 means no tint, and
     * then a nonzero value requests the selection overlay unless type is 1.
     */
    public int colorslot = -1;
    private ResourceLocation[] anySprites;
    private final Consumer<CommandConfigurationButton> onPressHandler;
    private int dataIndex = 0;
    /**
     * Type 0 draws sprites[0] with the selection overlay for any nonzero value instead of the
     * value's own sprite; type 1 gets no overlay when there is no tint slot.
     */
    private int type = 0;
    /**
     * True only while onPressHandler runs for a right click, so the handler can tell which way the
     * value moved.
     */
    public boolean rightClick = false;
    public ButtonCategory category;
    /**
     * Item drawn scaled in place of the sprite when set and not air.
     */
    public ItemStack ghost;
    public BrareNiaScreen screen;
    public AbstractBrareNiaContainerMenu menu;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    @Nullable
    public CoreTypes getRequiredCore() {
        return requiredCore;
    }

    public void setRequiredCore(@Nullable CoreTypes requiredCore) {
        this.requiredCore = requiredCore;
    }

    private int identifier = 0;
    /**
     * Null means no core is needed, while CoreTypes.NONE hides the button entirely, blocking
     * clicks, drawing and the tooltip.
     */
    @Nullable public CoreTypes requiredCore;

    public CommandConfigurationButton(int x, int y, int width, int height,
                                      ResourceLocation[] sprites,int dataIndex, Consumer<CommandConfigurationButton> onPressHandler, int type, int id, BrareNiaScreen screen, ButtonCategory category) {
        super(x, y, width, height, Component.empty());
        // An empty array must be rejected because setValue takes the value modulo sprites.length
        // and rendering reads sprites[value].
        if (sprites == null || sprites.length == 0) {
            throw new IllegalArgumentException("Sprite array cannot be null or empty");
        }
        this.dataIndex = dataIndex;
        this.sprites = sprites;
        this.onPressHandler = onPressHandler;
        this.type = type;
        this.identifier = id;
        this.screen = screen;
        // The screen must be non-null, because its menu is read at once and coreInstalled uses it
        // later.
        this.menu = this.screen.getMenu();
        this.category = category;

    }

    public int getValue() {
        return value;
    }
    public int getDataIndex() {
        return dataIndex;
    }
    public void setValue(int value) {
        // The double modulo wraps negatives too: with 3 sprites, -1 gives ((-1 % 3) + 3) % 3 = 2
        // and 4 gives 1.
        this.value = ((value % sprites.length) + sprites.length) % sprites.length;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // These match the conditions under which renderWidget draws nothing, so a hidden button
        // never consumes a click.
        if (!active || screen.buttonCategory != category || requiredCore == CoreTypes.NONE) {
            return false; // Not our button - event passes through
        }
        if (isMouseOver(mouseX, mouseY) && isActive()) {
            int old = value;

            // Without the required core the click is consumed, but the value is forced to 0, and
            // neither the handler nor the click sound runs.
            if (!coreInstalled()) {
                value = 0; // Reset to off
                return true; // We handled this, prevent passthrough
            }

            // Left click steps forward and right click steps back, each wrapping at the ends; with
            // 3 sprites, 2 goes to 0 forward and 0 goes to 2 backward. Any other mouse button
            // leaves the value alone but still fires the handler and the sound.
            if (button == 0) {
                value++;
                if (value >= sprites.length) {
                    value = 0;
                }
            } else if (button == 1) {
                value--;
                rightClick = true;
                if (value < 0) {
                    value = sprites.length - 1;
                }
            }

            // The handler sees the new value and rightClick, and rightClick is cleared right after
            // so that the next left click does not read as a right click.
            onPressHandler.accept(this);
            rightClick = false;

            playDownSound(Minecraft.getInstance().getSoundManager());
            return true; // We handled this
        }
        return false; // Not our button - let other buttons try

    }
    /**
     * Scans the menu's core slots for a CoreItem of the required type and returns true on the
     * first match; a null requirement returns true without scanning.
     */
    public boolean coreInstalled() {
        if (requiredCore == null) return true;

        for (ToggleableCoreSlot coreSlot : menu.coreSlots) {
            if (coreSlot.getItem().getItem() instanceof CoreItem coreItem &&
                    coreItem.getCoreType() == requiredCore) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

        if (!active || screen.buttonCategory != category || requiredCore == CoreTypes.NONE) return;
        ResourceLocation sprite = sprites[value];
        // A null entry in sprites makes the widget draw nothing, not even the background.
        if (sprite == null) {
            return;
        }
        // Selected only affects the tint, so a disabled button always gets the unselected tint.
        boolean selected = type == 0 && value > 0 && !disabled;
        boolean fillRed = false;

        if (colorslot > -1) {
            int color = ClientModInitializer.getColorForSlot(colorslot, selected);

            // The order of the steps differs by state. Unselected colors are brightened by 0.5 and
            // then saturated by 0.2, while selected colors are saturated by 0.5 and then
            // brightened by 0.2.
            if (!selected) {
                color = brightenColor(color, 0.5f);
                color = saturateColor(color, 0.2f);
            } else {
                color = saturateColor(color, 0.5f);
                color = brightenColor(color, 0.2f);
            }

            // Unpacks the ARGB int into 0..1 floats for setColor, which tints every sprite drawn
            // until the color is reset.
            float r = ((color >> 16) & 0xFF) / 255f;
            float g = ((color >> 8) & 0xFF) / 255f;
            float b = (color & 0xFF) / 255f;
            float a = ((color >> 24) & 0xFF) / 255f;

            guiGraphics.setColor(r, g, b, a);
        } else {
            // Without a tint slot, a nonzero value requests the overlay except for type 1, and
            // only a zero value resets the draw color to white.
            if (value > 0) {
                if (type != 1) { fillRed = true; }
            } else {
                guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
        // The background is drawn first under whatever color is set, so a tint colors it too.
        guiGraphics.blitSprite(
                ModUtil.OmniIdentifier("widget/none"),
                this.getX(),
                this.getY(),
                this.width,
                this.height
        );

        // Unless a ghost item is set, type 0 shows sprites[0] for every nonzero value, and fillRed
        // is forced here whatever the tint branch decided.
        if (type == 0 && value > 0) {
            fillRed = true;
            if (ghost != null && !ghost.is(Items.AIR)) {
                renderGhostItem(guiGraphics);
            } else {
                guiGraphics.blitSprite(
                        sprites[0],
                        this.getX(),
                        this.getY(),
                        this.width,
                        this.height
                );
            }
        } else {
            if (ghost != null && !ghost.is(Items.AIR)) {
                renderGhostItem(guiGraphics);
            } else {
                guiGraphics.blitSprite(
                        sprite,
                        this.getX(),
                        this.getY(),
                        this.width,
                        this.height
                );
            }
        }
        // The overlay is lifted to z 150 with depth testing off, so it draws at half alpha over
        // the item or sprite beneath. Blend and depth state are restored afterwards.
        if (fillRed) {

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();

            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0, 0, 150);

            guiGraphics.setColor(1f, 1f, 1f, 0.5f);
            guiGraphics.blitSprite(
                    ModUtil.OmniIdentifier("widget/selection"),
                    this.getX(),
                    this.getY(),
                    this.width,
                    this.height
            );

            guiGraphics.pose().popPose();

            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
        }

        // The locked overlay sits at z 200, above the selection overlay, and pairs a dark fill
        // with the locked icon.
        if (requiredCore != null) {
            if (!coreInstalled()) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableDepthTest();

                guiGraphics.pose().pushPose();
                guiGraphics.pose().translate(0, 0, 200);

                guiGraphics.setColor(0f, 0f, 0f, 0.55f);
                guiGraphics.fill(
                        this.getX(),
                        this.getY(),
                        this.getX() + this.width,
                        this.getY() + this.height,
                        0x88000000
                );

                guiGraphics.setColor(1f, 1f, 1f, 0.8f);
                guiGraphics.blitSprite(
                        ModUtil.OmniIdentifier("widget/locked_icon"),
                        this.getX(),
                        this.getY(),
                        this.width,
                        this.height
                );

                guiGraphics.pose().popPose();

                RenderSystem.disableBlend();
                RenderSystem.enableDepthTest();
            }
        }

        // Resets the tint so that later GUI drawing is not colored by this widget.
        guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Drawn last, this half-transparent black fill dims the whole button when disabled.
        if (disabled) {
            guiGraphics.fill(
                    this.getX(),
                    this.getY(),
                    this.getX() + this.width,
                    this.getY() + this.height,
                    0x80000000
            );
        }
    }

    /**
     * Centers a 16-pixel item icon scaled to 0.8. For a 20-wide button at x, centerX is x + 10 and
     * drawX is x + 10 - 6.4 = x + 3.6.
     */
    public void renderGhostItem(GuiGraphics guiGraphics) {
        float scale = 0.8f;
        int iconSize = 16;
        float centerX = this.getX() + width / 2f;
        float centerY = this.getY() + height / 2f;
        float drawX = centerX - (iconSize * scale) / 2f;
        float drawY = centerY - (iconSize * scale) / 2f;

        guiGraphics.pose().pushPose();

        guiGraphics.pose().translate(drawX, drawY, 0);
        guiGraphics.pose().scale(scale, scale, 1f);

        guiGraphics.renderItem(ghost, 0, 0);

        guiGraphics.pose().popPose();

    }

    @Nullable
    @Override
    public Tooltip getTooltip() {
        // When a non-null core is missing, this replaces any tooltip with a Requires message that
        // uses the core type's string form; NONE shows no tooltip.
        if (requiredCore == CoreTypes.NONE) return null;
        if (!coreInstalled() && requiredCore != null) {
            return Tooltip.create(Component.literal("Requires " + requiredCore));
        }
        return super.getTooltip();
    }

    private static int desaturateColor(int argb, float amount) {
        amount = Math.max(0f, Math.min(1f, amount));

        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;

        float gray = 0.3f * r + 0.59f * g + 0.11f * b;

        r = (int)(r * (1f - amount) + gray * amount);
        g = (int)(g * (1f - amount) + gray * amount);
        b = (int)(b * (1f - amount) + gray * amount);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Pushes each channel away from the weighted gray by a factor of 1 + amount, then clamps to
     * 0..255. With amount 0.5 and RGB 200,100,50, gray is 124.5, so red becomes 124.5 + 75.5 * 1.5
     * = 237, green 87 and blue 12 after truncation.
     */
    private static int saturateColor(int argb, float amount) {
        amount = Math.max(0f, Math.min(1f, amount));
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        float gray = 0.3f * r + 0.59f * g + 0.11f * b;
        r = (int)(gray + (r - gray) * (1f + amount));
        g = (int)(gray + (g - gray) * (1f + amount));
        b = (int)(gray + (b - gray) * (1f + amount));
        r = Math.min(255, Math.max(0, r));
        g = Math.min(255, Math.max(0, g));
        b = Math.min(255, Math.max(0, b));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Moves each channel toward 255 by the given fraction and keeps alpha; red 100 with amount 0.5
     * becomes 100 + 155 * 0.5 = 177 after truncation. Results stay within 0..255, so no clamp is
     * needed.
     */
    private static int brightenColor(int argb, float amount) {
        amount = Math.max(0f, Math.min(1f, amount));
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = (int)(r + (255 - r) * amount);
        g = (int)(g + (255 - g) * amount);
        b = (int)(b + (255 - b) * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Uses the default button narration, which reads the widget's message, and the constructor
     * sets that message to empty.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
