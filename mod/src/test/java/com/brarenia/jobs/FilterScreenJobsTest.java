/*
 * A single client-dist test opens two filter items, a void core and a logistics chip, and checks
 * that each filter menu shows on its screen. It also checks that a change made in the server menu
 * is written back to the item when the menu closes. The client is started once in the static
 * initializer. Each item is used on the server, and ClientJobsTest.open builds the matching client
 * screen. Then the server menu's slots are changed and the container is closed.
 */
package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.brarenia.StorageProxy.ResourceFilterContainerMenu;
import com.brarenia.StorageProxy.ResourceFilterScreen;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Jobs D10, F3 and F7 on the client dist: the voider's and a chip's filter menu open on their screen. */
class FilterScreenJobsTest {
    private static final ItemResource COBBLE = new ItemResource(Items.COBBLESTONE);
    private static final ItemResource DIRT = new ItemResource(Items.DIRT);

    static {
        // The client dist starts once, before any test in this class runs.
        GameHarness.startClient();
    }

    @Test
    void voiderAndChipFiltersShowOnTheirScreenAndWhatIsSetThereIsOnTheItem() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        LocalPlayer client = GameHarness.client(player);
        ItemStack voider = GameHarness.stack("omni_void_core", 1);
        // The filter has nine key slots, with cobblestone in slot 3, dirt in slot 8 and null
        // elsewhere.
        OmniFilterData filter = new OmniFilterData(null, null, null, COBBLE, null, null, null, null, DIRT);
        voider.set(DataComponents.INSTANCE.getFilterData(), filter);
        List<ResourceSlot> shown = use(player, client, voider).getMenu().getResourceSlots();
        // The screen's slots list the filter keys in order, empty slots included.
        assertEquals(Arrays.asList(filter.keys), shown.stream().map(ResourceSlot::getResource).toList());
        // Slot 0 of the server menu is set to dirt, and closing the container writes the filter
        // back onto the stack.
        openMenu(player).get(0).change(new ItemStack(Items.DIRT), false);
        player.closeContainer();
        assertEquals(new OmniFilterData(DIRT, null, null, COBBLE, null, null, null, null, DIRT),
                voider.get(DataComponents.INSTANCE.getFilterData()));

        ItemStack chip = GameHarness.stack("golem_logistics_chip", 1);
        chip.set(DataComponents.INSTANCE.getFilterAmountData(),
                new OmniAmountFilterData(new ResourceAmount(COBBLE, 5), null, null, null, null, null, null, null, null));
        ResourceSlot amount = use(player, client, chip).getMenu().getResourceSlots().get(0);
        assertEquals(COBBLE, amount.getResource());
        assertEquals(5, amount.getAmount());
        // Slot 0's amount goes to 12 in the server menu and reaches the chip when the container
        // closes.
        openMenu(player).get(0).changeAmount(12);
        player.closeContainer();
        assertEquals(new ResourceAmount(COBBLE, 12), chip.get(DataComponents.INSTANCE.getFilterAmountData()).get(0));
    }

    /** Uses the item in the main hand; the client shows the menu the server opened. */
    private static ResourceFilterScreen use(ServerPlayer player, LocalPlayer client, ItemStack item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // The screen must be a ResourceFilterScreen, or the assertion fails the test.
        return assertInstanceOf(ResourceFilterScreen.class, ClientJobsTest.open(player, client));
    }

    /** The filter slots of the menu open on the server. */
    private static List<ResourceSlot> openMenu(ServerPlayer player) {
        return assertInstanceOf(ResourceFilterContainerMenu.class, player.containerMenu).getResourceSlots();
    }
}
