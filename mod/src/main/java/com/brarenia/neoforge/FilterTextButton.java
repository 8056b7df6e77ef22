/*
 * Filter picker widget that works only on the screen's transfer panel with the FILTER category. It
 * turns the command's resource into an ItemStack and asks BrareNiaScreen for that item's
 * descriptor strings. The selected descriptor is drawn as a header, above a paged list of three
 * options. Clicks in the right-hand column page the list through screen.filterPage. Clicks on an
 * option store its index in screen.filterIndex and call screen.typeConfig. So the selection state
 * read and written here lives on the screen.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.ButtonCategory;
import com.brarenia.Utils.ModUtil;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class FilterTextButton extends AbstractWidget {
    private int value = 0;
    public boolean disabled = false;
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }


    public int filterIndex = 0; // top display
    public int filterPage = 0;   // dropdown page (3 per page)
    private static final int LINE_HEIGHT = 9;
    private static final int ENTRY_HEIGHT = 17;
    private static final int VISIBLE_OPTIONS = 3;
    private static final int ENTRY_GAP = 1;

    private static final int MAX_ROWS = 32;




    private int type = 0;
    public boolean rightClick = false;

    private static final int WIDTH = 160;
    private static final int HEIGHT = 75;
    private static final int TEXT_WIDTH = 140;
    private static final int BUTTON_SIZE = 24;
    private static final int TOP_PADDING = 2;
    private static final int BOTTOM_PADDING = 2;
    private static final int OPTIONS_Y = 20;
    private static final int ROW_HEIGHT = 9;
    private static final int VISIBLE_ROWS = 8;
    private static final int HEADER_Y = 2;
    private static final int MAX_FILTERS = 32;

    public ButtonCategory category=null;

    private int scrollOffset = 0;
    /**
     * Read only by coreInstalled; null means no core is needed.
     */
    public @Nullable CoreTypes requiredCore = null; // restrict usage until core installed

    public ItemStack ghost=null;
    public BrareNiaScreen screen;

    public AbstractBrareNiaContainerMenu menu;


    private int identifier = 0;
    public int getIdentifier() { return identifier; }
    public void setIdentifier(int identifier) { this.identifier = identifier; }
    public @Nullable CoreTypes getRequiredCore() { return requiredCore; }

    public void setRequiredCore(@Nullable CoreTypes c) { this.requiredCore = c; }

    /**
     * Assumes the screen's menu is an AbstractBrareNiaContainerMenu, which coreInstalled reads
     * core slots from.
     */
    public FilterTextButton(int x, int y, BrareNiaScreen screen) {
        super(x, y, WIDTH, HEIGHT, Component.empty());
        this.screen = screen;
        this.menu = this.screen.getMenu();
    }

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Outside the filter view the click is not consumed, so other widgets can handle it.
        if (!this.screen.isTransferPanel() || this.screen.buttonCategory != ButtonCategory.FILTER) return false;
        if (!active) return false;
        if (!isMouseOver(mx, my)) return false;

        int lx = (int)mx - getX();
        int ly = (int)my - getY();

        ItemStack stack = getResource();
        // With no item there are no descriptors, but returning true still keeps the click from
        // reaching widgets underneath.
        if (stack.isEmpty()) return true; // still consume

        List<String> descriptors;
        descriptors = BrareNiaScreen.getDescriptorsAsStringList(stack);

        // Highest page index at three options per page: 7 descriptors give (7 - 1) / 3 = 2, so
        // pages 0 to 2. With 0 descriptors, -1 / 3 truncates to 0.
        int maxPage = Math.max(0, (descriptors.size() - 1) / VISIBLE_OPTIONS);

        // Header arrows regions
        if (lx >= TEXT_WIDTH && ly < BUTTON_SIZE) { // up
            // The up arrow is the right column (x from 140) above y 24. Paging stops at page 0.
            if (this.screen.filterPage > 0) this.screen.filterPage--;
            return true;
        }
        // The down arrow starts at y 24 + 27 = 51. A right-column click between y 24 and 50 falls
        // through and returns false.
        if (lx >= TEXT_WIDTH && ly >= BUTTON_SIZE + 27) { // down
            if (this.screen.filterPage < maxPage) this.screen.filterPage++;
            return true;
        }

        // Option list region
        if (lx < TEXT_WIDTH && ly >= OPTIONS_Y && ly < HEIGHT - 4) {
            // Rows are 18 px apart from y 20, so y 20 to 70 maps to rows 0 to 2.
            int row = (ly - OPTIONS_Y) / (ENTRY_HEIGHT + ENTRY_GAP);
            // Maps the visible row to a descriptor index, for example page 1, row 2 gives 1 * 3 +
            // 2 = 5.
            int index = this.screen.filterPage * VISIBLE_OPTIONS + row;
            // A row past the end of a short last page is ignored and the click returns false.
            if (index >= 0 && index < descriptors.size()) {
                this.screen.filterIndex = index;
                // filterIndex is set first so that typeConfig sees the new selection.
                this.screen.typeConfig();
                playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
                return true;
            }
        }

        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {

    }

    /**
     * A null or non-item resource yields ItemStack.EMPTY rather than null, so callers only need
     * isEmpty.
     */
    public @Nullable ItemStack getResource() {
        PlatformResourceKey res = this.screen.getCommand().getResource();
        if (res instanceof ItemResource ir) {
            return ir.toItemStack();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Passes when no core is required; otherwise scans every core slot of the menu for a CoreItem
     * whose core type equals requiredCore.
     */
    public boolean coreInstalled() {
        if (requiredCore == null) return true;
        for (ToggleableCoreSlot cs : menu.coreSlots) {
            Item coreItem = cs.getItem().getItem();
            if (coreItem instanceof CoreItem ci && ci.getCoreType() == requiredCore) return true;
        }
        return false;
    }



    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        if (!this.screen.isTransferPanel() || this.screen.buttonCategory != ButtonCategory.FILTER) return;

        ItemStack stack = getResource();

        // The inactive sprite covers both the no-item case and the case where the client data
        // reports no FILTER core; nothing else is drawn then.
        if (stack.isEmpty() || !menu.getDataClient().isCoreInstalled(CoreTypes.FILTER)) {
            guiGraphics.blitSprite(ModUtil.OmniIdentifier("widget/textbutton_unactive"), getX(), getY(), WIDTH, HEIGHT - 1);
            return;
        }



        guiGraphics.blitSprite(ModUtil.OmniIdentifier("widget/textbutton"), getX(), getY(), WIDTH, HEIGHT - 1);


        List<String> descriptors;

        descriptors = BrareNiaScreen.getDescriptorsAsStringList(stack);


        // Current filter label (top) wrapped to two lines
        float headerScale = 0.66f;
        // inv converts screen coordinates into the scaled pose space used by
        // drawTwoLineTextClamped.
        float inv = 1f / headerScale;

        // The header is drawn only for an index inside the current list, so an index left over
        // from another item draws no header.
        if (this.screen.filterIndex >= 0 && this.screen.filterIndex < descriptors.size()) {
            drawTwoLineTextClamped(guiGraphics, descriptors.get(this.screen.filterIndex), getX(), getY() + HEADER_Y, headerScale, inv);
        }

        // Options list (two-line entries, max 3 visible)
        int start = this.screen.filterPage * VISIBLE_OPTIONS;
        for (int i = 0; i < VISIBLE_OPTIONS; i++) {
            int index = start + i;
            // The last page can show fewer than three entries.
            if (index >= descriptors.size()) break;
            // Entries are 18 px apart, so the third entry (i = 2) starts at getY() + 20 + 36 =
            // getY() + 56.
            int yBase = getY() + OPTIONS_Y + i * (ENTRY_HEIGHT + ENTRY_GAP);
            boolean selected = (this.screen.filterIndex == index);
            if (selected) {
                // The highlight spans the 140 px text column and one 17 px entry in translucent
                // red (alpha 0x55).
                guiGraphics.fill(getX(), yBase, getX() + TEXT_WIDTH, yBase + ENTRY_HEIGHT * 1, 0x55FF0000);
            }
            drawTwoLineTextClamped(guiGraphics, descriptors.get(index), getX(), yBase, headerScale, inv);
        }


    }

    private void drawTwoLineTextClamped(GuiGraphics gg, String text, int x, int yBase, float scale, float inv) {
        // The width limit is in scaled units: 140 / 0.66 is about 212.1, truncated to 212, minus 6
        // gives 206.
        int maxWidth = (int)(TEXT_WIDTH / scale) - 6; // padding
        var font = Minecraft.getInstance().font;

        // Replace "=>" with spaces for different rendering
        text = text.replace("=>", "   ");

        // Break words and join into up to 2 lines manually
        String[] rawWords = text.split(" ");

        // Filter out empty words to avoid double spaces issue
        java.util.List<String> words = new java.util.ArrayList<>();
        for (String w : rawWords) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }

        // Text is cut to two lines; words that fit on neither line are dropped.
        StringBuilder[] lines = new StringBuilder[] { new StringBuilder(), new StringBuilder() };
        int lineIndex = 0;
        for (String word : words) {
            if (lineIndex >= 2) break;
            StringBuilder current = lines[lineIndex];
            // The candidate line is measured before the word is added, so a line never exceeds
            // maxWidth.
            String candidate = current.length() == 0 ? word : current + " " + word;
            if (font.width(candidate) <= maxWidth) {
                if (current.length() > 0) current.append(" ");
                current.append(word);
            } else {
                // A word that does not fit starts the next line. Once the second line overflows,
                // the loop stops.
                lineIndex++;
                if (lineIndex >= 2) break;
                // truncate word if necessary
                String rem = word;
                // An over-wide word is clipped to maxWidth. If it is the very first word, it lands
                // clipped on the second line and the first line stays empty.
                if (font.width(rem) > maxWidth) {
                    lines[lineIndex].append(font.plainSubstrByWidth(rem, maxWidth));
                } else {
                    lines[lineIndex].append(rem);
                }
            }
        }

        // Scaling is pushed and popped so it does not leak into later drawing.
        gg.pose().pushPose();
        gg.pose().scale(scale, scale, 1f);
        for (int i = 0; i < 2; i++) {
            if (lines[i].length() != 0) {
                // Coordinates are multiplied by inv so that, after scaling, text lands at x + 4 on
                // screen. The second line is 6 screen pixels below the first. Text is opaque black
                // with no shadow.
                gg.drawString(font, lines[i].toString(), (int)((x + 4) * inv), (int)((yBase + 2 + 6.0f * i) * inv), 0xFF000000, false);
            }
        }
        gg.pose().popPose();
    }
}
