/*
 * Checks, on a client started with Curios, that the HUD draws one panel per monitored Omni Grid
 * worn in a curio slot. Two grids get storages in the player's inventory, and each gets a tracker
 * update with a count in slot 1. An unmonitored grid and copies of the two are then put in a
 * three-slot curio handler on the client. hud posts a GUI render event through a GuiGraphics that
 * records white text. Nothing is expected before half a second has passed, and the two counts in
 * slot order after it.
 */
package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.UpdateTracker;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

/** Job H3 with Curios loaded, on the client dist: grids worn in curio slots. */
class ClientCuriosTest {
    static {
        // Runs when the class loads, so the client with Curios exists before the test method.
        GameHarness.startClientWithCurios();
    }

    @Test
    void hudShowsTheMonitoredCountsOfTheGridsWornInCurioSlots() throws InterruptedException {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        LocalPlayer client = GameHarness.client(player);
        player.getInventory().setItem(3, GameHarness.stack("omni_grid", 1));
        player.getInventory().setItem(4, GameHarness.stack("omni_grid", 1));
        GameHarness.tick(2); // the grids get their storages
        ItemStack first = player.getInventory().getItem(3);
        ItemStack second = player.getInventory().getItem(4);
        // Each call sends a tracker update keyed by the grid's storage UUID, so the client knows
        // 640 and 7 before any grid is worn.
        monitor(player, first, 640);
        monitor(player, second, 7);

        // The "omni" handler is put in place by hand with three slots; slot 0 gets a grid that had
        // no tracker update, and it is expected to add no panel.
        CuriosApi.getCuriosInventory(client).orElseThrow().getCurios().put("omni", new CurioStacksHandler(3));
        CuriosApi.getCuriosInventory(client).orElseThrow().getEquippedCurios().setStackInSlot(0, GameHarness.stack("omni_grid", 1));
        // The copies keep the storage reference component, so the HUD's lookup by UUID finds the
        // counts sent above.
        CuriosApi.getCuriosInventory(client).orElseThrow().getEquippedCurios().setStackInSlot(1, first.copy());
        CuriosApi.getCuriosInventory(client).orElseThrow().getEquippedCurios().setStackInSlot(2, second.copy());
        assertTrue(hud().isEmpty(), "not in the first half second");
        // 550 ms clears the half-second delay with a small margin.
        Thread.sleep(550);
        assertEquals(List.of("640", "7"), hud(), "a panel per worn monitored grid");
    }

    /** What the grid's monitor sends its holder: the count of cobblestone in its second slot. */
    private static void monitor(ServerPlayer player, ItemStack grid, long count) {
        // Four slots, with cobblestone only at index 1 and zero counts elsewhere, so each
        // monitored grid is expected to add one text.
        Platform.INSTANCE.sendPacketToClient(player, new UpdateTracker(BrareNiaBlockItem.getOrCreate(grid),
                new PlatformResourceKey[] {null, ItemResource.ofItemStack(new ItemStack(Items.COBBLESTONE)), null, null},
                new long[] {0, count, 0, 0}));
    }

    /** The texts the HUD draws (drawing does nothing; shadows are left out). */
    private static List<String> hud() {
        List<String> texts = new ArrayList<>();
        // The anonymous subclass records strings and still calls the normal drawString.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics() {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                // Masking off the alpha byte leaves 0xFFFFFF only for white text; the darker
                // shadow copies are not kept.
                if ((color & 0xFFFFFF) == 0xFFFFFF) {
                    texts.add(text);
                }
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        }));
        return texts;
    }
}
