package com.brarenia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.brarenia.neoforge.AbstractBrareNiaEntity;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaItemContainerMenu;
import com.brarenia.neoforge.BrareNiaMenuData;
import com.brarenia.neoforge.CoreItem;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniCommand;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.brarenia.neoforge.OmniStorageProxy;
import com.brarenia.neoforge.SyncTabPacket;
import com.brarenia.neoforge.UpdateCommand;
import com.brarenia.start.GameHarness;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Omni Grid as the job tests set it up: held, charged, given a disk and cores through its menu, placed. */
final class GridSetup {
    private GridSetup() {
    }

    /** What the screen does on the open grid menu. */
    interface MenuAction {
        void run(AbstractBrareNiaContainerMenu menu);
    }

    private static int nextX = 1000;

    /** A player that joins 64 blocks east of the last one. */
    static ServerPlayer newPlayer() {
        ServerPlayer player = GameHarness.player(nextX + 0.5, 64, 3.5);
        nextX += 64;
        return player;
    }

    /** A free block beside the last player. */
    static BlockPos nextPos() {
        return new BlockPos(nextX - 64, 64, 1);
    }

    /** The grid's storage proxy, by the grid item's storage reference. */
    static OmniStorageProxy proxy(ItemStack grid) {
        return BrareNiaBlockItem.GLOBAL_STORAGES.get(BrareNiaBlockItem.getOrCreate(grid));
    }

    /** The menu's slot index of the player's inventory slot. */
    static int inventorySlot(AbstractContainerMenu menu, Player player, int invSlot) {
        for (var slot : menu.slots) {
            if (slot.container == player.getInventory() && slot.getContainerSlot() == invSlot) {
                return slot.index;
            }
        }
        throw new IllegalStateException("no menu slot for inventory slot " + invSlot);
    }

    /** Uses the grid held in the main hand: its menu opens. */
    static AbstractBrareNiaContainerMenu openGrid(ServerPlayer player, ItemStack grid) {
        grid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        return (AbstractBrareNiaContainerMenu) player.containerMenu;
    }

    /** A fresh 1k storage disk that has had its first inventory tick (so it has its storage). */
    static ItemStack disk(ServerPlayer player) {
        return disk(player, ItemStorageVariant.ONE_K);
    }

