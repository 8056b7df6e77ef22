/*
 * Tests run with Curios loaded and check the mod's attributes and grid-related events. The ore
 * luck and health regen attributes must be registered and added to players. Curio attribute
 * modifiers must follow each grid's curio data. A worn grid must heal through health regen. The
 * sights advancement must need four monitoring grids, worn or held. Ore luck must give extra drops
 * only from blocks tagged as ores. Shared helpers do the setup: wear puts a stack in a curio slot,
 * curioModifiers posts the Curios modifier event, breakOre counts new item entities, and
 * sightsAfterALook waits through the placed grid's periodic check.
 */
package com.brarenia.jobs;

import static com.brarenia.jobs.EventJobsTest.grid;
import static com.brarenia.jobs.GridSetup.chargedGridWithCores;
import static com.brarenia.jobs.GridSetup.newPlayer;
import static com.brarenia.jobs.GridSetup.nextPos;
import static com.brarenia.jobs.GridSetup.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

/** Jobs G4, G5, J5 and J7 with Curios loaded; grids worn in a curio slot work. */
class EventJobsCuriosTest {
    /**
     * BeforeAll runs once before any test in the class, so every test sees the Curios-enabled
     * game.
     */
    @BeforeAll
    static void bootWithCurios() {
        GameHarness.startWithCurios();
    }

    // ---- J5 ----

    @Test
    void oreLuckAndHealthRegenAreRegisteredAndAddedToPlayers() {
        assertTrue(BuiltInRegistries.ATTRIBUTE.containsKey(ResourceLocation.fromNamespaceAndPath("brarenia", "ore_luck")));
        assertTrue(BuiltInRegistries.ATTRIBUTE.containsKey(ResourceLocation.fromNamespaceAndPath("brarenia", "health_regen")));
        // The event is built for the player type only and posted on the mod bus; getAdded then
        // lists the attributes the handlers attached.
        EntityAttributeModificationEvent event = new EntityAttributeModificationEvent(List.of(EntityType.PLAYER));
        GameHarness.start().modBus.post(event);
        assertTrue(event.getAdded(EntityType.PLAYER).containsAll(List.of(ModInitializer.ORE_LUCK, ModInitializer.HEALTH_REGEN)));
    }

    // ---- G4 ----

    @Test
    void miningCuriosGridGrantsEfficiencyAndOreLuck() {
        ServerPlayer player = GameHarness.player(0, 64, 0);
        // The grid gets a curios core plus two other cores, which produce the curio stats checked
        // next.
        ItemStack grid = grid(player, "omni_curios_2", "omni_pull_core", "omni_remote_core");
        assertEquals(new CurioStats((short) 2, (short) 1, (short) 1, (short) 0), grid.get(DataComponents.INSTANCE.getCuriosData()));

        // The modifiers come from posting the Curios event for this stack, the same way a worn
        // curio is evaluated.
        Map<Holder<Attribute>, List<AttributeModifier>> modifiers = curioModifiers(grid);
        assertEquals(0.2, modifiers.get(Attributes.MINING_EFFICIENCY).get(0).amount(), 1e-6); // 1 core * 0.2
        assertEquals(2.0, modifiers.get(ModInitializer.ORE_LUCK).get(0).amount(), 1e-6);      // 1 strong core * 2
        // This grid type adds no armor modifier.
        assertFalse(modifiers.containsKey(Attributes.ARMOR));
    }

    @Test
    void creativeGridGrantsEveryBonusAndGridsWithoutCuriosCoreNone() {
        ServerPlayer player = GameHarness.player(0, 64, 10);
        ItemStack creative = grid(player, "omni_creative");
        // The creative grid's curio data has type 6, and it must add modifiers for all six listed
        // attributes.
        assertEquals(6, creative.get(DataComponents.INSTANCE.getCuriosData()).type());
        assertTrue(curioModifiers(creative).keySet().containsAll(List.of(Attributes.ARMOR, Attributes.MINING_EFFICIENCY,
                Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.MAX_HEALTH, ModInitializer.HEALTH_REGEN)));

        ItemStack plain = grid(player, "omni_shield");
        // A grid without a curios core carries no curio data component and gets no modifiers.
        assertFalse(plain.has(DataComponents.INSTANCE.getCuriosData()));
        assertTrue(curioModifiers(plain).isEmpty());
    }

    @Test
    void wornHealthCuriosGridHealsByTheRegenAttribute() {
        ServerPlayer player = GameHarness.player(0, 64, 20);
        wear(player, 0, grid(player, "omni_curios_5", "omni_pull_core", "omni_remote_core"));
        // Health starts at 10 so that healing can show as an increase.
        player.setHealth(10);
        GameHarness.tick(100);
        assertEquals(0.2, player.getAttributeValue(ModInitializer.HEALTH_REGEN), 1e-6); // (0 upgrades + 1 core * 2) / 10
        // For example, 0.2 / 12 is about 0.01667, so health must be about 10.01667: one heal step
        // across the 100 ticks.
        assertEquals(10 + 0.2 / 12, player.getHealth(), 1e-6); // regen / 12 per 100 ticks
    }

    // ---- J7 ----

