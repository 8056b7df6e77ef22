package com.brarenia.jobs;

import static com.brarenia.jobs.GridSetup.insert;
import static com.brarenia.jobs.GridSetup.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Jobs A1 and C14 on the client: the Omni Grid screen's rows show the grid's storage and take clicks. */
class GridViewJobsTest {
    static {
        GameHarness.startClient();
    }

    // A1: two kinds of items
    @Test
    void viewListsTheStorageAndAClickTakesTheResource() {
        ServerPlayer player = GameHarness.player(0.5, 64, 0.5);
        ItemStack grid = UtilityJobsTest.grid(player);
        insert(grid, Items.COBBLESTONE, 70);
        insert(grid, Items.DIRT, 11);
        Screen screen = open(player, grid);
        assertTrue(Drawn.of(screen).texts.containsAll(List.of("70", "11")));

        click(screen, 0, 0); // left: a whole stack to the cursor
        assertCarried(player, Items.COBBLESTONE, 64);
        assertEquals(6, stored(grid, Items.COBBLESTONE));
        player.containerMenu.setCarried(ItemStack.EMPTY);
        click(screen, 1, 1); // right: half
        assertCarried(player, Items.DIRT, 6);
        assertTrue(Drawn.of(screen).texts.containsAll(List.of("6", "5")), "the client's view follows");
    }

    // A1: a plain slot click while the screen is open
    @Test
    void slotClickKeepsTheViewOnWhatTheStorageHolds() {
        ServerPlayer player = GameHarness.player(160.5, 64, 0.5);
        ItemStack grid = UtilityJobsTest.grid(player);
        insert(grid, Items.GRAY_DYE, 12);
        insert(grid, Items.BROWN_DYE, 5);
        player.getInventory().setItem(9, new ItemStack(Items.WHITE_DYE, 3));
        Screen screen = open(player, grid);
        AbstractBrareNiaContainerMenu menu = (AbstractBrareNiaContainerMenu) player.containerMenu;
        int slot = GridSetup.inventorySlot(menu, player, 9);
        menu.clicked(slot, 0, ClickType.PICKUP, player); // picks the white dye up
        GameHarness.tick(1);
        assertCarried(player, Items.WHITE_DYE, 3);
        assertEquals(List.of("12", "5"), Drawn.of(screen).texts.stream().filter(t -> t.matches("\\d+")).toList());

        menu.clicked(slot, 0, ClickType.PICKUP, player); // puts it back
        GameHarness.tick(1);
        click(screen, 1, 0); // extracts the brown dye: the view follows
        GameHarness.tick(1);
        assertCarried(player, Items.BROWN_DYE, 5);
        assertEquals(List.of("12", "0"), Drawn.of(screen).texts.stream().filter(t -> t.matches("\\d+")).toList());
    }

    // A1: an empty grid
    @Test
    void clickWithACarriedStackStoresIt() {
        ServerPlayer player = GameHarness.player(40.5, 64, 0.5);
        ItemStack grid = UtilityJobsTest.grid(player);
        Screen screen = open(player, grid);
        click(screen, 0, 0); // nothing listed, nothing carried: nothing happens
        assertTrue(player.containerMenu.getCarried().isEmpty());

        player.containerMenu.setCarried(new ItemStack(Items.DIRT, 10)); // as the server synced it to the client
        Minecraft.getInstance().player.containerMenu.setCarried(new ItemStack(Items.DIRT, 10));
        click(screen, 0, 0);
        assertTrue(player.containerMenu.getCarried().isEmpty());
        assertEquals(10, stored(grid, Items.DIRT));
        assertTrue(Drawn.of(screen).texts.contains("10"));
    }

    // A1: more than the rows hold
    @Test
    void wheelScrollsTheRows() {
        ServerPlayer player = GameHarness.player(120.5, 64, 0.5);
        ItemStack grid = UtilityJobsTest.grid(player);
        for (int i = 1; i <= 28; i++) { // 28 kinds of dirt, i of the i-th: one more than 3 rows hold
            ItemStack named = new ItemStack(Items.DIRT);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("dirt " + i));
            insert(grid, ItemResource.ofItemStack(named), i);
        }
        Screen screen = open(player, grid);
        screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0 - 80, 0, -1);
        click(screen, 18, 0); // the third row now shows the last kind
        assertCarried(player, Items.DIRT, 28);
    }

    // C14
    @Test
    void notifierTintsWhatACommandChangedSinceTheGridWasLastOpened() throws InterruptedException {
        ServerPlayer player = GameHarness.player(80.5, 64, 0.5);
        ItemStack grid = UtilityJobsTest.grid(player, UtilityJobsTest.collectCobble(), "omni_modified");
        insert(grid, Items.COBBLESTONE, 3);
        insert(grid, Items.DIRT, 5);
        open(player, grid);
        Minecraft.getInstance().player.closeContainer();
        player.closeContainer();
        Thread.sleep(5); // what changes from now on is newer than the closing

        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) open(player, grid);
        // The host sends the server menu's slot contents to the client: the utilities installed.
        AbstractBrareNiaContainerMenu server = (AbstractBrareNiaContainerMenu) player.containerMenu;
        for (int i = 0; i < server.utilitySlots.size(); i++) {
            ((AbstractBrareNiaContainerMenu) screen.getMenu()).utilitySlots.get(i).set(server.utilitySlots.get(i).getItem().copy());
        }
        assertFalse(Drawn.of(screen).fills.contains(0x66_9B7CFF), "changed before: not tinted");
        UtilityJobsTest.drop(player, 2);
        GameHarness.tick(30);
        assertEquals(5, stored(grid, Items.COBBLESTONE));
        List<Integer> fills = Drawn.of(screen).fills;
        assertTrue(fills.contains(0x66_3F8F8F), "collected cobblestone is tinted teal");
        assertFalse(fills.contains(0x66_9B7CFF), "the dirt is not");
    }

    private static void assertCarried(ServerPlayer player, Item item, int count) {
        assertTrue(player.containerMenu.getCarried().is(item), player.containerMenu.getCarried() + "");
        assertEquals(count, player.containerMenu.getCarried().getCount());
    }

    /** The player opens the held grid; the client opens its screen. */
    private static Screen open(ServerPlayer player, ItemStack grid) {
        GridSetup.openGrid(player, grid);
        return ClientJobsTest.open(player, GameHarness.client(player));
    }

    /** Clicks the view's cell (9 a row from the top of the 223 x 227 image, below its 19 px top strip). */
    private static void click(Screen screen, int cell, int button) {
        screen.mouseClicked((screen.width - 223) / 2 + 16 + cell % 9 * 18, (screen.height - 227) / 2 + 28 + cell / 9 * 18, button);
    }

    /** Draws nothing, but keeps the texts and fill colours the screen drew. */
    private static final class Drawn extends GuiGraphics {
        final List<String> texts = new ArrayList<>();
        final List<Integer> fills = new ArrayList<>();

        static Drawn of(Screen screen) {
            Drawn drawn = new Drawn();
            screen.render(drawn, 0, 0, 0);
            return drawn;
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            texts.add(text);
            return super.drawString(font, text, x, y, color, dropShadow);
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int color) {
            fills.add(color);
        }
    }
}