    /** A fresh storage disk of the variant that has had its first inventory tick (so it has its storage). */
    static ItemStack disk(ServerPlayer player, ItemStorageVariant variant) {
        ItemStack disk = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE
                .getItemStorageDisk(variant));
        disk.inventoryTick(player.level(), player, 0, false);
        return disk;
    }

    /** The mod's core item of the type. */
    static ItemStack core(CoreTypes type) {
        return new ItemStack(BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof CoreItem c && c.getCoreType() == type).findFirst().orElseThrow());
    }

    /** Clicks the carried stack into the menu slot; the slot must take it. */
    static void click(ServerPlayer player, AbstractBrareNiaContainerMenu menu, int slot, ItemStack carried) {
        menu.setCarried(carried);
        menu.clicked(slot, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty(), "slot " + slot + " takes " + carried);
        GameHarness.tick(1);
    }

    /**
     * A new charged grid in the player's hand, opened: a storage disk of the variant in its first disk slot, the
     * cores in their slots of the core tab, then what the screen does; then closed.
     */
    static ItemStack chargedGridWithCores(ServerPlayer player, ItemStorageVariant diskVariant, Set<CoreTypes> cores,
                                          MenuAction screen) {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        GameHarness.tick(1);
        grid.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(Integer.MAX_VALUE, false);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        click(player, menu, menu.getDiskSlots().get(0).index, disk(player, diskVariant));
        PacketDistributor.sendToServer(new SyncTabPacket(3, false));
        for (CoreTypes core : cores) {
            click(player, menu, menu.coreSlots[core.ordinal()].index, core(core));
        }
        screen.run(menu);
        GameHarness.tick(1);
        player.closeContainer();
        GameHarness.tick(1);
        return grid;
    }

    /** The same with a 1k disk, the items put into the utility slots (tab 2) and then the commands sent. */
    static ItemStack chargedGridWithUtilities(ServerPlayer player, Set<CoreTypes> cores, List<ItemStack> utilities,
                                              OmniCommand... commands) {
        return chargedGridWithCores(player, ItemStorageVariant.ONE_K, cores, menu -> {
            PacketDistributor.sendToServer(new SyncTabPacket(2, false));
            for (int i = 0; i < utilities.size(); i++) {
                click(player, menu, menu.utilitySlots.get(i).index, utilities.get(i));
            }
            sendCommands(commands);
        });
    }

    /** The screen sends the commands into the first command slots. */
    static void sendCommands(OmniCommand... commands) {
        for (int i = 0; i < commands.length; i++) {
            PacketDistributor.sendToServer(new UpdateCommand(i, commands[i]));
        }
    }

    static OmniCommand command(OmniResourceAction action, OmniResourceDirection target, Item item) {
        return command(action, target.ordinal(), item);
    }

    static OmniCommand command(OmniResourceAction action, int target, Item item) {
        OmniCommand command = new OmniCommand(0, action.ordinal(), target, false, false);
        command.setResource(item == null ? null : key(item));
        return command;
    }

    static ItemResource key(Item item) {
        return ItemResource.ofItemStack(new ItemStack(item));
    }

    /** A regulator that keeps the given amount of the resource in storage. */
    static ItemStack regulator(PlatformResourceKey resource, long amount) {
        ItemStack regulator = GameHarness.stack("omni_regulator", 1);
        regulator.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState(),
                new RegulatorUpgradeState(amount, Optional.of(resource)));
        return regulator;
    }

    static void insert(ItemStack grid, Item item, long amount) {
        insert(grid, key(item), amount);
    }

    static void insert(ItemStack grid, ResourceKey resource, long amount) {
        assertEquals(amount, proxy(grid).getOrCreateStorage().insert(resource, amount, Action.EXECUTE,
                new PlayerActor("test")));
    }

    static long stored(ItemStack grid, Item item) {
        return stored(grid, key(item));
    }

    static long stored(ItemStack grid, ResourceKey resource) {
        return proxy(grid).getOrCreateStorage().get(resource);
    }

    /** A grid held in the main hand, with a 1k disk and the Disk core put in through its menu. */
    static ItemStack gridWithDiskCore(ServerPlayer player) {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        GameHarness.tick(1);
        AbstractBrareNiaContainerMenu menu = openGrid(player, grid);
        menu.setCarried(disk(player));
        menu.clicked(menu.getDiskSlots().get(0).index, 0, ClickType.PICKUP, player);
        GameHarness.tick(1);
        PacketDistributor.sendToServer(new SyncTabPacket(3, false));
        menu.setCarried(GameHarness.stack("omni_disk_core", 1));
        menu.clicked(menu.coreSlots[CoreTypes.DISK_DRIVE.ordinal()].index, 0, ClickType.PICKUP, player);
        player.closeContainer();
        GameHarness.tick(2);
        assertTrue(proxy(grid).getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE));
        return grid;
    }

    /** Holds a fresh Omni Grid, gives it a 1k disk and opens its menu as the player does. */
    static AbstractBrareNiaContainerMenu openGridWithDisk(ServerPlayer player) {
        ItemStack grid = GameHarness.stack("omni_grid", 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, grid);
        GameHarness.tick(2);
        openGrid(player, grid).getDiskInventory().setItem(0, disk(player));
        player.closeContainer();
        GameHarness.tick(2);
        return openGrid(player, grid);
    }

    /** Sneak-places the held grid at pos (on a cobblestone floor) and lets the server settle it. */
    static AbstractBrareNiaEntity place(ServerPlayer player, ItemStack grid, BlockPos pos) {
        player.level().setBlockAndUpdate(pos.below(), Blocks.COBBLESTONE.defaultBlockState());
        player.setShiftKeyDown(true);
        grid.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.below(), false)));
        player.setShiftKeyDown(false);
        AbstractBrareNiaEntity be = (AbstractBrareNiaEntity) player.level().getBlockEntity(pos);
        GameHarness.tick(2);
        return be;
    }

    /** The player mines the block at pos: the level breaks it with its drops, and the one stack dropped is taken. */
    static ItemStack mine(ServerPlayer player, BlockPos pos) {
        player.level().destroyBlock(pos, true, player);
        List<ItemEntity> drops = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos));
        assertEquals(1, drops.size());
        return drops.get(0).getItem();
    }

    /** The client's copy of the server's grid menu, as the host builds it from the menu data. */
    static AbstractContainerMenu clientGridMenu(ServerPlayer player, AbstractBrareNiaContainerMenu menu) {
        LocalPlayer client = GameHarness.client(player);
        client.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
        client.containerMenu = new BrareNiaItemContainerMenu(menu.containerId, client.getInventory(),
                new BrareNiaMenuData(GridData.of(menu.getGrid()), 0, 1, new OmniCommandData(),
                        Optional.of(RefinedStorageApi.INSTANCE.createInventorySlotReference(client, InteractionHand.MAIN_HAND))));
        return client.containerMenu;
    }

    /** A data pack's recipe: nine cobblestone make a diamond block. */
    static RecipeHolder<?> compressRecipe() {
        return new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "compress"), new ShapedRecipe("",
                CraftingBookCategory.MISC, ShapedRecipePattern.of(Map.of('#', Ingredient.of(Items.COBBLESTONE)),
                List.of("###", "###", "###")), new ItemStack(Items.DIAMOND_BLOCK), false));
    }

    /** A crafting pattern of nine of the item, as Refined Storage's pattern grid encodes it. */
    static ItemStack pattern(Item item) {
        ItemStack pattern = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern());
        var components = com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE;
        pattern.set(components.getPatternState(), new PatternState(java.util.UUID.randomUUID(), PatternType.CRAFTING));
        pattern.set(components.getCraftingPatternState(), new CraftingPatternState(false,
                CraftingInput.ofPositioned(3, 3, java.util.Collections.nCopies(9, new ItemStack(item)))));
        return pattern;
    }

    private static long lastLeftClick;

    /** The player, sneaking with the grid in hand, left-clicks the block's face (one click per 2.5 s counts). */
    static PlayerInteractEvent.LeftClickBlock sneakLeftClick(ServerPlayer player, BlockPos pos, Direction face) {
        long wait = lastLeftClick + 2600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        lastLeftClick = System.currentTimeMillis();
        player.setShiftKeyDown(true);
        PlayerInteractEvent.LeftClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face));
        player.setShiftKeyDown(false);
        GameHarness.tick(1);
        return event;
    }

    /** The game's data for the digital furnace: cobblestone smelts into a diamond block (1 XP), chests burn; and more. */
    static void furnaceRecipes(RecipeHolder<?>... more) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace("cobble_to_diamond"),
                new SmeltingRecipe(Ingredient.of(Items.COBBLESTONE), new ItemStack(Items.DIAMOND_BLOCK), 1f)));
        recipes.addAll(List.of(more));
        GameHarness.start().server.getRecipeManager().replaceRecipes(recipes);
        ItemStack.FURNACE_FUELS.put(Items.CHEST, 300);
    }
}