    @Test
    void lookingAtAPlacedGridWithFourWornOrHeldMonitoringGridsGrantsSights() throws InterruptedException {
        ServerPlayer player = newPlayer();
        BlockPos pos = nextPos();
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(pos));
        // The player first looks at the centre of the position, so the grid placed there is the
        // block in view.
        place(player, chargedGridWithCores(player, ItemStorageVariant.ONE_K, Set.of(), menu -> { }), pos);
        List<ItemStack> monitoring = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each monitoring grid is set up through its menu callback: a tab sync packet, then
            // cobblestone in the first tracked slot.
            monitoring.add(chargedGridWithCores(player, ItemStorageVariant.ONE_K, Set.of(CoreTypes.MONITOR), menu -> {
                PacketDistributor.sendToServer(new SyncTabPacket(2, false));
                menu.getTrackedSlots()[0].change(new ItemStack(Items.COBBLESTONE), false);
            }));
            // The helper leaves the new grid in the main hand, so it is moved to inventory slots 9
            // to 12 and the hand is emptied, leaving it unequipped.
            player.getInventory().setItem(9 + i, player.getMainHandItem()); // put away: no longer equipped
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        GameHarness.tick(20);
        // Slots 9 to 11 are cleared before wearing, so none of the three grids is both stored and
        // worn.
        for (int i = 0; i < 3; i++) { // three worn
            player.getInventory().setItem(9 + i, ItemStack.EMPTY);
            wear(player, i, monitoring.get(i));
        }
        // Three worn grids are not enough for the advancement.
        assertFalse(sightsAfterALook(player));
        // The fourth grid leaves slot 12 and goes into the main hand, making four worn or held.
        player.getInventory().setItem(12, ItemStack.EMPTY); // and one held
        player.setItemInHand(InteractionHand.MAIN_HAND, monitoring.get(3));
        assertTrue(sightsAfterALook(player));
    }

    /** Works a second so that the placed grid looks for watchers, as it does once a second. */
    private static boolean sightsAfterALook(ServerPlayer player) throws InterruptedException {
        // Ticks run on both sides of a sleep of more than one second of real time, giving the
        // placed grid's check time to run and grant the advancement.
        GameHarness.tick(20);
        Thread.sleep(1100);
        GameHarness.tick(2);
        return player.getAdvancements().isDone(player.server.getAdvancements().get(ModUtil.OmniIdentifier("omni_sights")));
    }

    /** Puts the stack into the player's curio slot (of four), as the player does in the Curios screen. */
    static void wear(ServerPlayer player, int slot, ItemStack stack) {
        // orElseThrow fails the test if the player has no Curios inventory.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElseThrow();
        // putIfAbsent adds a four-slot "curio" handler only when none exists, so later calls keep
        // the stacks already worn.
        curios.getCurios().putIfAbsent("curio", new CurioStacksHandler(4));
        curios.getEquippedCurios().setStackInSlot(slot, stack);
        // This is a reference check: a stack taken from the main hand is removed there, so it is
        // not both held and worn.
        if (player.getMainHandItem() == stack) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    // ---- G5 ----

    @Test
    void oreLuckDropsOresAgain() {
        ServerPlayer player = GameHarness.player(0, 64, 30);
        // Cobblestone's block holder is bound to the c:ores tag so the ore luck handler treats it
        // as an ore.
        BuiltInRegistries.BLOCK.getHolderOrThrow(ResourceKey.create(Registries.BLOCK, BuiltInRegistries.BLOCK.getKey(Blocks.COBBLESTONE)))
                .bindTags(List.of(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"))));
        BlockPos pos = new BlockPos(2, 64, 30);

        assertEquals(0, breakOre(player, pos)); // no luck, no extra drop
        // A base ore luck of 100 must produce exactly one extra item.
        player.getAttribute(ModInitializer.ORE_LUCK).setBaseValue(100);
        assertEquals(1, breakOre(player, pos));

        // Binding an empty tag list takes cobblestone out of c:ores again.
        BuiltInRegistries.BLOCK.getHolderOrThrow(ResourceKey.create(Registries.BLOCK, BuiltInRegistries.BLOCK.getKey(Blocks.COBBLESTONE))).bindTags(List.of());
        assertEquals(0, breakOre(player, pos)); // not an ore any more
    }

    private static Map<Holder<Attribute>, List<AttributeModifier>> curioModifiers(ItemStack stack) {
        // The event is posted on the NeoForge bus, and the handlers fill in its modifier map.
        return NeoForge.EVENT_BUS.post(new CurioAttributeModifierEvent(stack)).getModifiers();
    }

    /** Breaks the block as the game does and counts the extra item entities that appear. */
    private static int breakOre(ServerPlayer player, BlockPos pos) {
        // The block is placed fresh on each call, so the same position can be broken again.
        player.level().setBlockAndUpdate(pos, Blocks.COBBLESTONE.defaultBlockState());
        List<ItemEntity> before = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos));
        // Only the break event is posted and the block is not destroyed, so the difference counts
        // only items that the handlers add.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, Blocks.COBBLESTONE.defaultBlockState(), player));
        List<ItemEntity> after = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos));
        return after.size() - before.size();
    }
}
