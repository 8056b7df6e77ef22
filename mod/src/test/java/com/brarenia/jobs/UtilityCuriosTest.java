/*
 * Checks the Curios cores of a grid in a game started with Curios loaded. A worn grid's core
 * becomes player attributes after one tick, and swapping or removing the worn grid changes or
 * clears them. The slot rule and the creative grid are then checked through the grid menu, the
 * tier helper and a posted CurioAttributeModifierEvent.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.EventJobsCuriosTest.wear;
import static com.brarenia.jobs.GridSetup.openGrid;
import static com.brarenia.jobs.UtilityJobsTest.collectCobble;
import static com.brarenia.jobs.UtilityJobsTest.grid;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.UtilityType;
import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.start.GameHarness;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;

/** C16: Curios cores, in a game started with Curios. */
class UtilityCuriosTest {
    @BeforeAll
    static void startWithCurios() {
        // Runs once before the tests, which all need Curios present in the harness game.
        GameHarness.startWithCurios();
    }

    @Test
    void armorCoreGivesArmorWhileTheGridIsWornInACuriosSlot() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        // Built with the collect core, the cobblestone collect command and one Curios core in the
        // first utility slot.
        ItemStack grid = grid(player, collectCobble(), "omni_curios_1");
        CurioStats stats = grid.get(DataComponents.INSTANCE.getCuriosData());
        // The curios data is read off the built stack, and type 1 is expected for the
        // omni_curios_1 grid.
        assertEquals(1, stats.type());
        assertEquals(1, stats.t(), "one normal core installed");
        wear(player, 0, grid);
        // One tick lets the worn grid's modifiers apply before the attributes are read.
        GameHarness.tick(1);
        assertEquals(0.1, player.getAttributeValue(Attributes.ARMOR), 1e-6); // 1 core * 0.1
        // Max health stays at the base 20, so the armor core adds no health.
        assertEquals(20, player.getMaxHealth(), 1e-6);

        // Wearing another grid in the same slot must drop the armor bonus and add the mining
        // core's 0.2.
        wear(player, 0, grid(player, collectCobble(), "omni_curios_2")); // a grid with the mining core instead
        GameHarness.tick(1);
        assertEquals(0, player.getAttributeValue(Attributes.ARMOR), 1e-6);
        assertEquals(0.2, player.getAttributeValue(Attributes.MINING_EFFICIENCY), 1e-6);

        // An empty stack in slot 0 must clear what the last grid gave.
        wear(player, 0, ItemStack.EMPTY); // taken off
        GameHarness.tick(1);
        assertEquals(0, player.getAttributeValue(Attributes.MINING_EFFICIENCY), 1e-6);
    }

    // rules: one Curios core per grid; the highest tier wins; creative is every core
    @Test
    void oneCuriosCorePerGridAndCreativeIsEveryCore() {
        ServerPlayer player = GameHarness.player(50, 64, 0);
        ItemStack grid = grid(player, "omni_curios_2");
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        // A second Curios core is refused even at a higher tier, while a non-Curios utility fits
        // the same slot.
        assertFalse(menu.utilitySlots.get(1).mayPlace(GameHarness.stack("omni_curios_5", 1)));
        assertTrue(menu.utilitySlots.get(1).mayPlace(GameHarness.stack("omni_sponge", 1)));
        player.closeContainer();
        // Of tiers 2 and 4 the helper returns 4.
        assertEquals(4, ModInitializer.getHighestCuriosTier(List.of(UtilityType.CURIOS_2, UtilityType.CURIOS_4)));
        ItemStack creative = grid(GameHarness.player(60, 64, 0), "omni_creative");
        assertEquals(6, creative.get(DataComponents.INSTANCE.getCuriosData()).type());
        // Posting the event straight on the bus runs the mod's handler without wearing the grid;
        // the creative grid must give all five attributes.
        CurioAttributeModifierEvent event = NeoForge.EVENT_BUS.post(new CurioAttributeModifierEvent(creative));
        assertTrue(event.getModifiers().keySet().containsAll(List.of(Attributes.ARMOR, Attributes.MINING_EFFICIENCY,
                Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.MAX_HEALTH)));
    }
}
