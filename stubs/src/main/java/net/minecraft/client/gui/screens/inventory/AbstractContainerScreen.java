// Stand-in for Minecraft's AbstractContainerScreen (the host); keeps its menu, layout and hovered slot.
// render() does what the host does in order (background, widgets, slots and labels relative to leftPos/topPos,
// tooltip) with drawing itself doing nothing.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    @Nullable
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        // A fixed literal here, unlike Minecraft, which uses the player inventory's translated
        // display name.
        this.playerInventoryTitle = Component.literal("Inventory");
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        graphics.pose().pushPose();
        graphics.pose().translate((float) leftPos, (float) topPos, 0.0F);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                renderSlot(graphics, slot);
                if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                    hoveredSlot = slot;
                }
            }
        }
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
        renderTooltip(graphics, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected void renderSlot(GuiGraphics graphics, Slot slot) {
    }

    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
    }

    /**
     * Gives only the item's name, unlike Minecraft, which gives the item's full tooltip lines.
     */
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        return lines;
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relX = mouseX - leftPos;
        double relY = mouseY - topPos;
        return relX >= x - 1 && relX < x + width + 1 && relY >= y - 1 && relY < y + height + 1;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    /**
     * Runs containerTick every tick, unlike Minecraft, which closes the container instead once the
     * player is dead or removed.
     */
    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public T getMenu() {
        return menu;
    }
}
