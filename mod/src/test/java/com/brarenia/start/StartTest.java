/*
 * Boots the mod on the dedicated server dist without Curios and checks that what it registered
 * matches fixed lists exactly. The lists cover brarenia item, block and menu paths and the full
 * payload ids for each direction, and the test also checks that there are no brarenia attributes.
 * Each list is a text block of whitespace-separated ids that is turned into a sorted set. Order
 * and line breaks in the lists therefore don't matter, but any missing or extra id fails the test.
 */
package com.brarenia.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The start: the mod loaded as the host loads it registers all of its content and payloads. */
class StartTest {
    /**
     * These are paths only, without a namespace. A new item has to be added here, or this
     * assertion fails.
     */
    private static final String ITEMS = """
            auxiliary_processor blank_golem_chip command_core_housing command_processor core_cartridge_1 core_cartridge_2
            core_cartridge_3 core_cartridge_4 core_cartridge_5 energy_upgrade fake_omni_grid golem_extract
            golem_logistics_chip golem_upgrade loot_bundle omni_autocrafting_core omni_backup_card omni_blacklist_core
            omni_block_picker omni_bulk_core omni_campfire omni_cobble_generator omni_collect_core omni_constructor_utility
            omni_controller_proxy omni_craft_core omni_creative omni_decoration omni_deposit_core omni_deposit_proxy
            omni_disk_core omni_energy_breaker omni_energy_handler omni_external_core omni_fire_extinguisher omni_furnace_core
            omni_golem_interface omni_grid omni_hub_proxy omni_hub_proxy_advanced omni_inverted_core omni_link_core
            omni_loot_deposit omni_looting_core omni_modified omni_monitor_core omni_overclocker omni_overclocker_plus
            omni_player_core omni_port_proxy omni_port_proxy_advanced omni_precision_core omni_preset omni_provide_core
            omni_proxy omni_proxy_accessor omni_proxy_disk omni_proxy_remote omni_pull_core omni_push_core
            omni_quarry_deposit omni_regulate_core omni_regulator omni_remote_core omni_remote_utility omni_resource_chest omni_search_core
            omni_shield omni_sponge omni_storage_proxy omni_utility_housing omni_utility_limiter omni_utility_limiter_inverted
            omni_void_core omni_water_generator omni_xp_handler omni_xp_liquifier operation_core_housing precision_core
            precision_core_housing raw_auxiliary_processor raw_command_processor refined_golem_1 refined_golem_2 refined_golem_3
            refined_golem_4 refined_golem_5 refined_golem_6
            """;
    private static final String BLOCKS = """
            omni_controller_proxy omni_deposit_proxy omni_golem_block omni_golem_interface omni_grid omni_hub_proxy
            omni_hub_proxy_advanced omni_port_proxy omni_port_proxy_advanced omni_resource_chest omni_storage_proxy
            """;
    private static final String MENUS = """
            omni_filter_data omni_golem_data omni_grid_block omni_grid_item omni_port_proxy omni_resource_chest
            """;
    /**
     * Payloads are compared by their full namespace:path string because they span two namespaces.
     * Most of them are in the refinedstorage namespace.
     */
    private static final String TO_SERVER = """
            refinedstorage:omni_command_slot_update refinedstorage:omni_core_update refinedstorage:omni_crafting_grid_balance
            refinedstorage:omni_crafting_grid_clear refinedstorage:omni_crafting_grid_recipe_transfer refinedstorage:omni_crafting_grid_spread
            refinedstorage:omni_data_sync_request refinedstorage:omni_disable_update refinedstorage:omni_furnace
            refinedstorage:omni_item_transfer refinedstorage:omni_pattern_packet refinedstorage:omni_pickblock
            refinedstorage:omni_resource_container_data refinedstorage:omni_stop_server_menu refinedstorage:omni_tab_sync
            refinedstorage:omni_target_clear refinedstorage:omni_two_int_packet refinedstorage:omni_upgrade_update
            """;
    /**
     * One client-bound payload is in the brarenia namespace and the others are in the
     * refinedstorage namespace.
     */
    private static final String TO_CLIENT = """
            brarenia:omni_block_target_sync refinedstorage:curio_stats refinedstorage:omni_autocrafting_info
            refinedstorage:omni_command_update refinedstorage:omni_dispenser_sync refinedstorage:omni_effect
            refinedstorage:update_tracker_batch
            """;

    @Test
    void registersEveryItemBlockMenuAndPayload() {
        // This boots directly rather than through GameHarness, so the test holds its own Start and
        // stops it at the end.
        Start start = Start.boot(false, Dist.DEDICATED_SERVER);
        // Comparing two sets checks exact membership in both directions while ignoring order.
        assertEquals(ids(ITEMS), registered(BuiltInRegistries.ITEM));
        assertEquals(ids(BLOCKS), registered(BuiltInRegistries.BLOCK));
        assertEquals(ids(MENUS), registered(BuiltInRegistries.MENU));
        assertEquals(ids(TO_SERVER), names(PayloadRegistrar.registered(PayloadRegistrar.Flow.TO_SERVER)));
        assertEquals(ids(TO_CLIENT), names(PayloadRegistrar.registered(PayloadRegistrar.Flow.TO_CLIENT)));
        // Without Curios the two attributes stay unregistered.
        assertTrue(registered(BuiltInRegistries.ATTRIBUTE).isEmpty());
        start.stop();
    }

    private static Set<String> ids(String text) {
        // trim keeps surrounding whitespace from producing an empty first id. Splitting on runs of
        // whitespace handles both spaces and line breaks.
        return new TreeSet<>(Arrays.asList(text.trim().split("\\s+")));
    }

    /**
     * Only brarenia paths are collected. Ids in other namespaces, such as othermod:chest from
     * GameHarness, are ignored.
     */
    private static Set<String> registered(Registry<?> registry) {
        Set<String> ids = new TreeSet<>();
        for (ResourceLocation id : registry.keySet()) {
            if (id.getNamespace().equals("brarenia")) {
                ids.add(id.getPath());
            }
        }
        return ids;
    }

    private static Set<String> names(Set<ResourceLocation> ids) {
        Set<String> names = new TreeSet<>();
        // Uses the full namespace:path string, so payloads with the same path in different
        // namespaces stay distinct.
        ids.forEach(id -> names.add(id.toString()));
        return names;
    }
}
