/*
 * Client screen for the grid menu that switches one window between a crafting view, a
 * command-configuration panel and several tab pages, driven by menu.tabPage and the transferPanel
 * flag. init builds every widget for the current layout, including all configuration buttons, and
 * ends by closing the panel so those buttons start inactive. A left click with an empty cursor on
 * a command slot goes through SelectSlot, which loads that command into the buttons with
 * LoadConfigData and opens the panel with updateTransferButtons. Button callbacks edit the command
 * returned by getCommand and push it to the menu with updateCommandSlot, while closeConfig and
 * handleTabClick send the tab and panel state to the server. renderBg, renderSlot, getTexture and
 * renderTooltip branch on the same tab and panel state, render refreshes hoveredButton every frame
 * for the tooltip code, and flags raised on the menu (closeConfig, dirtyEnergy, sortDelayTicks)
 * are handled during renderBg.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarenia.Utils.ButtonCategory;
import com.brarenia.Utils.CommandValidator;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.SmeltResult;
import com.brarenia.Utils.StressWidget;
import com.brarenia.Utils.TabButtonColumn;
import com.brarenia.Utils.ToggleableQuickCraftingSlot;
import com.brarenia.Utils.TooltipUtils;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.RefinedStorageClientApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.support.ResourceSlotRendering;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.direction.BiDirection;
import com.refinedmods.refinedstorage.common.support.direction.BiDirectionType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.stretching.ScreenSizeSideButtonWidget;
import com.refinedmods.refinedstorage.common.support.tooltip.HelpClientTooltipComponent;
import com.refinedmods.refinedstorage.common.support.widget.AbstractSideButtonWidget;
import com.refinedmods.refinedstorage.common.support.widget.ProgressWidget;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNiaScreen extends AbstractBrareNiaScreen<AbstractBrareNiaContainerMenu> {
    /**
     * Width of the disk slot column on the left edge of the window; hasClickedOutside and the
     * exclusion zone in init both use it minus 3, which puts the column's edge 20 px left of
     * leftPos.
     */
    private static final int DISK_SLOT_WIDTH = 23;
    private static final int DISK_SLOT_HEIGHT = 148;
    private static final int BUTTON_SIZE = 16;
    private static final int TRANSFER_BUTTON_SIZE = 10;
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaScreen.class);

    /**
     * Created in init; setClearToNetworkButtonActive returns early while it is null, which also
     * guards the other crafting buttons that init creates alongside it.
     */
    @Nullable
    private HoveredImageButton clearToNetworkButton;
    private HoveredImageButton clearToInventoryButton;
    private HoveredImageButton depositButton;
    public FilterTextButton filterTextButton;
    /**
     * Filter mode chosen for the selected command; typeConfig writes it into the command, and
     * handleTabClick reloads it from the command when the FILTER category opens.
     */
    public int filterIndex = 0;
    private int YOffset = 0;
    private HoveredImageButton bruteForceButton;
    private HoveredImageButton withdrawButton;
    private NumberTextBox actionConfigNumber;
    public IntButton actionButton;
    private HoveredImageButton spreadButton;
    private Button exit;
    /**
     * Filled in init with the nine sprites widget/transfer0 to widget/transfer8.
     */
    private ResourceLocation[] hoverOverlay = new ResourceLocation[9];
    private ResourceLocation transferBG = ModUtil.OmniIdentifier("widget/transfer");
    /**
     * Every configuration button built in init: invert, actions, face targets, link and block
     * targets. updateTransferButtons switches all of them active or inactive together,
     * LoadConfigData resets their values, and render searches this list for hoveredButton.
     */
    private ArrayList<CommandConfigurationButton> transferOptions = new ArrayList<>();
    public int filterPage = 0;
    public int screenConfig = 0;
    /**
     * Face-target buttons other than the first one and the one needing the PLAYER core, in
     * creation order top, left, front, right, bottom, back. setButtonItems assigns ghost items to
     * them by position from getSurroundingBlocksAsItems and skips the assignment unless both lists
     * have the same size.
     */
    private ArrayList<CommandConfigurationButton> directional = new ArrayList<>();
    /**
     * All target buttons: the eight face buttons first, then the twelve block-target buttons. For
     * face targets the list index is the target code minus 1, which renderSlot,
     * renderFullConfigInfo and LoadConfigData rely on.
     */
    private ArrayList<CommandConfigurationButton> targetOption = new ArrayList<>();
    /**
     * The ten action buttons in creation order; a button's position equals its data index, and the
     * stored action code is that index plus 1. renderSlot, LoadConfigData and renderFullConfigInfo
     * clamp larger action codes to the last entry before indexing.
     */
    private ArrayList<CommandConfigurationButton> actionButtons = new ArrayList<>();
    /**
     * Twelve remote block-target buttons; position i maps to block target slot i and to target
     * code i + 11. Entries 8 to 11 are drawn in renderBg only with the REMOTE_BOOSTER utility
     * installed.
     */
    private ArrayList<CommandConfigurationButton> blockTargetButtons = new ArrayList<>();
    private static final WidgetSprites CLEAR_BUTTON_TO_PLAYER_INVENTORY_SPRITES = new WidgetSprites(
            ModUtil.OmniIdentifier("widget/down"), ModUtil.OmniIdentifier("widget/down"),
            ModUtil.OmniIdentifier("widget/down_focused"), ModUtil.OmniIdentifier("widget/down_focused"));
    private static final WidgetSprites CLOSE_CONFIG = new WidgetSprites(
            ModUtil.OmniIdentifier("widget/exit"), ModUtil.OmniIdentifier("widget/exit"),
            ModUtil.OmniIdentifier("widget/exith"), ModUtil.OmniIdentifier("widget/exith"));

    private static final WidgetSprites CLEAR_BUTTON_TO_NETWORK_SPRITES = new WidgetSprites(
            ModUtil.OmniIdentifier("widget/up"), ModUtil.OmniIdentifier("widget/up"),
            ModUtil.OmniIdentifier("widget/up_focused"), ModUtil.OmniIdentifier("widget/up_focused"));
    /**
     * Command slot currently open in the configuration panel, or null. updateCommandSlot and
     * safeSync write to the client data only while it is set.
     */
    private OmniResourceSlot selected;
    private int counter = 0;
    private static final ResourceLocation CAMPFIRE_SPRITE = ModUtil.OmniIdentifier("widget/campfire");
    public ArrayList<IntButton> transferDirectionButtons = new ArrayList<>();
    public boolean isTransferPanel() {
        return transferPanel;
    }

    /**
     * True while the configuration panel is open; only updateTransferButtons assigns it, mirroring
     * it into menu.screenIsTransferPanel and the exit button's active state.
     */
    private boolean transferPanel = false;
    /**
     * Tab page values stored in menu.tabPage. While the panel is open, handleTabClick also uses
     * the clicked index as an ordinal into ButtonCategory, so the panel's tabs select button
     * categories instead of pages.
     */
    public static final int CRAFTING_TAB  = 0;
    public static final int COMMAND_TAB   = 1;
    public static final int FURNACE_TAB    = 2;
    public static final int UTILITY_TAB   = 3;
    public static final int CORE_TAB      = 4;

    private static final int MINI_GUI_X = 3;
    private static final int MINI_GUI_Y = 75;

    private static final int MINI_GUI_WIDTH = 128;
    private static final int MINI_GUI_HEIGHT = 73;
    private static final ResourceLocation CRAFTING_MATRIX_FILTERING_SLOT_HIGHLIGHT = IdentifierUtil.createIdentifier("crafting_grid/crafting_matrix_filtering_slot_highlight");
    /**
     * Configuration button under the mouse whose category matches buttonCategory, recomputed at
     * the end of every render; getConfigTooltip and renderTooltip read it to add button-specific
     * lines.
     */
    private CommandConfigurationButton hoveredButton;
    private CommandConfigurationButton invertButton;
    private CommandConfigurationButton linkButton;
    /**
     * Index into the client command array used by getCommand; -1 until SelectSlot sets it.
     * closeConfig clears selected but leaves this value in place.
     */
    private int commandIndex = -1;
    /**
     * Set while shift and control are held over a result container slot; containerTick flips it on
     * the edges, and renderBg draws the crafting matrix highlights while it is true.
     */
    private boolean filteringBasedOnCraftingMatrixItems;
    @Nullable
    GridSearchBoxWidget searchField;
    public boolean sideways = false;
    public TabButtonColumn tabs;
    /**
     * Vertical offset for the next pair of side buttons; init resets it to 78 and addSideButton
     * advances it after every second button.
     */
    public int yOff = 178;
    /**
     * Category whose buttons render may report as hovered; updateTransferButtons sets ACTION when
     * the panel opens and handleTabClick picks it from the clicked tab index.
     */
    public ButtonCategory buttonCategory = ButtonCategory.NONE;

    private static final ResourceLocation DISKSLOT_TEXTURE = ModUtil.OmniIdentifier("disk_slots");
    private static boolean alternate = false;

    private static final ResourceLocation OMNI_GRID_GUI = ModUtil.OmniIdentifier("textures/gui/omni_grid.png");
    /**
     * Display names indexed by a command's target code; codes 0, 1, 9 and 10 map to empty names,
     * and getConfigTooltip clamps larger codes to the last entry.
     */
    private static final String[] faceNames = {
            "", "",
            "Top", "Player",
            "Left", "Front", "Right",
            "Bottom", "Back", "","" };
    /**
     * Required core per face button, indexed by data index; init reads entries 0 to 7. The PLAYER
     * entry also marks the button that init leaves out of directional.
     */
    private static final CoreTypes[] faceCoreTypes = {
            CoreTypes.NONE, null,
            CoreTypes.PLAYER, null,
            null, null, null,
            null, null, null
    };
        /**
         * Names indexed by action code, which is the action button's data index plus 1; code 0
         * means no action.
         */
        private static final String[] actionNames = {
            "None", "Provide",
            "Pull", "Collect",
            "Push", "Blacklist",
            "Search", "External Storage",
            "Simple Crafting",
            "Regulate",
            "Auto Looting"};

    /**
     * Required core per action button, indexed by data index, so it is shifted one place against
     * actionNames: entry 1 belongs to the Pull button, whose action code is 2.
     */
    private static final CoreTypes[] actionCoreTypes = {
            null, CoreTypes.PULL,
            CoreTypes.COLLECT, CoreTypes.PUSH,
            CoreTypes.BLACKLIST, CoreTypes.SEARCH,
            CoreTypes.EXTERNAL_STORAGE, CoreTypes.BASIC_CRAFTING,
            CoreTypes.REGULATE, CoreTypes.LOOTING
    };
        /**
         * Sub-options for action code 8, indexed by the command's targetConfig; actionConfig
         * cycles that value modulo 8, the length of this array. The descriptions below follow the
         * same order.
         */
        private static final String[] basicCraftOptions = { "Compress 2x2", "Compress 3x3", "Decompress 1x1", "3x1 Row","1x3 Column", "Auto-request", "Block Brute-Force Crafting", "Smelt" };
    private static final String[] basicCraftOptionDescriptions = { "Craft items using a 2×2 recipe, such as clay balls into clay blocks.", "Craft items using a full 3×3 recipe, like ingots into storage blocks.", "Break items down into their basic components, such as logs into planks.", "Craft items using a horizontal 3×1 recipe, like slabs.", "Craft items using a vertical 1×3 recipe, such as copper rods.","Automatically quene autocrafting requests for this item if possible","Prevents this item from being used by brute-force crafting.","Request this item be smelted by the Digital Furnace if its available" };
    /**
     * Player inventory choices indexed by targetConfig when the target code is 3.
     * directionConfiguration cycles the value through 0 to 6, and the tooltip clamps it with
     * Math.min, so 6 shows the last entry.
     */
    private static final String[] playerOptions = { "Inventory (no hotbar)", "Inventory (with hotbar)", "Hotbar", "Offhand", "Ender chest", "Item containers" };
    /**
     * Descriptions indexed by action code and clamped to the last entry in getConfigTooltip.
     */
    private static final String[] actionDescription = { "No action", "While placed, allow automation to take this resource from the configured side", "Take this resource from the target", "Collect this item from the ground and add it to storage", "Push this resource to the target", "Prevent this resource from being inserted by the target", "Search and take this resource from nearby containers.", "Use the target as external storage \n\n When a resource is configured, the Omni Grid prioritizes transferring to and from the external storage when handling that resource", "Perform simple crafting operations", "Keep a set number of this item in the target", "When opening standard chests and barrels, automatically deposit loot into Omni Grid storage. Affected by filters" };
    /**
     * Filter mode descriptions indexed by command mode and clamped, so modes 3 and above all show
     * the tag line.
     */
    private static String[] typeTooltipDesciption = {"Exactly this resource", "This resource but ignore component data", "Any resource from the same mod", "Any resource with this tag" };
    private static final WidgetSprites SPREAD_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier("widget/balance"), ModUtil.OmniIdentifier("widget/spread"), ModUtil.OmniIdentifier("widget/balance_focused"), ModUtil.OmniIdentifier("widget/spread_focused"));

    private static final WidgetSprites PATTERN_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier("widget/pattern"), ModUtil.OmniIdentifier("widget/pattern"),
            ModUtil.OmniIdentifier("widget/pattern_focused"), ModUtil.OmniIdentifier("widget/pattern_focused"));

    private static final WidgetSprites FURNACE_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier("widget/furnace"), ModUtil.OmniIdentifier("widget/craft"),
            ModUtil.OmniIdentifier("widget/furnace_focused"), ModUtil.OmniIdentifier("widget/craft_focused"));

    private static final WidgetSprites DEPOSIT_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier("widget/deposit"), ModUtil.OmniIdentifier("widget/deposit"),
            ModUtil.OmniIdentifier("widget/deposit_focused"), ModUtil.OmniIdentifier("widget/deposit_focused"));

    private static final WidgetSprites CORE_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier("widget/toggle"), ModUtil.OmniIdentifier("widget/toggle"),
            ModUtil.OmniIdentifier("widget/toggle_focused"), ModUtil.OmniIdentifier("widget/toggle_focused"));

    private static final WidgetSprites WITHDRAW_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier("widget/withdraw"), ModUtil.OmniIdentifier("widget/withdraw"),
            ModUtil.OmniIdentifier("widget/withdraw_focused"), ModUtil.OmniIdentifier("widget/withdraw_focused"));

    private static final WidgetSprites BRUTEFORCE_SPRITES = new WidgetSprites(ModUtil.OmniIdentifier(
            "widget/brute_unactive"),  ModUtil.OmniIdentifier("widget/brute"),
            ModUtil.OmniIdentifier("widget/brute_unactive_focused"), ModUtil.OmniIdentifier("widget/brute_focused"));

    /**
     * Energy bar and stress bar are rebuilt together by updateEnergyWidget; init only moves them
     * after the first build.
     */
    @Nullable
    private ProgressWidget progressWidget;
    @Nullable
    private StressWidget stress;

    /**
     * Fixed 223 by 227 window with the inventory label at y 134 before init shifts it further
     * down.
     */
    public BrareNiaScreen(AbstractBrareNiaContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 156);
        inventoryLabelY = 134;
        imageHeight = 227;
        this.imageWidth = 223;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        // Treats the 20 px strip left of the window, where the disk slots sit, as inside, so a
        // click there with a carried stack is not handled as a drop outside. With guiLeft 100 the
        // strip covers x 80 to 100.
        if (mouseX >= guiLeft - DISK_SLOT_WIDTH + 3 && mouseX <= guiLeft) return false;
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, mouseButton);
    }

    /**
     * Fill fraction the energy ProgressWidget pulls through a method reference; the CREATIVE
     * utility pins it at full.
     */
    public double powerPercentage() {
        if (menu.isUtilityInstalled(UtilityType.CREATIVE)) return 1.0;
        return menu.containerData.getPower() / (double) menu.getMaxPower();
    }


    /**
     * Lines for the energy bar tooltip; the CREATIVE utility replaces the numbers with an infinity
     * sign. Example: 1,500,000 of 2,000,000 gives Stored 1,500k/2,000k (75%).
     */
    public List<Component> powerTooltip() {
        List<Component> list = new ArrayList<>();

        // Creative mode shortcut
        if (menu.isUtilityInstalled(UtilityType.CREATIVE)) {
            list.add(Component.literal("Stored ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("∞").withStyle(ChatFormatting.WHITE)));
            return list;
        }

        long stored = menu.containerData.getPower();
        long max = menu.getMaxPower();
        // A maximum of 0 shows 0% instead of dividing by zero.
        double percent = max > 0 ? (stored / (double) max) * 100.0 : 0;

        // ---- Construct the colored string ----
        list.add(Component.literal("Stored ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(formatPower(stored)).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("/").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(formatPower(max)).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(String.format(" (%.0f%%)", percent)).withStyle(ChatFormatting.GRAY))
        );

        return list;
    }

    /**
     * Values below one million print in full with digit grouping; larger ones are divided by 1000
     * with truncation. 999,999 prints as 999,999 and 1,234,567 as 1,234k; the grouping separator
     * follows the default locale.
     */
    private static String formatPower(long value) {
        if (value < 1_000_000) {
            return String.format("%,d", value); // commas, no k
        } else {
            long thousands = value / 1000;
            return String.format("%,dk", thousands); // show as "nk"
        }
    }

    /**
     * Replaces both bars with fresh widgets at the lower right of the window: energy at x 172,
     * stress 10 px to its right and 5 px wide, both 70 px tall from 150 px below topPos for the
     * 227 px height. The old instances are removed from renderables first, so the calls from init
     * and from renderBg's dirtyEnergy check do not leave stale bars drawn.
     */
    public void updateEnergyWidget() {
        int progressX = 172;
        int progressY = this.imageHeight - 10 - 70 + 3;

        renderables.remove(progressWidget);
        progressWidget = new ProgressWidget(
                leftPos + progressX,
                topPos + progressY,
                15,
                70,
                this::powerPercentage,
                this::powerTooltip
        );

        addRenderableWidget(progressWidget);
        renderables.remove(stress);
        stress = new StressWidget(leftPos + progressX + 10, topPos +progressY , 5, 70, this::percent, this::efficiencyTooltip);
        addRenderableWidget(stress);
    }

    /**
     * Stress capacity falls with the power cap divided by 5 minus the upgrade count at index 3.
     * With 100,000 max power, no upgrades give 20,000 and three give 50,000.
     */
    public long getMaxStress(){
        return menu.getMaxPower() / (5 -( menu.getDataClient().getUpgrades()[3]));
    }

    /**
     * Stress fill fraction from container data index 4, capped at the maximum so the bar does not
     * overfill. Example: 15,000 stress against 20,000 gives 0.75.
     */
    public double percent() {
        int stress = (int) Math.min( menu.containerData.get(4),getMaxStress());
        return Math.min(1,(double) stress / getMaxStress());
    }

    /**
     * Tooltip for the stress bar with the energy penalty derived from stress. Math.toIntExact
     * throws ArithmeticException if the maximum exceeds the int range.
     */
    public List<Component> efficiencyTooltip() {
        List<Component> list = new ArrayList<>();

        // ---- Raw values ----
        int maxStress = Math.toIntExact(getMaxStress());
        int rawStress   = menu.containerData.get(4);                 // raw internal value
        double stressPercent = maxStress > 0 ? Math.min(100.0, (rawStress / (double) maxStress) * 100.0) : 0.0;

        // ---- Stress → penalty formula ----
        double penaltyPercent = Math.max(0, stressPercent - 20.0) * 5.0; // 0% until 20%, then +5% per 1%

        // ---- Lines ----
        list.add(Component.literal(String.format("System Stress: %.0f%%", stressPercent)));
        // Penalty is 0 up to 20% stress, then 5 points per percent: 30% stress gives (30 - 20) * 5
        // = 50%, 100% gives 400%. Green at no penalty, yellow below 200% (stress under 60%), red
        // from there on.
        ChatFormatting penaltyColor = penaltyPercent == 0 ? ChatFormatting.GREEN : (penaltyPercent < 200 ? ChatFormatting.YELLOW : ChatFormatting.RED);
        list.add(Component.literal(String.format("Energy Penalty: +%.0f%%", penaltyPercent))
                .withStyle(penaltyColor));

        list.add(Component.literal(""));
        list.add(Component.literal("Omni Grid processes put stress on the system.").withStyle(ChatFormatting.YELLOW));
        list.add(Component.literal("Efficiency decreases above 20% stress.").withStyle(ChatFormatting.DARK_RED));
        list.add(Component.literal("Processes stop at 100%.").withStyle(ChatFormatting.RED));

        return list;
    }


    /**
     * Formats a fraction as a rounded percentage: 0.456 gives 46%.
     */
    public static String toPercent(double value) {
        return Math.round(value * 100) + "%";
    }

    /**
     * Rectangle left of the window covering the disk area, from leftPos - 40 to leftPos + 3 and
     * 200 px down from topPos + 74; mouseReleased tests against it.
     */
    private boolean isInDiskDeadZone(double mouseX, double mouseY) {
        // Fixed widget bounds relative to the screen
        int x = leftPos - 23 - 17;   // left edge of widget
        int y = topPos +  74;             // top edge of widget
        int w = 43;             // width
        int h = 200;              // height

        return mouseX >= x && mouseX < x + w &&
                mouseY >= y && mouseY < y + h;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {

        // If player is dropping items while cursor is anywhere in disk dead zone,
        // cancel the release so vanilla doesn't process a drop
        if (button == 0) { // left click release
            // A left release with a carried stack inside the disk area is consumed here, so the
            // superclass does not process it as a drop.
            if (!menu.getCarried().isEmpty() && isInDiskDeadZone(mouseX, mouseY)) {
                return true;
            }
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected void init() {
        // Side button layout starts over on every init, so addSideButton puts the first button in
        // the left column at offset 78.
        yOff = 78;
        sideways = false;
        // Clear everything FIRST so old buttons are removed
        this.clearWidgets();
        // init runs again when the screen is rebuilt, so the button lists are emptied together
        // with the widgets; otherwise they would keep buttons from the previous layout.
        this.transferOptions.clear();
        this.directional.clear();
        this.targetOption.clear();
        this.actionButtons.clear();
        this.blockTargetButtons.clear();
        // The tab page returns to the crafting tab each time the layout is built.
        menu.tabPage = CRAFTING_TAB;

        super.init();

        // Removes the screen size side button from what is drawn.
        this.renderables.removeIf(r -> r instanceof ScreenSizeSideButtonWidget);
        // Registers the disk column as an exclusion zone: x from leftPos - 20, 23 px wide, full
        // window height.
        int diskX = leftPos - DISK_SLOT_WIDTH + 3;
        int diskY = topPos;
        int diskWidth = 23;
        int diskHeight = this.imageHeight;
        this.getExclusionZones().add(new Rect2i(diskX, diskY, diskWidth, diskHeight));
        int progressX = 172;
        int progressY = this.imageHeight - 10 - 70 + 3;
        // The first init builds the bars; later inits only move them so they follow leftPos and
        // topPos. stress is non-null here because updateEnergyWidget always creates both bars
        // together.
        if (progressWidget == null) {
            updateEnergyWidget();
        } else {
            progressWidget.setX(leftPos + progressX);
            progressWidget.setY(topPos + progressY);
            // Then update stats bar:
            stress.setX(leftPos + progressX + 10);
            stress.setY(topPos + progressY);
        }



        // Crafting buttons share one column at leftPos + 4 on getCraftingClearButtonY rows:
        // network clear in row 1, spread in row 2, inventory clear in row 3, with brute-force,
        // withdraw and deposit spread across row 4.
        int clearToNetworkButtonX = getCraftingClearButtonX(CRAFTING_TAB) + 2;
        this.inventoryLabelY += 6;
        spreadButton  = createSpreadButton(clearToNetworkButtonX, getCraftingClearButtonY(2));
        addRenderableWidget(spreadButton);
        clearToNetworkButton = createClearButton(clearToNetworkButtonX, getCraftingClearButtonY(1), false);
        // The tab column sits 21 px left of the crafting buttons and 3 px above row 1.
        tabs = new TabButtonColumn(clearToNetworkButtonX - 21, getCraftingClearButtonY(1) - 3, 20, 23, Component.literal("None"), this);
        addRenderableWidget(tabs);
        addRenderableWidget(clearToNetworkButton);
        clearToInventoryButton = createClearButton(clearToNetworkButtonX, getCraftingClearButtonY(3), true);
        addRenderableWidget(clearToInventoryButton);
        bruteForceButton = createBruteForceButton(getClearButtonX(-2) - 3, getCraftingClearButtonY(4));
        withdrawButton = createWithdrawButton(getClearButtonX(0) + 17, getCraftingClearButtonY(4) + 1);
        depositButton = createDepositButton(getClearButtonX(2) + 11, getCraftingClearButtonY(4) + 1);
        addRenderableWidget(depositButton);
        filterTextButton = new FilterTextButton(getClearButtonX(-8), getCraftingClearButtonY(1)-8, this);
        addRenderableWidget(filterTextButton);
        addRenderableWidget(withdrawButton);
        ResourceLocation[] modeSprites = new ResourceLocation[4];
        ResourceLocation[] typeSprites = new ResourceLocation[32];
        ResourceLocation[] sideSpritesRes = new ResourceLocation[9];
        addRenderableWidget(bruteForceButton);
        // Face icons in button order; index 0 is the no-side button and index 2 the player button.
        String[] sideSprites = {"", "top", "player", "left", "front", "right", "bottom", "back"};
        // One icon per action button in action order; its length of 10 bounds how many action
        // buttons the loop below creates.
        String[] transportSprites = {"provide", "pull", "hopper", "push", "disable",  "search", "items","compress","maintain","open"};
        for (int i = 0; i < 4; i++)
            modeSprites[i] = ModUtil.OmniIdentifier("widget/" + transportSprites[i]);
        String[] typeNames = {"precise", "fuzzy", "mod"};
        for (int i = 0; i < 3; i++)
            typeSprites[i] = ModUtil.OmniIdentifier("widget/" + typeNames[i]);

        for (int i = 0; i < 13; i++)
            typeSprites[i + 3] = ModUtil.OmniIdentifier("widget/tag" + (i));
        for (int i = 16; i < 32; i++)
            typeSprites[i] = ModUtil.OmniIdentifier("widget/tag" + (i % 14));

        for (int i = 0; i < 8; i++)
            sideSpritesRes[i] = ModUtil.OmniIdentifier("widget/" + sideSprites[i]);

        // Two-state sprite set: entry 0 is replaced per button with its own icon and entry 1 is
        // the selection sprite. Each button gets a clone, so replacing entry 0 for one button
        // leaves the others untouched.
        ResourceLocation[] selections = {ModUtil.OmniIdentifier("widget/none"), ModUtil.OmniIdentifier("widget/selection")};

        int counter = 0;
        int dataCounter = 0;
        int yOff = 12;
        int yOffset = 24;
        ResourceLocation[] linkSprites = selections.clone();

        // Invert, link and exit buttons are positioned relative to the first command resource
        // slot, so the menu has to expose at least one.
        OmniResourceSlot firstCommandSlot = menu.getCommandResourceSlots()[0];
        // Blacklist toggle for the selected command; its callback maps value 1 to inverted, and it
        // needs the FILTER core.
        invertButton = new CommandConfigurationButton(leftPos + firstCommandSlot.x - 1 + 36, topPos + firstCommandSlot.y - 1 + yOffset - 8 +36, 18, 18, new ResourceLocation[]{
                ModUtil.OmniIdentifier("widget/reg"),
                ModUtil.OmniIdentifier("widget/blacklist")
        },
                counter,
                c -> invertConfig(c),
                1, 1, this, ButtonCategory.FILTER);
        transferOptions.add(invertButton);
        invertButton.active = false;
        addRenderableWidget(invertButton);
        invertButton.setRequiredCore(CoreTypes.FILTER);

        // Action buttons in two rows of five; counter serves as both data index and sprite index
        // and stops at the length of transportSprites.
        for (int i = 0; i < 2; i++) {
            for (int o = 0; o < 5; o++) {
                ResourceLocation[] copy = selections.clone();
                if (counter < transportSprites.length) {
                    copy[0] = ModUtil.OmniIdentifier("widget/" + transportSprites[counter]);
                    CommandConfigurationButton btn = new CommandConfigurationButton(getCraftingClearButtonX(o - 3) + 70 + o * 2,
                            getCraftingClearButtonY(i) + yOff + i * 2 +10, 18, 18, copy, counter, c -> actionConfig(c), 0, 1, this, ButtonCategory.ACTION);

                    // The required core comes from actionCoreTypes by data index, so the provide
                    // button needs none.
                    btn.setRequiredCore(actionCoreTypes[counter]);
                    actionButtons.add(btn);
                    transferOptions.add(btn);

                    btn.active = false;
                    addRenderableWidget(btn);

                    counter++;
                    // When counter reaches 8, right after the simple crafting button, the quantity
                    // box used by safeSync and the scroll handler is created, inactive until the
                    // panel opens.
                    if (counter == 8) {
                        actionConfigNumber = new NumberTextBox(this, font, getCraftingClearButtonX(o - 3 - 1) + 60, getCraftingClearButtonY(i + 2) + yOff , 54, 10 , Component.literal("None"));
                        addRenderableWidget(actionConfigNumber);
                        actionConfigNumber.active = false;
                    }
                }
            }
        }

        // Face target buttons on a 3 by 3 grid with eight cells used; the last two move 18 px
        // right. dataCounter rises together with directIndex, so each button's data index equals
        // its index in sideSprites.
        int directIndex = 0;
        for (int i = 0; i < 3; i++) {
            for (int o = 0; o < 3; o++) {
                if (directIndex < 8) {
                    ResourceLocation[] copy = selections.clone();
                    copy[0] = sideSpritesRes[directIndex];
                    int x = getCraftingClearButtonX(o) + 20;
                    if (directIndex >= 6) x += 18;

                    CommandConfigurationButton btn = new CommandConfigurationButton(
                            x, getCraftingClearButtonY(i+1), 18, 18, copy, dataCounter,
                            c -> directionConfiguration(c), 0, 0, this, ButtonCategory.TARGET);

                    btn.setRequiredCore(faceCoreTypes[dataCounter]);
                    dataCounter++;
                    targetOption.add(btn);
                    // Only faces go into directional: the first button and the one needing the
                    // PLAYER core stay out, leaving six entries to match
                    // getSurroundingBlocksAsItems.
                    if (directIndex > 0 && btn.requiredCore != CoreTypes.PLAYER) {
                        directional.add(btn);
                    }
                    transferOptions.add(btn);
                    btn.active = false;
                    addRenderableWidget(btn);
                    directIndex++;
                }
            }
        }
        // Link toggle uses the plink icon; remoteModeConfiguration maps value 1 to linked, and
        // disableButtons enables it only for actions that allow remote targets.
        linkSprites[0] = ModUtil.OmniIdentifier("widget/plink");
        linkButton = new CommandConfigurationButton(
                leftPos + firstCommandSlot.x - 1 + 36, topPos + firstCommandSlot.y - 1 + yOffset - 22, 18, 18, linkSprites, 0,
                c -> remoteModeConfiguration(c), 0, 0, this, ButtonCategory.TARGET);
        linkButton.setRequiredCore(CoreTypes.LINK);
        transferOptions.add(linkButton);
        linkButton.active = false;
        addRenderableWidget(linkButton);
        // Exit button leaves the panel through closeConfig; mouseClicked tests it before anything
        // else.
        exit = new HoveredImageButton(leftPos+ firstCommandSlot.x - 1 + 54, topPos + firstCommandSlot.y - 1 + yOffset - 22, 18, 18, CLOSE_CONFIG, c -> closeConfig(), Component.literal("Exit configuration"), this, 2);
        exit.active = false;
        addRenderableWidget(exit);
        // Grid positions for the block-target buttons, right of the face buttons; the loop below
        // reads twelve of them.
        List<AbstractBrareNiaContainerMenu.TripleInt> spots = AbstractBrareNiaContainerMenu.slotPositions(
                0,
                getCraftingClearButtonX(5) + 5,
                getCraftingClearButtonY(1) +4,
                4,
                3,
                16
        );

        for (int i = 0; i < 12; i++) {
            ResourceLocation[] copy = selections.clone();
            copy[0] = ModUtil.OmniIdentifier("widget/none");
            int btnX = spots.get(i).x();
            int btnY = spots.get(i).y();
            // Data index i + 10 makes directionConfiguration store target code i + 11, which maps
            // back to block target slot i.
            CommandConfigurationButton btn = new CommandConfigurationButton(
                    btnX,
                    btnY,
                    16, 16,
                    copy, i+10,
                    c -> directionConfiguration(c), 0, 0, this, ButtonCategory.TARGET);
            // The last four buttons are drawn in renderBg only when the REMOTE_BOOSTER utility is
            // installed.
            if(i >= 8){
                btn.requiresBooster = true;
            }
            transferOptions.add(btn);
            blockTargetButtons.add(btn);
            btn.setRequiredCore(CoreTypes.REMOTE);
            targetOption.add(btn);
            btn.active = false;
            addRenderableWidget(btn);
        }

        for (int i = 0; i < 9; i++)
            hoverOverlay[i] = ModUtil.OmniIdentifier("widget/transfer" + i);

        // Crafting buttons start from the current state and are refreshed whenever the menu
        // reports a change in activeness.
        setClearToNetworkButtonActive(menu.isActive());
        menu.setActivenessListener(this::setClearToNetworkButtonActive);
        // Flags every data filter slot and the energy bars as dirty; renderBg rebuilds the bars on
        // its next call.
        for (Slot s : menu.slots) {
            if (s instanceof OmniDataFilterSlot slot) {
                slot.dirty = true;
            }
        }
        menu.dirtyEnergy = true;
        // Ends in the closed state: configuration buttons inactive, crafting tab selected and the
        // tab state sent to the server if it changed. It has to come after the exit button exists,
        // because updateTransferButtons sets that button's active flag.
        closeConfig();

    }

    /**
     * Shows the neighbouring blocks as ghost items on the face buttons, for block menus only.
     * Without a known block position it ray-casts up to 8 blocks from the grid player and adopts
     * the hit position when the block there is a BrareNiaBlock.
     */
    public void setButtonItems()
    {
        if(menu instanceof BrareNiaBlockContainerMenu blockMenu) {
            if(blockMenu.blockPos == null) {
                BlockHitResult hit = ClientModInitializer.getLookedAtBlock(menu.gridPlayer, menu.gridPlayer.level(), 8.0);
                if(menu.gridPlayer.level().getBlockState(hit.getBlockPos()).getBlock() instanceof BrareNiaBlock) {
                    blockMenu.blockPos = hit.getBlockPos();
                }
            }
            // Still no position, or a neighbour list that does not line up with directional (such
            // as the empty list for an unloaded chunk), leaves the ghosts unchanged.
            if (blockMenu.blockPos == null)
                return;
            List<ItemStack> blocks = getSurroundingBlocksAsItems(Minecraft.getInstance().level,blockMenu.blockPos);

            if (blocks.size() != directional.size()) return;
            for (int i = 0; i < directional.size(); i++)
                directional.get(i).ghost = blocks.get(i);
        }

    }

    /**
     * Order matters: updateTransferButtons(false) runs safeSync while selected is still set, so
     * the quantity box is saved before selected is cleared. handleTabClick then returns to the
     * crafting tab and sends the tab and panel state if either changed.
     */
    private void closeConfig() {
        this.updateTransferButtons(false);
        this.selected = null;
        handleTabClick(CRAFTING_TAB);
        screenConfig = 0;
        menu.tabPage = 0;
    }

    /**
     * Writes the toggle into the selected command and resyncs it; getCommand stays null until
     * SelectSlot sets commandIndex, and the button is active only once the panel is open.
     */
    private void invertConfig(CommandConfigurationButton button) {
        this.getCommand().setInverted(button.getValue() == 1);
        updateCommandSlot();
    }

    /**
     * Applies a face or block target click to the selected command as a radio choice.
     */
    private void directionConfiguration(CommandConfigurationButton button) {

        // Clicking the player button keeps it selected: it forces value 1, sets target code 3 and
        // steps targetConfig through 0 to 6, forward on left click and back on right click.
        // Example: 0 with right click gives (0 - 1 + 7) % 7 = 6.
        if (button.getDataIndex() == 2) { // player
            getCommand().setTarget(3);
            button.setValue(1);
            short action = getCommand().getTargetConfig();
            if (button.rightClick)
                action = (short) ((action - 1 +7) % 7);

            else
                action = (short) ((action + 1) % 7);
            getCommand().setTargetConfig(action);
        } else if(button.getValue() == 0) {
            // A value of 0 here means the click left the button unselected, so the command loses
            // its target; otherwise the code is data index + 1, so the top face (index 1) stores 2
            // and block target button 0 (index 10) stores 11.
            getCommand().setTarget(0);
        }
        else {
            // Normal behavior
            getCommand().setTarget(button.getDataIndex() + 1);
        }

        // Clears every other target button, block targets included since they are part of
        // targetOption.
        for (CommandConfigurationButton btn : targetOption) {
            if (button.getDataIndex() == btn.getDataIndex()) continue;
            btn.setValue(0);
        }
        updateCommandSlot();
    }

    /**
     * Maps link button value 1 to a linked command and resyncs.
     */
    private void remoteModeConfiguration(CommandConfigurationButton button){
        getCommand().setLinked(button.getValue() == 1);
        updateCommandSlot();
    }

    /**
     * Applies an action button click as a radio choice, then updates which targets the action
     * allows.
     */
    private void actionConfig(CommandConfigurationButton button) {
        boolean disable = false;
        // Simple crafting stays selected and each click steps targetConfig through the eight
        // basicCraftOptions, back on right click: 7 forward becomes 0. The same targetConfig field
        // holds the player inventory choice from directionConfiguration, so the number carries
        // over when switching between them.
        if (button.getDataIndex() == 7) { // simple crafting
            getCommand().setAction(8);
            button.setValue(1);
            short action = getCommand().getTargetConfig();
            int max = 8;
            if (button.rightClick)
                action = (short) ((action - 1 + max) % max);

            else
                action = (short) ((action + 1) % max);
            getCommand().setTargetConfig(action);
        } else if(button.getValue() == 0) {
            // Deselecting clears the action; otherwise the code is data index + 1, so the pull
            // button (index 1) stores 2.
            getCommand().setAction(0);
        }
        else {
            getCommand().setAction(button.getDataIndex() + 1);
        }
        for (CommandConfigurationButton btn : actionButtons) {
            if (button.getDataIndex() == btn.getDataIndex()) continue;
            btn.setValue(0);
        }
        // disableButtons needs the final value of the clicked button, so it runs after the other
        // action buttons are reset.
        disableButtons(button);

        updateCommandSlot();
    }

    /**
     * Enables every target button, then disables those the chosen action cannot use. Nothing more
     * happens when the button is unselected or its data index is 9 or higher.
     */
    public void disableButtons(CommandConfigurationButton button) {
        for (CommandConfigurationButton btn : targetOption)
            btn.setDisabled(false);
        if (button.getValue() != 0 && button.getDataIndex() < 9) {
            // Provide, blacklist, search and external storage (indices 0, 4, 5, 6) cannot use the
            // first face button or the player button.
            boolean   noPlayer = button.getDataIndex() == 0 ||
                    button.getDataIndex() == 4 ||
                    button.getDataIndex() == 6 ||
                    button.getDataIndex() == 5;
            if(noPlayer) {
                targetOption.get(0).setDisabled(true);
                targetOption.get(2).setDisabled(true);
            }
            // Collect and simple crafting (indices 2 and 7) disable every target button.
            boolean noDirection = button.getDataIndex() == 2 || button.getDataIndex() == 7;
            if(noDirection) {
                for (CommandConfigurationButton btn : targetOption) {
                    btn.setDisabled(true);
                }
            }

            // Pull, push, external storage and regulate (indices 1, 3, 6, 8) allow remote targets;
            // any other action disables the link button and the twelve block-target buttons.
            // Outside this branch the link button keeps its previous state, since it is not in
            // targetOption.
            boolean remote = button.getDataIndex() == 1 ||
                    button.getDataIndex() == 3 ||
                    button.getDataIndex() == 6 ||
                    button.getDataIndex() == 8;

            linkButton.setDisabled(!remote);
            for (CommandConfigurationButton btn : blockTargetButtons)
                btn.setDisabled(!remote);
        }
    }

    /**
     * Places side buttons in two columns: the first of each pair goes one button height plus 2 px
     * left of getSideButtonX, the second at getSideButtonX, and only the second advances yOff.
     * Example with 18 px buttons: one pair at offset 78, the next at 98.
     */
    @Override
    public void addSideButton(AbstractSideButtonWidget button) {
        button.setY(topPos + yOff);
        if (sideways) {
            yOff += button.getHeight() + 2;
            button.setX(getSideButtonX());
        } else {
            button.setX(getSideButtonX() - button.getHeight() - 2);
        }

        sideways = !sideways;

        addRenderableWidget(button);
    }
    /**
     * 40 px left of the window, clear of the disk column.
     */
    protected int getSideButtonX() {
        return leftPos - 18 - 2 - 20; // due to slot layout
    }
    @Override
    protected int getSideButtonY() {
        // 66 px lower than the superclass position.
        return super.getSideButtonY() + 66;
    }

    /**
     * Stores filterIndex as the selected command's filter mode and resyncs.
     */
    public void typeConfig() {
        getCommand().setMode(filterIndex);
        updateCommandSlot();
    }

    /**
     * Writes getCommand back into the slot of the selected command and asks the menu to sync that
     * index; does nothing while no slot is selected.
     */
    public void updateCommandSlot() {
        if (selected instanceof OmniResourceSlot slot) {
            menu.getDataClient().commands[slot.getDataIndex()] = getCommand();
            menu.syncSlot(slot.getDataIndex());
        }
    }
    /**
     * Draws the fill sprite scaled to the covered width rather than cropped; progress is clamped
     * to 0..1 and the width truncated. Example: 0.5 of 70 px draws 35 px, and anything under one
     * pixel draws nothing.
     */
    public static void drawHorizontalBar(
            GuiGraphics gui,
            ResourceLocation fill,
            int x,
            int y,
            int width,
            int height,
            float progress // 0.0 to 1.0
    ) {
        progress = Mth.clamp(progress, 0f, 1f);
        int fillWidth = (int)(progress * width);
        if (fillWidth <= 0) return;

        // Draw scaled fill sprite
        gui.blitSprite(
                fill,
                x,
                y,
                fillWidth,
                height
        );
    }

    /**
     * Columns 9 px apart from leftPos + 81; i = -2 gives leftPos + 63.
     */
    private int getClearButtonX(int i) {
        return leftPos + (81 + 9 * i);
    }

    private int getTransferX(int i) {
        return leftPos + (57 + 14 * (i + 2));
    }

    private int getTransferY(int i) {
        return topPos + imageHeight - bottomHeight + 14 * i;
    }

    /**
     * 18 px columns from leftPos + 2; negative i reaches left of the window.
     */
    private int getCraftingClearButtonX(int i) {
        return leftPos + 2 + 18 * i;
    }

    /**
     * 18 px rows starting 10 px above the bottom section, whose height comes from bottomHeight.
     */
    private int getCraftingClearButtonY(int i) {
        return topPos + imageHeight - bottomHeight - 10 + 18 * i;
    }

    /**
     * The five crafting buttons are active exactly on CRAFTING_TAB; their state follows
     * menu.tabPage rather than the flag passed in.
     */
    private void setClearToNetworkButtonActive(boolean active) {
        if (clearToNetworkButton == null) {
            return;
        }
        HoveredImageButton bruteForceButton = this.bruteForceButton;
        HoveredImageButton withdrawButton = this.withdrawButton;
        HoveredImageButton spreadButton = this.spreadButton;
        HoveredImageButton depositButton = this.depositButton;
        clearToNetworkButton.active = menu.tabPage == CRAFTING_TAB;
        depositButton.active = clearToNetworkButton.active;
        spreadButton.active = clearToNetworkButton.active;
        withdrawButton.active = clearToNetworkButton.active;
        bruteForceButton.active = clearToNetworkButton.active;

    }

    /**
     * Looks up the Refined Storage clear-to-inventory or clear-to-network key, giving null when it
     * is missing or unbound.
     */
    @Nullable
    private KeyMapping getClearButtonKeyMapping(boolean toPlayerInventory) {
        return toPlayerInventory ? wrapUnbound(com.refinedmods.refinedstorage.common.content.KeyMappings.INSTANCE.getClearCraftingGridMatrixToInventory()) : wrapUnbound(com.refinedmods.refinedstorage.common.content.KeyMappings.INSTANCE.getClearCraftingGridMatrixToNetwork());
    }

    @Nullable
    private KeyMapping wrapUnbound(@Nullable KeyMapping keyMapping) {
        return (keyMapping == null || keyMapping.isUnbound()) ? null : keyMapping;
    }

    /**
     * Tooltip shows the move text and, when the key is bound, its name in gray on a second line;
     * pressing calls menu.clearClient with the direction.
     */
    private HoveredImageButton createClearButton(int x, int y, boolean toPlayerInventory) {
        MutableComponent text = IdentifierUtil.createTranslation("gui", "crafting_grid.move." + (toPlayerInventory ? "inventory" : "network"));
        KeyMapping keyMapping = getClearButtonKeyMapping(toPlayerInventory);
        if (keyMapping != null) {
            text.append("\n").append(keyMapping.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.GRAY));
        }
        WidgetSprites widgetSprites = toPlayerInventory ? CLEAR_BUTTON_TO_PLAYER_INVENTORY_SPRITES : CLEAR_BUTTON_TO_NETWORK_SPRITES;
        HoveredImageButton button =  new HoveredImageButton(x, y, 14, 14, widgetSprites, b -> menu.clearClient(toPlayerInventory), text, this, 1);
        button.setTooltip(Tooltip.create(text));

        return button;
    }

    /**
     * The first TranslatableContents argument is the key and the second the fallback, so the
     * balance text shows unless the key has a translation. Whether shift is held when pressed goes
     * to spreadPacket.
     */
    private HoveredImageButton createSpreadButton(int x, int y) {
        MutableComponent text = MutableComponent.create(new TranslatableContents("Spread items", "Balance crafting items \n\nShift to spread", TranslatableContents.NO_ARGS));

        WidgetSprites widgetSprites = SPREAD_SPRITES;
        HoveredImageButton button =  new HoveredImageButton(x, y, 14, 14, widgetSprites, b -> menu.spreadPacket(hasShiftDown()), text, this, 1);
        button.setTooltip(Tooltip.create(text));

        return button;
    }

    /**
     * Sends a deposit with the carried stack, or the barrier stack from GetCarried when nothing is
     * carried.
     */
    private HoveredImageButton createDepositButton(int x, int y) {
        MutableComponent text = MutableComponent.create(new TranslatableContents("", "", TranslatableContents.NO_ARGS));

        WidgetSprites widgetSprites = DEPOSIT_SPRITES;
        HoveredImageButton button = new HoveredImageButton(x, y, 10, 10, widgetSprites, b -> menu.depositPacket(true, GetCarried()), Component.empty(), this, 0);
        button.setTooltip(Tooltip.create(text));

        return button;
    }
    /**
     * Six neighbours as items in the order top, right, front, left, bottom, back relative to the
     * block's facing. An empty list comes back for a null level or position, or an unloaded centre
     * chunk.
     */
    public static List<ItemStack> getSurroundingBlocksAsItems(Level level, BlockPos centerPos) {
        if (level == null || centerPos == null || !level.hasChunkAt(centerPos))
            return List.of();

        // Determine facing (use the 'front' block's facing)
        BlockState state = level.getBlockState(centerPos);
        // Without the bi-direction property the block counts as facing north, so right is east and
        // left is west.
        Direction facing = Direction.NORTH; // default fallback
        if (state.hasProperty(BiDirectionType.INSTANCE.getProperty())) {
            BiDirection bid = state.getValue(BiDirectionType.INSTANCE.getProperty());
            facing = bid.asDirection();
        }

        // Calculate directions based on facing
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();

        // Define in the specific order: Top, Right, Front, Left, Bottom, Back
        List<BlockPos> positions = List.of(
                centerPos.above(),           // Top
                centerPos.relative(right),   // Right
                centerPos.relative(facing),  // Front
                centerPos.relative(left),    // Left
                centerPos.below(),           // Bottom
                centerPos.relative(back)     // Back
        );

        List<ItemStack> result = new ArrayList<>(6);

        // Convert the blocks to items
        for (BlockPos pos : positions) {
            // Unloaded neighbours and air become EMPTY, keeping the list at six entries so
            // positions still line up with directional.
            if (!level.hasChunkAt(pos)) {
                result.add(ItemStack.EMPTY);
                continue;
            }
            Item item = level.getBlockState(pos).getBlock().asItem();
            result.add(item == net.minecraft.world.item.Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
        }
        return result;
    }


    /**
     * Sends the command-disable packet with index 17 to toggle brute-force crafting; renderTooltip
     * shows (Disabled) when container data index 3 is 0.
     */
    public void toggleBruteForce(){
        Platform.INSTANCE.sendPacketToServer(new DisableCommandPacket(17));
    }

    private HoveredImageButton createBruteForceButton(int x, int y){
        WidgetSprites widgetSprites = BRUTEFORCE_SPRITES;
        HoveredImageButton button = new HoveredImageButton(x, y, 12, 12, widgetSprites, b -> toggleBruteForce(), Component.empty(), this,0 );
        button.type = 3;
        return button;
    }
    private HoveredImageButton createWithdrawButton(int x, int y){
        WidgetSprites widgetSprites = WITHDRAW_SPRITES;
        // Withdraw uses the deposit packet with false and the carried stack or the barrier
        // placeholder.
        HoveredImageButton button = new HoveredImageButton(x, y, 10, 10, widgetSprites, b -> menu.depositPacket(false, GetCarried()), Component.empty(), this, 0 );

        return button;
    }

    /**
     * Last tab and panel state sent to the server, so handleTabClick sends a packet only on a
     * change.
     */
    private int lastSentTab = 0;
    private boolean lastSentTransferPanel = false;
    public void handleTabClick(int index) {
        // Refreshes the face ghost items on each tab click.
        setButtonItems();
        // Read before menu.tabPage is overwritten below, otherwise a change could not be detected.
        boolean tabChanged = menu.tabPage != index;
        boolean transferChanged = lastSentTransferPanel != transferPanel;
        // Entering or leaving FURNACE_TAB marks the menu's utility cache dirty.
        if(menu.tabPage == FURNACE_TAB || index == FURNACE_TAB)
            menu.utilityCacheDirty = true;

        menu.tabPage = index;

        // With the panel open the tab index selects the button category by ordinal; opening FILTER
        // loads filterIndex from the selected command's mode so the filter buttons start from the
        // stored value.
        if (transferPanel) {
            buttonCategory = ButtonCategory.values()[index];
            if (buttonCategory == ButtonCategory.FILTER) {
                if(selected != null)
                    filterIndex = menu.getDataClient().commands[selected.getDataIndex()].getMode();
            }
        }
        if (tabChanged || transferChanged) {
            lastSentTab = index;
            lastSentTransferPanel = transferPanel;
            Platform.INSTANCE.sendPacketToServer(new SyncTabPacket(index, transferPanel));
        }
        // Result slots are enabled only on the crafting tab with the panel closed.
        toggleSlots();
    }

    /**
     * After drawing, picks the first configuration button under the mouse whose category matches
     * buttonCategory, or null when none matches.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int guiX = leftPos + menu.result.x;
        int guiY = topPos + menu.result.y;
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        hoveredButton = null;
        for (CommandConfigurationButton button : transferOptions) {
            if (button.isMouseOver(mouseX, mouseY) && button.category == buttonCategory) {
                hoveredButton = button;
                break;
            }
        }
    }

    /**
     * Appends target, position and face lines for the command's block target (target code minus
     * 11), a Connected to line when linked, and a blank separator.
     */
    public List<Component> addBlockTargetData(OmniCommand command, List<Component> tooltipList) {
        int blockIdx = command.getTarget() - 11;
        OmniBlockTarget blockTarget = menu.getDataClient().getBlockTarget(blockIdx);
        if(blockTarget!= null) {
            if(command.isLinked()) {
                tooltipList.add(Component.literal("Connected to"));
            }
            tooltipList.add(Component.literal("Target Block: ").append(Component.translatable(blockTarget.getTarget().getDescriptionId())).withStyle(ChatFormatting.GREEN));
            tooltipList.add(Component.literal("Position: " + blockTarget.getPosition().toShortString()).withStyle(ChatFormatting.YELLOW));
            tooltipList.add(Component.literal("Face: " + blockTarget.getDirection().toString()).withStyle(ChatFormatting.AQUA));
        }
        else {
            tooltipList.add(Component.literal("Target Block: " + "(no target)").withStyle(ChatFormatting.RED));
        }

        tooltipList.add(Component.literal(""));
        return tooltipList;
    }

    /**
     * Builds the text tooltip for a command slot from the client command data. Array lookups use
     * Math.min so an out-of-range code shows the last entry. Targets 11 to 22 are treated as block
     * targets and skip the face line.
     */
    public List<Component> getConfigTooltip(OmniResourceSlot slot) {
        // Fetch current command data and resource for this slot
        OmniCommand command = menu.getDataClient().commands[slot.getDataIndex()];
        PlatformResourceKey current = slot.getResource();
        int typeIndex = command.getMode();

        List<Component> tooltipList = new ArrayList<>();
        // Disabled commands get a gray marker at the top.
        if( menu.getDataClient().disabledCommands[slot.getDataIndex()] ){
            tooltipList.add(Component.literal("(Disabled)").withStyle(ChatFormatting.GRAY));
            tooltipList.add(Component.literal(""));
        }
        String action = actionNames[Math.min(command.getAction(), actionNames.length - 1)];
        String target = faceNames[Math.min(command.getTarget(), faceNames.length - 1)];
        boolean isBlockTarget = false;
        if(command.getTarget() >= 11 && command.getTarget() <= 22) {
            int blockTargetIndex = command.getTarget() - 11;
            OmniBlockTarget blockTarget = menu.getDataClient().getBlockTarget(blockTargetIndex);
            isBlockTarget = true;
            if(blockTarget!= null) {
                tooltipList = addBlockTargetData(command, tooltipList);
            }
            else {
                tooltipList.add(Component.literal("No target").withStyle(ChatFormatting.RED));
            }
        }
        // Without a resource the filter text stays Anything and no mode or inverted prefix is
        // added.
        String itemToTransfer = "Anything";
        if (current != null) {
            // Non-item resources use their type title; items use the stack's hover name instead.
            itemToTransfer = current.getResourceType().getTitle().getString();
            if (current instanceof ItemResource itemResource) {
                itemToTransfer = itemResource.toItemStack().getHoverName().getString();
            }
            // Applied filter mode
            if (typeIndex == 0) { // Precise
                itemToTransfer = "(Precise) " + itemToTransfer;
            }
            else if (typeIndex == 1) { // Ignore Meta
                itemToTransfer = "(Fuzzy) " + itemToTransfer;
            }
            else if (typeIndex == 2 && current instanceof ItemResource modResource) { // Exact Mod
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(modResource.item());
                itemToTransfer = "Mod: " + id.getNamespace();
            }
            // Descriptor (tag, component or keyword)
            else if (typeIndex >= 3 && current instanceof ItemResource descResource) {
                // Modes 3 and above pick from getDescriptorsAsStringList, whose first three
                // entries are exact item, ignoring components and mod. Mode 3 therefore shows the
                // first tag when the item has one, and a mode past the end shows None.
                List<String> descriptors = getDescriptorsAsStringList(descResource.toItemStack());
                itemToTransfer = (typeIndex >= 0 && typeIndex < descriptors.size())
                        ? descriptors.get(typeIndex)
                        : "None";
            }

            if (command.isInverted())
                itemToTransfer = "(Inverted) "+ itemToTransfer;

        }

        tooltipList.add(Component.literal(action).withStyle(ChatFormatting.RED));
        // Simple crafting adds its sub-option name when targetConfig is within range.
        if (command.getAction() == 8 && command.getTargetConfig() < basicCraftOptions.length)
            tooltipList.add(Component.literal(basicCraftOptions[command.getTargetConfig()]).withStyle(ChatFormatting.WHITE));
        if(!isBlockTarget)
        tooltipList.add(Component.literal(target).withStyle(ChatFormatting.YELLOW));
        tooltipList.add(Component.literal(itemToTransfer).withStyle(ChatFormatting.BLUE));
        String actionDescriptions = actionDescription[Math.min(command.getAction(), actionDescription.length - 1)];
        String mode = typeTooltipDesciption[Math.min(command.getMode(), typeTooltipDesciption.length - 1)];
        String targetface = faceNames[Math.min(command.getTarget(), faceNames.length - 1)];

        // ---- Hovered button overrides ----
        if (hoveredButton != null) {
            // Extra detail for the hovered configuration button by identifier: 0 explains the
            // target, 1 the action, 2 the filter mode.
            switch (hoveredButton.getIdentifier()) {
                case 0:
                    if (!isBlockTarget) {
                        if(command.getTarget() == 3){
                            // Reads the choice from the command under configuration, clamped so
                            // value 6 shows the last option.
                            short picked = getCommand().getTargetConfig();
                            picked = (short) Math.min(playerOptions.length - 1, picked);
                            tooltipList.add(Component.literal("Currently targeting: ").append(Component.literal(playerOptions[picked]).withStyle(ChatFormatting.AQUA)));
                            tooltipList.add(Component.literal("of the player carrying this Omni Grid"));
                            tooltipList.add(Component.literal("(Item form only)").withStyle(ChatFormatting.YELLOW));
                            tooltipList.add(Component.literal(""));
                            tooltipList.add(Component.literal("§7Click again to change targeted inventory"));
                        }
                        else {
                            tooltipList.add(Component.literal("Omni Grid's " + targetface + " face"));
                            tooltipList.add(Component.literal("Block form only").withStyle(ChatFormatting.YELLOW));
                        }
                    }
                    break;
                case 1:
                    tooltipList.add(Component.literal(actionDescriptions));
                    if(command.getAction() == 6){
                        tooltipList.add(Component.literal(""));
                        tooltipList.add(Component.literal("Can only take from containers").withStyle(ChatFormatting.YELLOW));
                        if (menu.isBlock()) {
                            tooltipList.add(Component.literal("the player who placed this Omni Grid").withStyle(ChatFormatting.YELLOW));
                        } else {
                            tooltipList.add(Component.literal("the player holding this Omni Grid").withStyle(ChatFormatting.YELLOW));
                        }

                        tooltipList.add(Component.literal("is allowed to take from").withStyle(ChatFormatting.YELLOW));
                    }
                    // Simple crafting shows the chosen sub-option and its description, plus a red
                    // line when auto-request or brute-force blocking (options 5 and 6) lacks the
                    // AUTOCRAFTING core or smelting (option 7) lacks the FURNACE core.
                    if(command.getAction() == 8) {
                        short picked = getCommand().getTargetConfig();
                        tooltipList.add(Component.literal("Craft: ").append(Component.literal(basicCraftOptions[picked]).withStyle(ChatFormatting.AQUA)));
                        tooltipList.add(Component.literal(""));
                        tooltipList.add(Component.literal(basicCraftOptionDescriptions[picked]).withStyle(ChatFormatting.YELLOW));
                        if((picked == 5 || picked == 6) && !menu.getDataClient().isCoreInstalled(CoreTypes.AUTOCRAFTING)){
                            tooltipList.add(Component.literal(""));
                            tooltipList.add(Component.literal("Autocrafting Core required").withStyle(ChatFormatting.RED));
                        }
                        if(picked == 7 && !menu.getDataClient().isCoreInstalled(CoreTypes.FURNACE)){
                            tooltipList.add(Component.literal(""));
                            tooltipList.add(Component.literal("Furnace Core required").withStyle(ChatFormatting.RED));

                        }
                        tooltipList.add(Component.literal(""));
                        tooltipList.add(Component.literal("Click again to change crafting format").withStyle(ChatFormatting.GRAY));
                    }
                    if(command.getAction() >= 9 && command.getAction() <= 15) {
                   }
                    break;
                case 2:
                    // Picks the description from the prefix of the filter text built above.
                    if (itemToTransfer.contains("Component")) {
                        tooltipList.add(Component.literal("Any item with this component"));
                    } else if (itemToTransfer.contains("Enchantment")) {
                        tooltipList.add(Component.literal("Any item with this enchantment"));
                    } else if (itemToTransfer.contains("Keyword:")) {
                        tooltipList.add(Component.literal("Any item with this word in it's ID"));
                    }
                    else
                        tooltipList.add(Component.literal(mode));
                    break;
                default:
                    break;
            }

            // Disabled buttons get an incompatibility warning, except for action buttons.
            if (hoveredButton.isDisabled() && hoveredButton.getIdentifier() != 1) {
                tooltipList.add(Component.literal(""));
                tooltipList.add(Component.literal("Incompatible with current action").withStyle(ChatFormatting.RED));
            }
        }
        // Range line for block-target buttons: 6 + 6 * (upgrade count at index 2, plus 2 with
        // REMOTE_BOOSTER). Example: one upgrade with the booster gives 6 + 18 = 24 blocks.
        if(blockTargetButtons.contains(hoveredButton)){
            tooltipList.add(Component.literal(""));
            int rUp = menu.getDataClient().getUpgrades()[2];
            if(menu.isUtilityInstalled(UtilityType.REMOTE_BOOSTER))
                rUp+= 2;
            int range = 6+ rUp * 6;
            BlockPos origin = menu.blockEntityPosition;
            int blockTargetIndex = command.getTarget() - 11;
            OmniBlockTarget targetb = menu.getDataClient().getBlockTarget(blockTargetIndex);
            if(targetb != null && origin != null) {
                BlockPos targetPos = targetb.getPosition();
                double distSqr = origin.distSqr(targetPos);
                double maxRangeSqr = (double) range * range;
                // Red when the current target lies beyond the range, comparing squared distances
                // to avoid a square root; gray when there is no target or no grid position.
                ChatFormatting color = (distSqr > maxRangeSqr) ? ChatFormatting.RED : ChatFormatting.GREEN;
                tooltipList.add(Component.literal("Range: " + range + " blocks").withStyle(color));
            }
                else
                    tooltipList.add(Component.literal("Range: " + range + " blocks").withStyle(ChatFormatting.GRAY));

            }
            else if(action.equals("Search") || action.equals("Collect")) {
                // Search and Collect use 2 + 2 per upgrade at index 2, so three upgrades give 8
                // blocks.
                int range = 2 +menu.getDataClient().getUpgrades()[2] * 2;
                tooltipList.add(Component.literal("Range: " + range + " blocks").withStyle(ChatFormatting.GRAY));
            }


            // Any validator message for the action, target and resource is appended in red after a
            // blank line.
            String extra = CommandValidator.VerifyCommand(command.getAction(),command.getTarget(),current);
        if(!extra.isEmpty()) {
            tooltipList.add(Component.literal("").withStyle(ChatFormatting.GRAY));
            tooltipList.add(Component.literal(extra).withStyle(ChatFormatting.RED));
        }
        return tooltipList;
    }

    /**
     * Descriptor lists per stack; the WeakHashMap drops an entry once its key stack is otherwise
     * unreachable, and the synchronized wrapper serialises concurrent access.
     */
    private static final Map<ItemStack, List<String>> DESCRIPTOR_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Builds the ordered descriptor list behind filter modes: exact item, item ignoring
     * components, mod namespace, then each tag, component and id keyword. A descriptor's position
     * is its mode index in getConfigTooltip, so the order carries meaning. Null or empty stacks
     * give an empty list; results are immutable copies.
     */
    public static List<String> getDescriptorsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();

        // Check cache first
        List<String> cached = DESCRIPTOR_CACHE.get(stack);
        if (cached != null) return cached;

        // Otherwise compute descriptors
        List<String> descriptors = new ArrayList<>();

        // 1. Exact item
        descriptors.add("Exact Item: " + stack.getHoverName().getString());

        // 2. Item ignoring components
        descriptors.add("Item Ignoring Components: " + stack.getHoverName().getString());

        // 3. Mod namespace
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        descriptors.add("Mod: " + id.getNamespace());

        // 4. Item tags
        for (String tag : TransferUtils.getItemTagsAsStringList(stack)) {
            descriptors.add("Tag: " + tag);
        }

        // 5. Components
        for (String comp : TransferUtils.getItemComponentsAsStringList(stack)) {
            descriptors.add("Component: " + comp);
        }
        for (String word : TransferUtils.getItemIdWordsNoNamespace(stack)) {
            descriptors.add("Keyword: " + word);
        }
        // Cache the result
        List<String> result = List.copyOf(descriptors);
        DESCRIPTOR_CACHE.put(stack, result);
        return result;
    }

    protected void addResourceSlotTooltips(ResourceSlot slot, List<ClientTooltipComponent> tooltip) {


    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {


        // Scrolling over a filled quick crafting slot is consumed and does nothing else.
        if (hoveredSlot instanceof ToggleableQuickCraftingSlot tqs &&
                tqs.isActive() && tqs.hasItem()) {

            return true; // intercept
        }

        // Over a smelting furnace slot the scroll changes the requested amount in whole steps,
        // times 64 with shift; the long cast truncates, so a delta of 0.5 adds nothing. This
        // branch does not return, so the scroll still reaches the checks below.
        if (hoveredSlot instanceof OmniFurnaceSlot ofs) {
            if (ofs.smelting && ofs.isValid() && ofs.getResource() != null) {

                long count = ofs.getAmount();
                long delta = (long) deltaY;

                if (hasShiftDown()) {
                    delta *= 64;
                }

                count += delta;

                ofs.changeAmountOnClient(count);


            }


        }
        // Over the quantity box a blank value (-1) counts as 0 and each notch adds or removes 1,
        // or 10 with shift. Example: blank with a shift scroll up becomes 10, and the command is
        // resynced.
        if (actionConfigNumber != null && actionConfigNumber.isVisible() && actionConfigNumber.isHovered()) {
            int current = actionConfigNumber.getNumber();
            if (current == -1)
                current = 0;

            int step = hasShiftDown() ? 10 : 1;
            int newValue = current + (deltaY > 0 ? step : -step);
            actionConfigNumber.setNumber(newValue);
            updateCommandSlot();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }


    @Override
    protected void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        // Filled quick crafting slots get a frame behind the item.
        if (slot instanceof ToggleableQuickCraftingSlot quickSlot && (quickSlot.isValid() && quickSlot.hasItem())) {
            // Draw a background highlight so it feels interactive
            int x = slot.x;
            int y = slot.y;

            // Highlight border
            guiGraphics.blitSprite(ModUtil.OmniIdentifier("widget/emptyslot"), x - 1, y - 1, 18, 18);
        }
        // Monitor slots draw at z + 200 to sit above other slot content, and every return in this
        // branch pops the pose first to keep the stack balanced. Without the MONITOR core only a
        // lock icon is drawn.
        if (slot instanceof ToggleableMonitoredResourceSlot monitorSlot) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0.0F, 0.0F, 200.0F);
            int x = slot.x;
            int y = slot.y;
            if(!menu.getDataClient().isCoreInstalled(CoreTypes.MONITOR)){
                guiGraphics.blitSprite(ModUtil.OmniIdentifier("widget/locked_icon"),x-1,y-1 ,18,18);
                guiGraphics.pose().popPose();
                return;
            }


            if(monitorSlot.getResource() == null) {
                guiGraphics.pose().popPose();
                return;
            }

            // Draws the monitored resource 1 px higher before the normal slot rendering.
            RefinedStorageClientApi.INSTANCE.getResourceRendering(monitorSlot.getResource().getClass()).render(monitorSlot.getResource(), guiGraphics, slot.x, slot.y - 1);


            super.renderSlot(guiGraphics, slot);

            guiGraphics.pose().popPose();
            return;
        }
        // Marked container slots receive this screen on first draw and are rendered only while the
        // panel is open on COMMAND_TAB, with the marker sprite drawn behind the slot contents.
        if (slot instanceof MarkedContainerFilterSlot marked) {
            if(marked.screen == null)
                marked.screen = this;
            if (!transferPanel || menu.tabPage != COMMAND_TAB) return;

            guiGraphics.blitSprite(
                    ModUtil.OmniIdentifier("marked_container"),
                    slot.x, slot.y,
                    18, 18
            );
        }
        // Normal rendering skips crafting matrix, result and command slots while the panel is
        // open. Otherwise the result slot shows only on the crafting tab and command slots are
        // hidden on FURNACE_TAB.
        if (!(slot.container instanceof CraftingContainer || slot instanceof CraftingGridResultSlot || slot instanceof OmniResourceSlot) || !transferPanel) {
            if (slot instanceof CraftingGridResultSlot && menu.tabPage != CRAFTING_TAB) return;
            if (slot instanceof OmniResourceSlot && menu.tabPage == FURNACE_TAB) return;
            if (slot instanceof OmniResourceSlot cmdSlot) {
                OmniCommand command = menu.getDataClient().commands[cmdSlot.getDataIndex()];
                // Action codes above 15 are reset to 0 on the client copy before any indexing.
                if (command.getAction() > 15) command.setAction(0);
                boolean skip = false;
                // A command without a resource shows its action icon at full size as a placeholder
                // and skips the small badge; with a resource, the resource is drawn and the slot
                // filter is filled from it when empty.
                if (!command.hasResource()) {
                    if (command.getAction() > 0) {
                        int index = command.getAction() - 1;
                        if (index >= actionButtons.size()) index = actionButtons.size() - 1;
                        ResourceLocation sprite = actionButtons.get(index).getSprites()[0];
                        renderScaledOverlay(guiGraphics, sprite, slot.x - 2, slot.y - 2, 1f, 18);
                        skip = true;
                    }
                } else {
                    RefinedStorageClientApi.INSTANCE.getResourceRendering(command.getResource().getClass()).render(command.getResource(), guiGraphics, slot.x, slot.y);
                    if (cmdSlot.getResource() == null)
                        cmdSlot.setFilter(command.getResource());
                }
                // Half-size action badge in the lower left corner; codes past the last button use
                // that button's icon.
                if (command.getAction() > 0 && !skip) {
                    int index = command.getAction() - 1;
                    if (index >= actionButtons.size()) index = actionButtons.size() - 1;
                    ResourceLocation sprite = actionButtons.get(index).getSprites()[0];
                    renderScaledOverlay(guiGraphics, sprite, slot.x - 1, slot.y + 7, 0.5f, 18);
                }

                // Target badge in the lower right: face targets use their button icon, block
                // targets tint the slot with the slot colour and show the target block's item at
                // half size.
                if (command.getTarget() > 0) {
                    int bgX = slot.x + 7;
                    int bgY = slot.y + 7;
                    int size = 18;

                    if (command.getTarget() < 11) {  // Face targets
                        ResourceLocation sprite = targetOption.get(command.getTarget() - 1).getSprites()[0];
                        renderScaledOverlay(guiGraphics, sprite, bgX, bgY, 0.5f, size);

                    } else {
                        OmniBlockTarget blockTarget = menu.getDataClient().blockTargets[command.getTarget() - 11];
                        if (blockTarget != null) {
                            int color = ClientModInitializer.getColorForSlot(command.getTarget() - 11, false);

                            guiGraphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, color);


                            ItemStack stack = new ItemStack(blockTarget.getTarget());
                            renderScaledOverlay(guiGraphics, stack, bgX, bgY, 0.5f, size);
                        }
                    }
                }
                // The disabled overlay at z 400 and the validator warning at z 450 draw above the
                // item and badges.
                if(menu.getDataClient().isCommandDisabled(cmdSlot.getDataIndex())){
                    guiGraphics.pose().pushPose();
                    guiGraphics.pose().translate(0, 0, 400);
                    guiGraphics.blitSprite(ModUtil.OmniIdentifier("widget/disabled"), slot.x, slot.y, 16, 16);
                    guiGraphics.pose().popPose();
                }
                if(!VerifyCommand(cmdSlot.getDataIndex())){
                    guiGraphics.pose().pushPose();
                    guiGraphics.pose().translate(0, 0, 450);

                    guiGraphics.blitSprite(  IdentifierUtil.createIdentifier("warning"), slot.x + 8, slot.y, 8, 8);
                    guiGraphics.pose().popPose();
                }

            }

            super.renderSlot(guiGraphics, slot);
        }

    }
    /**
     * True when the validator returns an empty message for the stored action, target and resource.
     */
    public boolean VerifyCommand(int index){
        OmniCommand cmd = menu.getDataClient().commands[index];
        return CommandValidator.VerifyCommand(cmd.getAction(), cmd.getTarget(), cmd.getResource()).isEmpty();
    }
    /**
     * Draws an ItemStack or sprite at x, y and z 200, scaled about that corner and offset by one
     * scaled pixel; any other object draws nothing. Example: scale 0.5 with size 18 draws the
     * sprite 9 px wide starting 0.5 px in.
     */
    public void renderScaledOverlay(GuiGraphics guiGraphics, Object resource, int x, int y, float scale, int size) {
        guiGraphics.pose().pushPose();

        // Pull item slightly into slot by shrinking and centering
        guiGraphics.pose().translate(x, y, 200.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);


        int bgSize = size + 2;

        int alpha = 0x30000000;

        // Draw actual item
        if (resource instanceof ItemStack stack && !stack.isEmpty()) {
            guiGraphics.renderItem(stack, 1, 1);

        } else if (resource instanceof ResourceLocation sprite) {
            guiGraphics.blitSprite(sprite, 1, 1, size, size);
        }


        guiGraphics.pose().popPose();


    }

    /**
     * Pops one pose level and pushes one back, so the stack depth on return matches entry. The
     * title is drawn between them in absolute coordinates; the player inventory label is drawn
     * under a translation to the window origin, only on the crafting tab with the panel closed.
     */
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.pose().popPose();
        int titleX = titleLabelX;
        int titleY = titleLabelY;
        int titleWidth = titleMarquee.getEffectiveWidth(font);
        boolean hoveringOverTitle = isHovering(titleX, titleY, titleWidth, font.lineHeight, mouseX, mouseY);
        titleMarquee.render(guiGraphics, leftPos + titleLabelX, topPos + titleLabelY, font, hoveringOverTitle);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(leftPos, topPos, 0.0F);
        if(menu.tabPage <= CRAFTING_TAB && !transferPanel)
            renderPlayerInventoryTitle(guiGraphics);

    }

    /**
     * Packets take a stack, so an empty cursor is sent as a barrier.
     */
    public ItemStack GetCarried() {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty())
            return new ItemStack(net.minecraft.world.item.Items.BARRIER);
        return carried;

    }

    /**
     * The command selected for configuration from the client data, or null before any selection.
     */
    @Nullable
    public OmniCommand getCommand() {
        if (commandIndex != -1)
            return this.menu.getDataClient().commands[commandIndex];

        return null;
    }


    /**
     * Reveals the bottom part of a full sprite with scissoring instead of scaling it. Example:
     * progress 10 of 20 on a 16 px bar shows the lower 8 px, rows y + 8 to y + 16; a maximum of 0
     * or below draws nothing.
     */
    public static void drawFillBottomToTop(
            GuiGraphics gg,
            ResourceLocation sprite,
            int x, int y,
            int width, int height,
            int progress,
            int maxProgress
    ) {
        if (maxProgress <= 0) return;

        int fill = (int)((double) progress / maxProgress * height);
        if (fill <= 0) return;

        int yStart = y + (height - fill);

        // Enable scissor once per drawn bar
        gg.enableScissor(
                x,
                yStart,
                x + width,
                y + height
        );

        // Draw full sprite, but only visible within scissor region
        gg.blitSprite(
                sprite,
                x,
                y,
                width,
                height
        );

        gg.disableScissor();
    }
    /**
     * Draws a stack tinted to the given alpha, then resets the shader colour to opaque and
     * disables blending so later draws are unaffected.
     */
    public static void renderGhostItem(
            GuiGraphics gg,
            ItemStack stack,
            int x,
            int y,
            float alpha // 0.0 = invisible, 1.0 = fully opaque
    ) {
        if (stack == null || stack.isEmpty()) return;

        // Enable blending to allow alpha
        RenderSystem.enableBlend();

        // Apply translucent color
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        // Render the item
        gg.renderItem(stack, x, y);

        // Reset shader color back to normal
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Disable blending to leave clean state
        RenderSystem.disableBlend();
    }

    /**
     * 70 by 4 px, matching the fuel bar that renderBg draws.
     */
    private boolean isHoveringFuelBar(int mouseX, int mouseY, int barX, int barY) {
        // Fuel bar is 70 px wide, 4 px tall
        return mouseX >= barX && mouseX < barX + 70 &&
                mouseY >= barY && mouseY < barY + 4;
    }

    /**
     * Quantity box value last synced; renderBg compares against it at most four times per second
     * through rateLimiter, so typing does not trigger a sync every frame.
     */
    public int lastActionConfig = 0;
    public RateLimiter rateLimiter = RateLimiter.create(4);
    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        super.renderBg(graphics, delta, mouseX, mouseY);
        if (rateLimiter.tryAcquire()) {
            if (getCommand() != null && this.actionConfigNumber != null) {
                if(lastActionConfig != actionConfigNumber.getNumber()) {
                    lastActionConfig = actionConfigNumber.getNumber();
                    safeSync();
                }
            }
        }
        // The sort delay counts down once per background draw and sorts the repository when it
        // reaches zero.
        if (menu.sortDelayTicks > 0) {
            menu.sortDelayTicks--;

            if (menu.sortDelayTicks <= 0) {
                menu.getRepository().sort();
            }
        }
        if (filteringBasedOnCraftingMatrixItems) {
            renderCraftingMatrixFilteringHighlights(graphics);
        }

        // Main window positioning
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // Disk sprite left of the window: the 41 by 78 drive panel with the DISK_DRIVE core,
        // otherwise a single 23 by 24 slot.
        if (menu.getDataClient().isCoreInstalled(CoreTypes.DISK_DRIVE))
            graphics.blitSprite(DISKSLOT_TEXTURE, x - 23 + 13 - 28, y, 41, 78);
        else
            graphics.blitSprite(ModUtil.OmniIdentifier("disk_slot"), (x - 23 + 13) - 10, y, 23, 24);
        // With command slots visible their resource slots are drawn, and on COMMAND_TAB also the
        // furnace slots with fuel bar, arrow and result preview.
        if (menu.showCommandSlots()) {
            for (int index = 0; index < menu.getCommandResourceSlots().length; index++) {
                ResourceSlot res = menu.getCommandResourceSlots()[index];
                ResourceSlotRendering.render(graphics, res, leftPos, topPos);
            }

            // FURNACE TAB
            if (menu.tabPage == COMMAND_TAB) {
                // Render output resource under fourth slot
                for (int index = 0; index < menu.furnaceSlots.length; index++) {
                    ResourceSlot res = menu.furnaceSlots[index];
                    ResourceSlotRendering.render(graphics, res, leftPos, topPos);
                    if (index == 0) {
                        // Fuel bar as a fraction of 25,000, full under CREATIVE. Example: 12,500
                        // fuel draws 35 of 70 px.
                        float progress  = menu.containerData.getFuelRemaining() / 25_000f;
                        if(menu.isUtilityInstalled(UtilityType.CREATIVE))
                            progress = 1;
                        drawHorizontalBar(
                                graphics,
                                ModUtil.OmniIdentifier("widget/fuel"),
                                leftPos + res.x,
                                topPos + res.y + 37,
                                70, 4,
                                progress
                        );


                        // The progress arrow fills upward over 20 steps in a 16 px sprite.
                        drawFillBottomToTop(graphics,
                                ModUtil.OmniIdentifier("widget/arrow"),
                                leftPos + res.x + 93,
                                topPos + res.y - 3,
                                14, 16, menu.containerData.getProgress(), 20);
                        // Selected index 8 refers to the toggleable resource slot and other
                        // indices to furnace container entries; a missing entry leaves nothing to
                        // preview.
                        if (menu.containerData.getSelectedIndex() != -1) {
                            // Get the resource to render
                            ResourceKey resource = null;
                            if (menu.containerData.getSelectedIndex() == 8) {
                                resource = menu.toggleableResourceSlot.getResource();
                            } else if (menu.furnaceContainer.get(menu.containerData.getSelectedIndex()) == null) {
                                resource = null;
                            } else {
                                resource = menu.furnaceContainer.get(menu.containerData.getSelectedIndex()).resource();
                            }

                            if (resource != null && resource instanceof ItemResource itemResource) {
                                ItemStack inputStack = itemResource.toItemStack();
                                Level level = menu.gridPlayer.level();
                                // Shows the smelting output of the selected input as a ghost item
                                // below the arrow.
                                SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, inputStack);

                                int gx = leftPos + res.x +92;
                                int gy = topPos + res.y+20;

                                renderGhostItem(graphics, result.output(), gx, gy, 1f);
                                // For index 8 a 0.6-scale copy of the input sits in a framed box
                                // at the top right: round(16 * 0.6) = 10 px, centred with a 3 px
                                // inset.
                                if(menu.containerData.getSelectedIndex() ==8){


// Configurable scale (0.0–1.0)
                                    float scale = 0.6f;

                                    // Base (original) slot size
                                    int originalSize = 16;
                                    int scaledSize = Math.round(originalSize * scale);

                                    // Position (top-left) of the slot
                                    int boxX = gx + 16;
                                    int boxY = gy - 16;
                                    int adjustedX = boxX + (originalSize - scaledSize) / 2;
                                    int adjustedY = boxY + (originalSize - scaledSize) / 2;

                                    // Slot background
                                    graphics.fill(adjustedX - 1, adjustedY - 1, adjustedX + scaledSize + 1, adjustedY + scaledSize + 1, 0xFFAAAAAA);
                                    graphics.fill(adjustedX, adjustedY, adjustedX + scaledSize, adjustedY + scaledSize, 0xFF000000);

// Scale the item to fit neatly in the slot
                                    graphics.pose().pushPose();
                                    graphics.pose().translate(adjustedX, adjustedY, 100);
                                    graphics.pose().scale(scale, scale, 1.0f);

// Render the item at 0,0 (origin)
                                    renderGhostItem(graphics, itemResource.toItemStack(), 0, 0, 1f);

                                    graphics.pose().popPose();
                                }


                                // Check if campfire upgrade is installed
                                boolean hasCampfire = menu.isUtilityInstalled(UtilityType.CAMP_FIRE);
                                // With the CAMP_FIRE utility, campfire foods show a campfire icon
                                // instead of the XP value.
                                boolean isCampfireFood = hasCampfire && OmniStorageProxy.isCampfireItem(level, inputStack);

                                float scale = 0.6f;
                                float inv = 1.0f / scale;

                                int textX = gx + 8;  // center under output slot
                                int textY = gy + 22;

                                // --- Determine which display to show ---

                                if (isCampfireFood) {
                                    int iconSize = 8;
                                    int iconX = gx;
                                    int iconY = textY - 2;

                                    graphics.blitSprite(CAMPFIRE_SPRITE, iconX, iconY, 16, 16);
                                } else {
                                    // XP value drawn at 0.6 scale, so coordinates are divided by
                                    // the scale first: textX 100 becomes 166.67, which the scaled
                                    // pose maps back to 100. The orb sits left of the text, placed
                                    // from its scaled width.
                                    String xpText = String.format("%.2f", result.xp());
                                    int color = 0xFF000000; // black

                                    float drawX = textX * inv;
                                    float drawY = (textY) * inv;
                                    // Calculate text width once

                                    int textWidth = (int)(font.width(xpText) * scale);
                                    int orbSize = 6;

                                    int orbX = textX - (textWidth / 2) - orbSize + 4; // gap between orb & text
                                    int orbY = textY;

                                    renderXPOrb(graphics, orbX, orbY, orbSize);
                                    // Xp text
                                    graphics.pose().pushPose();
                                    graphics.pose().scale(scale, scale, 1.0f);
                                    graphics.drawString(font, xpText, drawX, drawY, color, false);
                                    graphics.pose().popPose();
                                }
                            }
                        }
                    }
                }

            }
        } else {
            // With command slots hidden and the panel open, the quantity box is drawn and
            // activated each frame; under the TARGET category each block-target button shows its
            // target block at 70% scaled around a point 6 px in, or an empty sprite when unset.
            if (transferPanel) {
                actionConfigNumber.render(graphics, mouseX, mouseY, delta);
                actionConfigNumber.active = true;
                for (int i = 0; i < blockTargetButtons.size(); i++) {
                    CommandConfigurationButton btn = blockTargetButtons.get(i);
                    if(btn.requiresBooster &&  !menu.isUtilityInstalled(UtilityType.REMOTE_BOOSTER)){
                        continue;
                    }
                    OmniBlockTarget target = menu.getDataClient().getBlockTarget(i);
                    if (btn.colorslot == -1)
                        btn.colorslot = i;

                    if (buttonCategory == ButtonCategory.TARGET) {
                        if (target != null) {
                            ItemStack stack = new ItemStack(target.getTarget());

                            // Draw a smaller version of the item
                            graphics.pose().pushPose();
                            float scale = 0.7f; // 70% size
                            float centerX = btn.getX() + 6;
                            float centerY = btn.getY() + 6;

                            // Scale around the button centre
                            graphics.pose().translate(centerX, centerY, 0);
                            graphics.pose().scale(scale, scale, 1.0f);
                            graphics.pose().translate(-centerX, -centerY, 0);

                            graphics.renderItem(stack, btn.getX() + 1, btn.getY() + 1);

                            graphics.renderItemDecorations(font, stack, btn.getX() + 1, btn.getY() + 1);
                            graphics.pose().popPose();

                        } else {
                            graphics.blitSprite(
                                    ModUtil.OmniIdentifier("widget/none"),
                                    btn.getX(),
                                    btn.getY(),
                                    btn.getWidth(),
                                    btn.getHeight()
                            );
                        }
                    }
                    graphics.setColor(1F, 1F, 1F, 1F);
                }
            }
            else if(menu.getCarried().getItem() instanceof CoreItem item && (menu.tabPage == UTILITY_TAB && item.getCoreType().getId() < 20)){
                ToggleableCoreSlot slot  = menu.coreSlots[item.getCoreType().getId()];
                if (slot != null) {
                    ItemStack stack = new ItemStack(item);
                    final PoseStack itemPose = graphics.pose();
                    itemPose.pushPose();
                    int xx  = leftPos + slot.x;
                    int yy  = topPos + slot.y;
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.5F);

                    graphics.renderItem(stack, xx, yy);
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    RenderSystem.disableBlend();
                    itemPose.popPose();
                }
            }
        }
        // Flags raised by the menu are handled here and then cleared, so each takes effect once.
        if(menu.closeConfig){
            closeConfig();
            menu.closeConfig = false;
        }
        if(menu.dirtyEnergy){
            this.updateEnergyWidget();
            menu.dirtyEnergy = false;
        }
    }
    public static final ResourceLocation XP_ORB_SPRITE = ModUtil.OmniIdentifier("widget/orb");

    private void renderXPOrb(GuiGraphics graphics, int x, int y, int size) {
        graphics.blitSprite(XP_ORB_SPRITE, x, y, size, size);
    }
    /**
     * Frames each occupied crafting matrix slot while filtering on its items.
     */
    private void renderCraftingMatrixFilteringHighlights(GuiGraphics graphics) {
        for (Slot slot : menu.getCraftingMatrixSlots()) {
            if (!slot.hasItem()) {
                continue;
            }

            graphics.blitSprite(CRAFTING_MATRIX_FILTERING_SLOT_HIGHLIGHT, leftPos + slot.x - 1, topPos + slot.y - 1, 18, 18);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        // Shift plus control over a result container slot starts filtering once on the rising edge
        // and stops it on the falling edge; the search field is read-only in between.
        boolean mayFilterOnCraftingMatrixItems = hoveredSlot != null && hoveredSlot.container instanceof ResultContainer && hasShiftDown() && hasControlDown();
        if (mayFilterOnCraftingMatrixItems && !filteringBasedOnCraftingMatrixItems) {
            filteringBasedOnCraftingMatrixItems = true;
            menu.filterBasedOnCraftingMatrixItems();
            if (searchField != null) {
                searchField.setEditable(false);
            }
        } else if (!mayFilterOnCraftingMatrixItems && filteringBasedOnCraftingMatrixItems) {
            menu.stopFilteringBasedOnCraftingMatrixItems();
            filteringBasedOnCraftingMatrixItems = false;
            if (searchField != null) {
                searchField.setEditable(true);
            }
        }
        AbstractBrareNiaContainerMenu menu = getMenu();

        if (menu == null) return;
        ClientLevel level = Minecraft.getInstance().level;

        if (level == null) return;

        rapidExtraction();

    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {

        // Checks the Refined Storage clear keys by their held state rather than the pressed key
        // code, clearing to inventory first when both are down; the key still goes on to the
        // superclass.
        if (com.refinedmods.refinedstorage.common.content.KeyMappings.INSTANCE.getClearCraftingGridMatrixToInventory() != null &&
                Platform.INSTANCE.isKeyDown(com.refinedmods.refinedstorage.common.content.KeyMappings.INSTANCE.getClearCraftingGridMatrixToInventory())) {
            menu.clear(true);
        } else if (com.refinedmods.refinedstorage.common.content.KeyMappings.INSTANCE.getClearCraftingGridMatrixToNetwork() != null &&
                Platform.INSTANCE.isKeyDown(com.refinedmods.refinedstorage.common.content.KeyMappings.INSTANCE.getClearCraftingGridMatrixToNetwork())) {
            menu.clear(false);
        }

        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Tiles 18 px rows from the texture: v 19 for the first, 55 for the last, 37 between. A single
     * row uses 19 because the first check wins.
     */
    @Override
    protected void renderStretchingBackground(GuiGraphics graphics, int x, int y, int rows) {
        for (int row = 0; row < rows; ++row) {
            int v = 37;
            if (row == 0) {
                v = 19;
            } else if (row == rows - 1) {
                v = 55;
            }
            graphics.blit(this.getTexture(), x, y + 18 * row, 0, v, this.imageWidth, 18);
        }
    }

    /**
     * Background texture by state: the transfer texture while the panel is open, otherwise one per
     * tab page, with the main grid texture for the remaining pages.
     */
    @Override
    protected ResourceLocation getTexture() {
        if(transferPanel)
            return ModUtil.OmniIdentifier("textures/gui/omni_grid_transfer.png");
        if(menu.tabPage == FURNACE_TAB)
            return ModUtil.OmniIdentifier("textures/gui/omni_grid_crafter.png");
        if(menu.tabPage == COMMAND_TAB)
            return ModUtil.OmniIdentifier("textures/gui/omni_furnace.png");
        if(menu.tabPage == UTILITY_TAB)
            return ModUtil.OmniIdentifier("textures/gui/omni_core_panel.png");
        return OMNI_GRID_GUI;
    }


    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {



        // Exit is tested before slot handling so it still works where it overlaps a slot.
        if (exit != null && exit.active && exit.isMouseOver(mouseX, mouseY)) {
            exit.onPress();
            return true;
        }
            // Shift-clicking a pattern in a utility slot on the crafting tab opens the Refined
            // Storage autocrafting preview for the pattern's first output.
            if (menu.tabPage == CRAFTING_TAB && hoveredSlot instanceof ToggleableUtilitySlot && menu.gridPlayer.isShiftKeyDown() && hoveredSlot.getItem().getItem() instanceof PatternItem patternItem) {
                Optional<Pattern> pattern = patternItem.getPattern(hoveredSlot.getItem(), menu.gridPlayer.level());

                if (pattern.isPresent()) {
                    ResourceAmount result = pattern.get().layout().outputs().getFirst();

                    RefinedStorageClientApi.INSTANCE.openAutocraftingPreview(List.of(result), this);
                    return true;
                }
            }



        // On COMMAND_TAB with the panel open, right-clicking a block-target button clears that
        // target locally and on the server; other mouse buttons pass the click to the button
        // itself.
        for (int i =0; i < blockTargetButtons.size(); i ++){
            CommandConfigurationButton btn = blockTargetButtons.get(i);
            if (btn.isMouseOver(mouseX, mouseY) && menu.tabPage == COMMAND_TAB && isTransferPanel()) {
                if(button == 1){
                    OmniCommandData data = menu.getDataClient();
                    data.setBlockTarget(i, null); // Clear the target
                    Platform.INSTANCE.sendPacketToServer(new ClearTargetData(i)); // Sync to server
                    return true;

                }
                btn.mouseClicked(mouseX, mouseY, button);
                return true;
            }
        }

        // With the panel closed, clicks on a visible command slot: shift-left resets the command,
        // clears its filter and disabled flag, syncs and leaves configuration; left with an empty
        // cursor selects it; right with an empty cursor flips the disabled flag locally and sends
        // the toggle. Other cases fall through to the superclass.
        if (hoveredSlot != null && !transferPanel) {

            if (hoveredSlot instanceof OmniResourceSlot dataFilterSlot && (menu.showCommandSlots() && !transferPanel)) {
                if (button == 0) {
                    if (hasShiftDown()) {
                        menu.getDataClient().commands[dataFilterSlot.getDataIndex()] = new OmniCommand();

                        dataFilterSlot.change(ItemStack.EMPTY, false);
                        menu.getDataClient().disabledCommands[dataFilterSlot.getDataIndex()] = false;
                        menu.syncSlot(dataFilterSlot.getDataIndex());
                        menu.tabPage = CRAFTING_TAB;
                        updateTransferButtons(false);
                        selected = null;
                        return true;
                    } else if (menu.getCarried().isEmpty()) {
                        SelectSlot(dataFilterSlot);
                        return true;
                    }
                } else if (button == 1) {
                    // Right-click → toggle disabled
                    if (menu.getCarried().isEmpty()) {
                        menu.getDataClient().disabledCommands[dataFilterSlot.getDataIndex()] = !menu.getDataClient().disabledCommands[dataFilterSlot.getDataIndex()];
                        Platform.INSTANCE.sendPacketToServer(new DisableCommandPacket(dataFilterSlot.getDataIndex()));
                        return true;
                    }
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Order matters: commandIndex has to be set before LoadConfigData reads the command, and
     * LoadConfigData has to run before updateTransferButtons, whose safeSync writes the quantity
     * box back into the command.
     */
    public void SelectSlot(OmniResourceSlot dataFilterSlot) {
        tabs.configOption = 0;
        selected = dataFilterSlot;
        commandIndex = selected.getContainerSlot();
        menu.broadcastChanges();
        LoadConfigData();
        updateTransferButtons(true);

        handleTabClick(CRAFTING_TAB);
        screenConfig = 0;
    }

    /**
     * Opens or closes the panel: all configuration buttons follow the flag, ACTION becomes the
     * category on opening, result slots are toggled and the quantity is saved.
     */
    public void updateTransferButtons(boolean newTransferOption) {
        transferPanel = newTransferOption;
        exit.active = (menu.screenIsTransferPanel = transferPanel);
        if (transferPanel)
            buttonCategory = ButtonCategory.ACTION;
        for (CommandConfigurationButton btn : transferOptions) {
            btn.active = transferPanel;
        }
        toggleSlots();
        safeSync();
    }

    public void toggleSlots() {
        for (Slot s : menu.slots) {
            if (s instanceof CraftingGridResultSlot ss)
                ss.enable = menu.tabPage == CRAFTING_TAB && !transferPanel;
        }
    }

    /**
     * Copies the quantity box into the selected command, logs it at info level and syncs the slot;
     * nothing happens without a selection.
     */
    public void safeSync() {
        if (selected != null) {
            menu.getDataClient().commands[selected.getDataIndex()].setQuantity(actionConfigNumber.getNumber());
            LOGGER.info("Saving action config {}", menu.getDataClient().commands[selected.getDataIndex()]);
            menu.syncSlot(selected.getDataIndex());
        }
    }

    /**
     * Rebuilds the button state for commandIndex: every value reset to 0, then the stored target,
     * action, inverted and linked state selected. Target codes 11 and up select a block-target
     * button, lower ones the face button at code minus 1.
     */
    public void LoadConfigData() {
        OmniCommand command = menu.getDataClient().commands[commandIndex];
        // Reset all button values to 0 first
        for (int i = 0; i < transferOptions.size(); i++) {
            CommandConfigurationButton btn = transferOptions.get(i);
            btn.setValue(0);
        }
        if(command.getTarget() > 0) {
            if(command.getTarget() >= 11) {
                blockTargetButtons.get(command.getTarget() - 11).setValue(1);
            }
            else
                targetOption.get(command.getTarget() - 1).setValue(1);
        }

        // For an action the quantity box is loaded and disableButtons applied, so incompatible
        // targets are greyed just as after a click.
        if (command.getAction() > 0) {
            int index = command.getAction() - 1;
            if (index >= actionButtons.size()) index = actionButtons.size() - 1;
            actionButtons.get(index).setValue(1);
            actionConfigNumber.setNumber(command.getQuantity());

            disableButtons(actionButtons.get(index));

        }
        invertButton.setValue(command.isInverted() ? 1 : 0);
        linkButton.setValue(command.isLinked() ? 1 : 0);

    }
    /**
     * Tooltip for the quantity box with a usage hint and the shift step.
     */
    private void renderNumberTooltip(GuiGraphics graphics, int x, int y, Component title) {
        graphics.renderTooltip(font, List.of(
                title,
                Component.literal("Set number or scroll to change").withStyle(ChatFormatting.GRAY),
                Component.literal("Shift: ×10").withStyle(ChatFormatting.DARK_GRAY)
        ), Optional.empty(), x, y);
    }
    /**
     * Tooltip checks run in order and most stop at the first match; which ones apply depends on
     * menu.tabPage and transferPanel.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        boolean hoveredSlotValidForHelp = hoveredSlot != null && hoveredSlot.container instanceof ResultContainer && hoveredSlot.hasItem();
        // Quantity box on the crafting tab with the panel open: hints for auto-request (action 8,
        // option 5) and regulate (action 9). The return runs even when neither applies, so no
        // other tooltip shows there.
        if (actionConfigNumber.isHovered() && transferPanel && menu.tabPage == CRAFTING_TAB) {
            if(getCommand() != null) {
                OmniCommand cmd = getCommand();
                switch (cmd.getAction()) {
                    case 8:
                        if (cmd.getTargetConfig() == 5) {
                            renderNumberTooltip(graphics, x, y, Component.literal("Stop autocrafting once this many of the item are in storage. Leave blank to ignore"));
                        }
                        break;
                    case 9:
                        renderNumberTooltip(graphics, x, y, Component.literal("Regulate Target"));
                        break;
                }
            }
            return;
        }
        else if (!transferPanel && menu.tabPage == COMMAND_TAB) {
            // Hovering the fuel bar at leftPos + 11, topPos + 114 shows integer percent of 25,000:
            // 12,345 gives 49%.
            if(isHoveringFuelBar(x,y,leftPos + 11,topPos + 78 + 36)) {
                int fuel = menu.containerData.getFuelRemaining();
                int maxFuel = 25000;
                List<Component> tooltip = new ArrayList<>();
                if(menu.isUtilityInstalled(UtilityType.CREATIVE)){
                    tooltip.add(Component.literal("∞").withStyle(ChatFormatting.AQUA));
                }
                else {
                    int percent = maxFuel > 0 ? (fuel * 100) / maxFuel : 0;
                    tooltip.add(Component.literal(percent + "%").withStyle(ChatFormatting.GRAY));
                }
                graphics.renderTooltip(font, tooltip, Optional.empty(), x, y);
                return;
            }
        }
        // Brute-force button tooltip; container data index 3 at 0 adds (Disabled).
        if (menu.tabPage == CRAFTING_TAB && bruteForceButton.isHovered()) {
            List<Component> tooltip = new ArrayList<>();
            if(menu.containerData.get(3) == 0){
                tooltip.add(Component.literal("(Disabled)").withStyle(ChatFormatting.GRAY));
            }
            tooltip.add(Component.literal("Brute-force Crafting").withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.literal("\nWhen transferring a recipe, autocraft missing ingredients if possible").withStyle(ChatFormatting.YELLOW));
            tooltip.add(Component.literal("\nWarning: Can use any item in your storage. You may blacklist items with the Simple Crafting command").withStyle(ChatFormatting.RED));
            graphics.renderTooltip(font, tooltip, Optional.empty(), x, y);
            return;
        }
        else if (menu.tabPage == FURNACE_TAB) {
            // Core slots on FURNACE_TAB show installed or missing with the core's name, title and
            // description; the switch maps each core type to its item.
            if (hoveredSlot instanceof ToggleableCoreSlot coreSlot) {
                int coreIndex = coreSlot.coreIdx;
                CoreTypes type = CoreTypes.fromId(coreIndex);
                com.brarenia.neoforge.Items items = com.brarenia.neoforge.Items.INSTANCE;

                ItemStack coreStack = switch (type) {
                    case LOOTING -> new ItemStack(items.getOmniLootingCore());
                    case PROVIDE -> new ItemStack(items.getOmniProvideCore());
                    case PULL -> new ItemStack(items.getOmniPullCore());
                    case PUSH -> new ItemStack(items.getOmniPushCore());
                    case COLLECT -> new ItemStack(items.getOmniCollectCore());
                    case BLACKLIST -> new ItemStack(items.getOmniBlacklistCore());
                    case SEARCH -> new ItemStack(items.getOmniSearchCore());
                    case EXTERNAL_STORAGE -> new ItemStack(items.getOmniExternalCore());
                    case BASIC_CRAFTING -> new ItemStack(items.getOmniCraftCore());
                    case REGULATE -> new ItemStack(items.getOmniRegulateCore());
                    case DEPOSITING -> new ItemStack(items.getOmniInterfacerCore());
                    case PLAYER -> new ItemStack(items.getOmniPlayerCore());
                    case FURNACE -> new ItemStack(items.getOmniFurnaceCore());
                    case REMOTE -> new ItemStack(items.getOmniRemoteCore());
                    case LINK -> new ItemStack(items.getLinkCore());
                    case FILTER -> new ItemStack(items.getOmniPrecisionCore());
                    case MONITOR -> new ItemStack(items.getOmniMontitorCore());
                    case AUTOCRAFTING -> new ItemStack(items.getOmniAutocraftingCore());
                    case DISK_DRIVE -> new ItemStack(items.getOmniDiskDriveCore());
                    case INVERTED -> new ItemStack(items.getInvertedCore());
                    case NONE -> ItemStack.EMPTY;
                };

                List<Component> tooltip = new ArrayList<>();

                if (coreSlot.hasItem()) {
                    tooltip.add(Component.literal("Installed").withStyle(ChatFormatting.GREEN));
                } else {
                    tooltip.add(Component.literal("Missing").withStyle(ChatFormatting.RED));
                }

                // Core name
                tooltip.add(coreStack.getHoverName().copy());
                tooltip.add(Component.literal(""));
                tooltip.add(((CoreItem)(coreStack.getItem())).getTitleComponent());
                tooltip.add(Component.literal(""));
                tooltip.add(((CoreItem)(coreStack.getItem())).getDescriptionComponent());



                graphics.renderComponentTooltip(font, tooltip, x, y);
                return;
            }

        }
        else if (hoveredButton != null) {
            // Configuration buttons whose required core is missing name that core instead of their
            // normal text.
            CoreTypes required = hoveredButton.getRequiredCore();
            if (required != null && !hoveredButton.coreInstalled() && required != CoreTypes.NONE) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal("Requires:").withStyle(ChatFormatting.RED));
                tooltip.add(Component.literal(required.toString()).withStyle(ChatFormatting.YELLOW));
                graphics.renderComponentTooltip(font, tooltip, x, y);
                return;

            }
        }

        // Items in the result container get the normal tooltip plus the shift and control hint,
        // except in CraftingGridResultSlot slots.
        if (menu.getCarried().isEmpty() && hoveredSlotValidForHelp && !filteringBasedOnCraftingMatrixItems && !(hoveredSlot instanceof CraftingGridResultSlot)) {
            ItemStack stack = hoveredSlot.getItem();
            List<Component> lines = getTooltipFromContainerItem(stack);
            List<ClientTooltipComponent> processedLines = Platform.INSTANCE.processTooltipComponents(stack, graphics, x, stack.getTooltipImage(), lines);
            processedLines.add(HelpClientTooltipComponent.create(IdentifierUtil.createTranslation("gui", "crafting_grid.press_shift_ctrl_to_only_show_items_used_in_crafting")));
            Platform.INSTANCE.renderTooltip(graphics, processedLines, x, y);
            return;
        }

        if (hoveredSlot != null) {
            // Empty upgrade slots describe their role by container slot 0 to 3, drawn 20 px
            // higher; there is no return, so later checks can draw as well.
            if(hoveredSlot instanceof OmniUpgradeSlot slot && !slot.hasItem()){

                if(slot.getContainerSlot() == 0){    // Speed
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("Speed Upgrade Slot (3)"));
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("Processes tasks faster"));


                    graphics.renderComponentTooltip(font, tooltip, x, y - 20);
                }
                else if(slot.getContainerSlot() == 1){ // Stack
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("Stack Upgrade Slot (3)"));
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("Increases quantity"));
                    tooltip.add(Component.literal("of resources transferred"));

                    graphics.renderComponentTooltip(font, tooltip, x, y - 20);
                }
                else if(slot.getContainerSlot() == 2){    // Range
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("Range Upgrade Slot (3)"));
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("Increases range of"));
                    tooltip.add(Component.literal("Search, Collect, and"));
                    tooltip.add(Component.literal("remote block targets"));
                    graphics.renderComponentTooltip(font, tooltip, x, y - 20);
                }
                else if(slot.getContainerSlot() == 3){    // Energy
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("Energy Upgrade Slot (3)"));
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("Increases energy"));
                    tooltip.add(Component.literal("capacity and stress"));
                    tooltip.add(Component.literal("efficiency"));
                    tooltip.add(Component.literal("per upgrade"));
                    graphics.renderComponentTooltip(font, tooltip, x, y - 20);
                }
            }

        // Empty marked container slots explain how push and pull use them with player targeting.
        if (hoveredSlot instanceof MarkedContainerFilterSlot && !hoveredSlot.hasItem()) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("Container items"));
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal("Push/Pull actions can interact"));
            tooltip.add(Component.literal("with instances of this in the players inventory"));
            tooltip.add(Component.literal("while using player targeting"));
            graphics.renderComponentTooltip(font, tooltip, x, y -20);
            return;
        }

        // Command slots show the configuration summary followed by the click hints.
        if (hoveredSlot instanceof OmniResourceSlot configSlot) {
            List<Component> tooltip = getConfigTooltip(configSlot);
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal("Right-click to toggle").withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.literal("Shift-click to clear").withStyle(ChatFormatting.DARK_GRAY));
            graphics.renderComponentTooltip(font, tooltip, x, y);
            return;
        }

        // Resource monitor slot on FURNACE_TAB with the panel closed; it notes the MONITOR core
        // when that is missing.
        if (hoveredSlot instanceof ToggleableResourceSlot && !transferPanel && menu.tabPage == FURNACE_TAB) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("Resource Monitor").withStyle(ChatFormatting.BLUE));
            tooltip.add(Component.literal("Drag a resource here for the Omni Grid screen to display").withStyle(ChatFormatting.YELLOW));

            if(!this.menu.getDataClient().isCoreInstalled(
                    CoreTypes.MONITOR)) {
                tooltip.add(Component.literal(""));
                tooltip.add(Component.literal("Requires: Omni Monitor Core").withStyle(ChatFormatting.RED));
            }
            graphics.renderComponentTooltip(font, tooltip, x, y);
            return;
        }
        // Empty utility slots on FURNACE_TAB list what they accept, greying entries whose cores
        // are missing: crafting patterns need AUTOCRAFTING, smelting patterns need FURNACE as
        // well.
        if (hoveredSlot instanceof ToggleableUtilitySlot utilitySlot &&  (menu.tabPage == FURNACE_TAB && !hoveredSlot.hasItem())) {
            List<Component> tooltip = new ArrayList<>();

            boolean hasAutoCrafting = menu.getDataClient().isCoreInstalled(CoreTypes.AUTOCRAFTING);
            boolean hasFurnace = this.menu.getDataClient().isCoreInstalled(CoreTypes.FURNACE);

            // Header
            tooltip.add(Component.literal("Utility Slot").withStyle(ChatFormatting.GRAY));

            // What can be placed here
            tooltip.add(Component.literal("Accepts:").withStyle(ChatFormatting.YELLOW));
            tooltip.add(Component.literal("• Core Cartridges").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.literal("• Utility cores").withStyle(ChatFormatting.GREEN));
            if(hasAutoCrafting)
                tooltip.add(Component.literal("• Non-processing crafting patterns").withStyle(ChatFormatting.GREEN));
            else
                tooltip.add(Component.literal("• Non-processing crafting patterns").withStyle(ChatFormatting.DARK_GRAY));
            if(hasAutoCrafting && hasFurnace)
                tooltip.add(Component.literal("• Smelting processing patterns").withStyle(ChatFormatting.GREEN));
            else
                tooltip.add(Component.literal("• Smelting processing patterns").withStyle(ChatFormatting.DARK_GRAY));

            // Unlock hints
            if (!hasAutoCrafting || !hasFurnace) {
                tooltip.add(Component.empty());
                tooltip.add(Component.literal("Install required cores to unlock more options")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }

            graphics.renderComponentTooltip(font, tooltip, x, y);
            return;
        }
    }

        // While a command is being configured and a configuration button is hovered, the full
        // summary of the selected command is shown.
        if (selected != null && commandIndex > -1 && hoveredButton != null) {
            renderFullConfigInfo(graphics, x, y, selected);
        } else if (hoveredSlot instanceof OmniResourceSlot slot && !transferPanel) {
            renderFullConfigInfo(graphics, x, y, slot);
        } else {

            // Quantity hints for push (action 4) and pull (action 2); neither returns, so the
            // checks below still run.
            if(transferPanel && actionConfigNumber.isHovered() && getCommand() != null) {

                if(getCommand().getAction() == 4){ // Push
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("Push until the Omni Grid"));
                    tooltip.add(Component.literal("has this many items"));
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("Leave blank to ignore"));
                    graphics.renderComponentTooltip(font, tooltip, x, y);

                }
                if(getCommand().getAction() == 2){ // Pull
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("Pull until the Omni Grid"));
                    tooltip.add(Component.literal("has this many items"));
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("Leave blank to ignore"));
                    graphics.renderComponentTooltip(font, tooltip, x, y);

                }

            }

            // Filled quick crafting slots create a pattern on the stack when it has neither
            // pattern component, then show the item tooltip under a save prompt.
            if (hoveredSlot instanceof ToggleableQuickCraftingSlot resourceSlot
                    && resourceSlot.isValid() && resourceSlot.hasItem()) {

                ItemStack stack = resourceSlot.getItem();
                if(!stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getCraftingPatternState()) && !stack.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getPatternState()))
                    menu.createPattern(stack);

                // Always show crafting tooltip
                MutableComponent comp = Component.literal("Save Crafting Pattern?").withStyle(ChatFormatting.AQUA);
                List<Component> list = new ArrayList<Component>(getTooltipFromContainerItem(stack));

                list.add(0, comp);
                graphics.renderTooltip(font, list, stack.getTooltipImage(), stack, x, y);
                return;
            }
            // Smelting furnace slots add an amount hint on top of the resource tooltip when it has
            // lines.
            if (hoveredSlot instanceof OmniFurnaceSlot furnaceSlot
                    && furnaceSlot.isValid() && furnaceSlot.getResource() != null && furnaceSlot.smelting) {
                List<ClientTooltipComponent> tooltip = new ArrayList<ClientTooltipComponent>(getResourceSlotTooltip(menu.getCarried(), furnaceSlot));
                if (!tooltip.isEmpty()) {
                    tooltip.add(0, ClientTooltipComponent.create(
                            Component.literal("Click or Scroll to change amount")
                                    .withStyle(ChatFormatting.GREEN)
                                    .getVisualOrderText()
                    ));
                    Platform.INSTANCE.renderTooltip(graphics, tooltip, x, y);
                    return;
                }
            }

            super.renderTooltip(graphics, x, y);
        }
    }

    /**
     * Draws a row of icons (action, face target, blacklist when inverted) 20 px above the text
     * tooltip from getConfigTooltip. Action codes are clamped to the last button, and code 0 or a
     * block target adds no icon.
     */
    public void renderFullConfigInfo(GuiGraphics graphics, int x, int y, OmniResourceSlot slot) {
        OmniCommand command = menu.getDataClient().commands[slot.getDataIndex()];

        boolean skip = false;
        int actionIndex = command.getAction() - 1;
        if (actionIndex >= actionButtons.size()) actionIndex = actionButtons.size() - 1;
        List<ResourceLocation> pics = new ArrayList<ResourceLocation>();
        if(actionIndex >= 0)
            pics.add(actionButtons.get(actionIndex).getSprites()[0]);
        if (command.getTarget() > 0 && command.getTarget() < 11)
            pics.add(targetOption.get(command.getTarget() - 1).getSprites()[0]);
        if (command.isInverted())
            pics.add(invertButton.getSprites()[1]);
        List<ClientTooltipComponent> tooltip = TooltipUtils.withImagesAbove(pics, 16, 16);


        if (!skip)
            Platform.INSTANCE.renderTooltip(graphics, tooltip, x, y - 20);
        graphics.renderComponentTooltip(font, getConfigTooltip(slot), x, y);
    }





    @Override
    protected int getBottomHeight() {
        return bottomHeight;
    }

    @Override
    protected int getBottomV() {
        return 73;
    }

    /**
     * Debug listing of every command's mode, action and target, one 10 px line each under a header
     * 180 px above the bottom; the block header follows after one empty line. Example: three
     * commands put it 50 px under the header.
     */
    public void renderBrareNiaCommandDataDebug(GuiGraphics guiGraphics, OmniCommandData data, int screenHeight) {
        int x = 10;
        int y = screenHeight - 180;
        int lineHeight = 10;

        // Header
        guiGraphics.drawString(font, "OmniData Debug:", x, y, 0xFFFFFF);

        // Render commands

        for (int i = 0; i < data.commands.length; i++) {
            OmniCommand cmd = data.commands[i];
            String text = String.format("C[%d]: m=%d, a=%d, t=%d", i, cmd.getMode(), cmd.getAction(), cmd.getTarget());
            guiGraphics.drawString(font, text, x, y + lineHeight * (i + 1), 0xFFFFFF);
        }

        // Block targets header
        int blockStartY = y + lineHeight * (data.commands.length + 2);
        guiGraphics.drawString(font, "block:", x, blockStartY, 0xFFFFFF);

    }
}
