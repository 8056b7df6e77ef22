/*
 * Static helpers that move items between player-held Omni Grid storages, open container menus,
 * block item handlers and inventories, and that rebuild the per-grid proxy kept in
 * BrareNiaBlockItem.GLOBAL_STORAGES. Grid item stacks are found by searching the player's main
 * inventory, armor, offhand and, when the Curios mod is loaded, curio slots, and are matched by
 * the storage reference UUID that Refined Storage keeps as a data component.
 * UpdatePlayerTransferCache creates or replaces the proxy for a grid, carries live values over
 * from any previous proxy and writes command data back to the stack. depositToPlayerOmniGrids and
 * handleStorageProxyUse later read those proxies from the same shared map. Flood-fill helpers
 * expand one block target into the connected group of matching blocks, and the remaining methods
 * count, insert, extract or describe items for filtering and search.
 */
package com.brarenia.Utils;

import com.brarenia.StorageProxy.OmniPortHandler;
import com.brarenia.StorageProxy.StorageProxy;
import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniCraftTask;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaResourceHandler;
import com.brarenia.neoforge.BrareNiaTask;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.OmniUtilityInventory;
import com.brarenia.neoforge.Platform;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class TransferUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferUtils.class);
    /**
     * The key joins the item's string form with the string form of its component map, so stack
     * size plays no part: 1 and 64 of the same item give the same key.
     */
    public static String stackKey(ItemStack stack) {
        // Create a unique key based on item type and data components
        return stack.getItem().toString() + stack.getComponents().toString();
    }
        /**
         * One map per crafting grid shape named in each field; being static, they are shared by
         * every caller in the JVM.
         */
        public static final Map<String, ItemStack> CRAFTING_CACHE_1x1 = new HashMap<>();
        public static final Map<String, ItemStack> CRAFTING_CACHE_2x2 = new HashMap<>();
        public static final Map<String, ItemStack> CRAFTING_CACHE_3x3 = new HashMap<>();
        public static final Map<String, ItemStack> CRAFTING_CACHE_3x1 = new HashMap<>();
        public static final Map<String, ItemStack> CRAFTING_CACHE_1x3 = new HashMap<>();

    /**
     * Fluid tag in the shared "c" namespace; tryBuild gets fixed, valid strings here, so it yields
     * a location.
     */
    public static final TagKey<Fluid> XP_TAG = TagKey.create(
            Registries.FLUID,
            ResourceLocation.tryBuild("c", "experience")
    );

    /**
     * Moves every task-matching stack out of the non-player slots of the open container into the
     * given storage and returns the total number of items inserted. It runs only on the server
     * side and returns 0 when no external container is open.
     */
    public static int takeFromContainerMenu(BrareNiaTask task, OmniRootStorage storage, Player player) {
        if (player.level().isClientSide()) return 0;
        // When no other screen is open, containerMenu is the player's own inventoryMenu, so there
        // is nothing to take from.
        if (player.containerMenu == null || player.containerMenu == player.inventoryMenu) return 0;
        int transferred =0;
        boolean allowAny =task.any;
        for (Slot slot : player.containerMenu.slots) {
            if (slot.container instanceof Inventory) continue; // skip player inv
            ItemStack stackInSlot = slot.getItem();
            if (!slot.hasItem() || !BrareNiaResourceHandler.matchesTask(stackInSlot,task)) continue;
            // Slots the player may not take from, fake slots and Refined Storage ResourceSlots are
            // passed over, so their contents are left as they are.
            if (!slot.mayPickup(player) || slot.isFake() || slot instanceof com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot) {
                continue;
            }
            ItemResource irf = ItemResource.ofItemStack(stackInSlot);
            long availableInChest = stackInSlot.getCount();
            long inserted =0;
            PlatformResourceKey keyToInsert = ItemResource.ofItemStack(stackInSlot);
            // EXECUTE commits the insert, and the return value is how many were accepted, which
            // can be fewer than offered; for example, 64 cobblestone with room for 40 leaves 24 in
            // the slot and adds 40 to transferred.
            inserted = storage.insert(keyToInsert,stackInSlot.getCount(),Action.EXECUTE,new PlayerActor("Auto-Loot"));
                if (inserted > 0) {
                    stackInSlot.shrink((int) inserted);
                    // Writing the shrunk stack back, or EMPTY once it is used up, and marking the
                    // slot changed lets the container register the change that shrink made in
                    // place.
                    slot.set(stackInSlot.isEmpty() ? ItemStack.EMPTY : stackInSlot);
                    slot.setChanged();
                    transferred+=(int)inserted;
                }
            }
            // A single broadcastChanges after the loop sends every modified slot to the client in
            // one pass, and is skipped when nothing moved.
            if (transferred > 0) {
                player.containerMenu.broadcastChanges();
            }

        return transferred;
    }
    /**
     * Breadth-first search over the six neighbours of each position, collecting every position
     * that holds the root's block and is joined to it through such blocks. Each result reuses the
     * root's target item and direction. A null root gives an empty list, and an air root gives the
     * root alone.
     */
    public static List<OmniBlockTarget> discoverLinkedBlockTargets(Level level, OmniBlockTarget root) {
        if (root == null) return new ArrayList<>();

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        List<OmniBlockTarget> results = new ArrayList<>();

        BlockState rootState = level.getBlockState(root.getPosition());
        if (rootState.isAir()) return List.of(root);

        queue.add(root.getPosition());
        visited.add(root.getPosition());

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            BlockState state = level.getBlockState(current);

            // Neighbours are filtered before they are queued, so this check mainly applies to the
            // root, which always passes because rootState was read from it.
            if (!state.is(rootState.getBlock())) continue;

            // Add this as a target using the original root's item
            results.add(new OmniBlockTarget(root.getTarget(), current, root.getDirection()));

            for (Direction dir : Direction.values()) {
                BlockPos neighbor = current.relative(dir);
                // Only accepted neighbours are marked visited, so a rejected position may be
                // tested again from another side, but no position is queued twice.
                if (!visited.contains(neighbor)) {
                    BlockState neighborState = level.getBlockState(neighbor);
                    // The fill spreads only through block entities, which the callers act on, so
                    // a root in a large region of plain blocks such as stone stays alone.
                    if (neighborState.is(rootState.getBlock()) && level.getBlockEntity(neighbor) != null) {
                        visited.add(neighbor);
                        queue.add(neighbor);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Thin wrappers so call sites can get an ItemResource, or the same value typed as a
     * ResourceKey, from a stack.
     */
    private static ItemResource irOf(ItemStack stack) {
        return ItemResource.ofItemStack(stack);
    }
    private static ResourceKey keyOf(ItemStack stack) {
        return irOf(stack);
    }
    /**
     * The id comes from ModUtil.OmniIdentifier; if the server has no advancement under that id,
     * nothing happens and no error is raised.
     */
    public static void giveAdvancement(ServerPlayer sp, String name, String criteria) {
        ResourceLocation res = ModUtil.OmniIdentifier(name);
        AdvancementHolder holder =
                sp.server.getAdvancements().get(res);

        if (holder != null) {
            sp.getAdvancements().award(holder, criteria);
        }
    }

    /**
     * Returns false as soon as Curios is absent, before CuriosApi is touched, and also when the
     * player has no curios inventory. Equipped curios are compared by item and components, with
     * count ignored.
     */
    public static boolean isThisStackEquipped(Player player, ItemStack target) {
        if (!ModList.get().isLoaded("curios")) return false;
        return CuriosApi.getCuriosInventory(player)
                .map(inv -> {
                    IItemHandlerModifiable curios = inv.getEquippedCurios();
                    for (int i = 0; i < curios.getSlots(); i++) {
                        ItemStack eq = curios.getStackInSlot(i);
                        if (ItemStack.isSameItemSameComponents(eq, target)) {
                            return true;
                        }
                    }
                    return false;
                })
                .orElse(false);
    }
    /**
     * Two empty stacks count as equal and one empty stack never does. Different items are rejected
     * at once; otherwise the eight listed components are stripped and the rest are compared, so a
     * renamed, enchanted sword equals a damaged plain one, while any other differing component
     * still separates them.
     */
    public static boolean isSameItemIgnoringComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.isEmpty() || b.isEmpty()) return false;
        if (!ItemStack.isSameItem(a, b)) return false;

        // The removals below act on copies, so the caller's stacks keep their components.
        ItemStack aCopy = a.copy();
        ItemStack bCopy = b.copy();

        Set<DataComponentType<?>> ignore = Set.of(
                DataComponents.CONTAINER,
                DataComponents.ENCHANTMENTS,
                DataComponents.POTION_CONTENTS,
                DataComponents.ATTRIBUTE_MODIFIERS,
                DataComponents.DAMAGE,
                DataComponents.CUSTOM_NAME,
                DataComponents.LORE,
                DataComponents.MAX_STACK_SIZE
        );

        for (var comp : ignore) {
            if (aCopy.has(comp)) aCopy.remove(comp);
            if (bCopy.has(comp)) bCopy.remove(comp);
        }

        return ItemStack.isSameItemSameComponents(aCopy, bCopy);
    }

    /**
     * Protection is by item type only, so a protected entry covers every stack of that item
     * whatever its components or count; a null list protects nothing.
     */
    private static boolean isProtectedStack(ItemStack stack, List<ItemStack> protectedStacks) {
        if (stack.isEmpty() || protectedStacks == null) return false;
        for (ItemStack c : protectedStacks) {
            if (stack.getItem() == c.getItem()) return true;
        }
        return false;
    }
    /**
     * Sums the counts of all non-empty task-matching stacks across every slot; a handler with no
     * slots gives 0.
     */
    public static int countMatchingItems(IItemHandler handler,BrareNiaTask task) {
        int total = 0;
        int slots =handler.getSlots();
        for (int i =0;i<slots; i++ ) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && BrareNiaResourceHandler.matchesTask(stack,task)) {
                total += stack.getCount();
            }
        }
        return total;
    }
    /**
     * Returns null when the position has no block entity; otherwise the NeoForge item handler
     * capability for the given side, which itself can be null when the block exposes none on that
     * side.
     */
    public static IItemHandler resolveBlockHandler(Level level, BlockPos targetPos, net.minecraft.core.Direction direction) {
        BlockEntity be = level.getBlockEntity(targetPos);
        if (be == null) return null;

        // The already fetched state and block entity are passed in, so the capability lookup does
        // not read them again.
        return level.getCapability(
                Capabilities.ItemHandler.BLOCK,
                targetPos,
                be.getBlockState(),
                be,
                direction
        );
    }

    /**
     * Deduplicates by item and components with count ignored, and stores a copy, so later changes
     * to the caller's stack do not reach the list. Null or empty stacks are ignored.
     */
    public static void addIfNotPresent(List<ItemStack> list, ItemStack stack) {
        if (stack == null || stack.isEmpty())
            return;
        for (ItemStack existing : list) {
            if (ItemStack.isSameItemSameComponents(existing, stack))
                return;
        }
        list.add(stack.copy());
    }
    /**
     * Copies the five live fields and appends the old proxy's queued crafting tasks to the new
     * one; if either proxy is null, nothing changes.
     */
    public static void transferProxxyData(OmniItemProxxy oldProxxy, OmniItemProxxy newProxxy) {
        if (oldProxxy == null || newProxxy == null) return;

        // 1. Transfer Live Data
        newProxxy.fuel = oldProxxy.fuel;
        newProxxy.smeltingProgress = oldProxxy.smeltingProgress;
        newProxxy.stress = oldProxxy.stress;
        newProxxy.accumulatedXp = oldProxxy.accumulatedXp;
        newProxxy.overclock = oldProxxy.overclock;

        // 2. Transfer queued crafting tasks

        List<OmniCraftTask> oldTasks = oldProxxy.getTaskManager().getTasks();
        newProxxy.getTaskManager().addAllTasks(oldTasks);
    }
    /**
     * Inserts each item into the player's eligible grids in the order the map yields them, letting
     * any overflow spill into the next grid, and returns what no grid accepted. A grid is eligible
     * when it belongs to this player, is not dirty, has its item held by the player and lists the
     * given utility type.
     */
    public static List<ItemStack> depositToPlayerOmniGrids(Player player, List<ItemStack> toDeposit, UtilityType utilityType) {
        UUID playerId = player.getUUID();
        List<OmniItemProxxy> proxxies = new ArrayList<>();
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // Only mob and ore deposits cost energy per item; every other utility type costs 0, so it
        // adds no stress.
        int feCostPerItem = switch (utilityType) {
            case MOB_DEPOSIT -> cfg.mobDepositFE();
            case ORE_DEPOSIT -> cfg.quarryDepositFE();
            default -> 0;
        };
        for (UUID key : BrareNiaBlockItem.GLOBAL_STORAGES.keySet()) {
            OmniItemProxxy p = BrareNiaBlockItem.GLOBAL_STORAGES.get(key);
            // checkifOwned also requires the grid's item, with the matching UUID, to be in the
            // player's main inventory or equipped curios.
            if (p != null && p.player != null && playerId.equals(p.player)
                    && !p.isDirty() && checkifOwned(player,p.uuid)
                    && p.getOrCreateStorage().utilityTypes.contains(utilityType)
            ) {
                proxxies.add(p);
            }
        }

        // With no eligible grid the input list itself is returned, not a copy.
        if (proxxies.isEmpty()) return toDeposit;

        List<ItemStack> leftovers = new ArrayList<>();
        for (ItemStack item : toDeposit) {
            // Grid items are neither inserted nor added to leftovers, so they drop out of the
            // returned list.
            if (item.isEmpty() || item.getItem() instanceof BrareNiaBlockItem) continue;
            for (OmniItemProxxy proxxy : proxxies) {
                if (item.isEmpty()) break;
                long inserted = proxxy.getOrCreateStorage().insert(
                        ItemResource.ofItemStack(item),
                        item.getCount(),
                        Action.EXECUTE,
                        new PlayerActor("Depositor")

                );
                if (inserted > 0) {
                    // Stress grows by the per-item cost times the number accepted; for example, a
                    // cost of 2 and 10 items inserted adds 20.
                    proxxy.stress+=feCostPerItem*inserted;
                    // The cast cannot lose items because the storage was offered at most
                    // item.getCount().
                    item.shrink((int) inserted);
                }
            }
            // Leftovers holds the caller's own stacks, shrunk in place, not copies.
            if (!item.isEmpty()) leftovers.add(item);
        }
        return leftovers;
    }
    /**
     * Only server-side players can receive advancements, so client-side players are skipped; a
     * speed of 3 or more awards "omni_overclock".
     */
    public static void tryOverclockAchievement(Player player,OmniItemProxxy proxxy) {
        if (player instanceof ServerPlayer sp) {
            if (proxxy.getSpeed()>=3) {
                giveAdvancement(sp, "omni_overclock", "none");
            }
        }
    }
    /**
     * Breadth-first search from the start position that follows neighbours whose block turns into
     * the start's target item; unlike discoverLinkedBlockTargets it needs no block entity. The
     * start position is always first in the result, even when its own block does not match.
     */
    public static List<BlockPos> discoverLinkedPositions(Level level, OmniBlockTarget start) {
        List<BlockPos> result = new ArrayList<>();
        if (start == null) return result;

        BlockPos root = start.getPosition();
        Item targetItem = start.getTarget();
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        // Always include the starting block
        result.add(root);
        visited.add(root);
        queue.add(root);

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            if (!matchesBlockItem(level, pos, targetItem)) continue;

            // The root was added before the loop, so it is skipped here to avoid a duplicate.
            if (!pos.equals(root)) result.add(pos);

            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                if (!visited.contains(next) && matchesBlockItem(level, next, targetItem)) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }

        return result;
    }
    /**
     * Blocks match by their item form, so blocks that share one item, such as a wall torch and a
     * standing torch, count as the same.
     */
    private static boolean matchesBlockItem(Level level, BlockPos pos, Item targetBlockItem) {
        BlockState state = level.getBlockState(pos);

        // Convert block -> its item form
        Item blockItem = state.getBlock().asItem();

        return blockItem == targetBlockItem;
    }

    /**
     * Searches the main inventory, then armor, then offhand, then curio slots, and returns the
     * first grid whose storage reference equals uuid, or the first grid at all when uuid is null.
     * If none matches, it returns the first grid met anywhere, else EMPTY. The live stack is
     * returned, so changes to it change the inventory.
     */
    public static ItemStack findBrareNiaInInventory(UUID uuid, Player player) {
        if (player == null)
            return ItemStack.EMPTY;
        ItemStack fallback = ItemStack.EMPTY;
        for (ItemStack stack : player.getInventory().items) {
            if (!isAnyGrid(stack))
                continue;
            if (fallback.isEmpty())
                fallback = stack;
            // If no UUID was provided OR this grid matches the UUID, return it
            if (uuid == null || isMatchingGrid(stack, uuid))
                return stack;
        }
        for (ItemStack stack : player.getInventory().armor)
            if (isAnyGrid(stack)) {
                if (fallback.isEmpty())
                    fallback = stack;
                if (uuid == null || isMatchingGrid(stack, uuid))
                    return stack;
            }
        ItemStack off = player.getOffhandItem();
        if (isAnyGrid(off)) {
            if (uuid == null || isMatchingGrid(off, uuid))
                return off;
            if (fallback.isEmpty())
                fallback = off;
        }
        // Curios is queried only when the mod is loaded, so CuriosApi classes are not touched
        // otherwise.
        if (ModList.get().isLoaded("curios")) {
            Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
            if (opt.isPresent()) {
                ICuriosItemHandler inv = opt.get();
                for (var handler : inv.getCurios().values()) {
                    int slots = handler.getSlots();
                    for (int i = 0; i < slots; i++) {
                        ItemStack stack = handler.getStacks().getStackInSlot(i);
                        if (isAnyGrid(stack)) {
                            if (uuid == null || isMatchingGrid(stack, uuid))
                                return stack;
                            if (fallback.isEmpty())
                                fallback = stack;
                        }
                    }
                }
            }
        }
        // Nothing matching found, return first non-empty grid or EMPTY
        return fallback;
    }

    /**
     * Treats null, empty and non-grid stacks alike as not a grid.
     */
    private static boolean isAnyGrid(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof BrareNiaBlockItem;
    }

    /**
     * The UUID is read from Refined Storage's storage-reference component; a grid with no
     * reference never matches.
     */
    private static boolean isMatchingGrid(ItemStack stack, UUID uuid) {
        if (stack == null || stack.isEmpty())
            return false;
        if (!(stack.getItem() instanceof BrareNiaBlockItem))
            return false;
        UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (ref == null)
            return false;
        return ref.equals(uuid);
    }
    /**
     * Looks only in the main inventory and equipped curios; a grid in an armor slot or the offhand
     * does not count as owned here.
     */
    public static boolean checkifOwned(Player player, UUID uuid) {
        for (ItemStack candidate : player.getInventory().items) {
            if (candidate.isEmpty()) continue;
            if (!(candidate.getItem() instanceof BrareNiaBlockItem)) continue;
            if (!candidate.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) continue;
            UUID id = candidate.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
            if (Objects.equals(id, uuid)) return true;
        }
        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
            IItemHandlerModifiable equipped = curios.getEquippedCurios();
            for (int i = 0; i < equipped.getSlots(); i++) {
                ItemStack candidate = equipped.getStackInSlot(i);
                if (candidate.isEmpty()) continue;
                if (!(candidate.getItem() instanceof BrareNiaBlockItem)) continue;
                if (!candidate.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) continue;
                UUID id = candidate.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                if (Objects.equals(id, uuid)) return true;
            }
        }

        return false;
    }

    /**
     * Reached as TransferUtils.UtilityTypeHelpers.isCurios; it returns true for the five CURIOS
     * tiers and false for every other type.
     */
    public class UtilityTypeHelpers {
        public static boolean isCurios(UtilityType t) {
            return switch (t) {
                case CURIOS_1,
                     CURIOS_2,
                     CURIOS_3,
                     CURIOS_4,
                     CURIOS_5 ->
                        true;

                default ->
                        false;
            };
        }
    }
    /**
     * Builds a fresh proxy for a grid stack and replaces any cached one under the same UUID. The
     * id comes from providedId or else from the stack through getOrCreate. Command data loaded
     * from the stack is merged with providedData, stack components are brought in line with the
     * proxy's utility types, and the result is cached and saved back to the stack.
     */
    public static OmniItemProxxy UpdatePlayerTransferCache(
            ItemStack stack,
            Level level,
            UUID providedId,
            OmniCommandData providedData
    ) {
        UUID id = (providedId != null)
                ? providedId
                : BrareNiaBlockItem.getOrCreate(stack);
        OmniItemProxxy old = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        OmniUtilityInventory inv;
        // An existing proxy's inventory is reused; a new disk inventory with its listener is built
        // only the first time this UUID appears in the map.
        if (old == null) {
            BrareNiaBlockItem.DiskInventoryListenerImpl listener = new BrareNiaBlockItem.DiskInventoryListenerImpl(level);
            inv = BrareNiaBlockItem.createDiskInventory(stack, listener, level);
        } else {
            inv = old.getInventory();
        }
        OmniCommandData omniData = VirtualContainerUtil.loadOmniDataFromVirtual(stack, level);
        // omniData is non-null from here on, so every later branch works on a real object.
        if (omniData==null) omniData = new OmniCommandData();
        // Non-null incoming commands overwrite their slots, and the disabled flags are replaced
        // entirely.
        if (providedData != null) {
           mergeCommandsInto(omniData, providedData);
        }else if (omniData==null) {
            omniData = new OmniCommandData();
            VirtualContainerUtil.saveOmniDataToVirtual(omniData,stack,level);
        }
        OmniItemProxxy newProxxy = new OmniItemProxxy(
                inv,
                omniData,
                level,
                id,
                null,
                null,
                BrareNiaBlockItem.createEnergyStorage(stack)
        );
        // The DURABLE utility adds the Unbreakable component, with its tooltip line hidden, when
        // the stack lacks it; otherwise the component is removed, which also clears one set from
        // any other source.
        if (newProxxy.utilityTypes.contains(UtilityType.DURABLE)) {
            if (!stack.has(DataComponents.UNBREAKABLE)) {
                stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
            }
        } else stack.remove(DataComponents.UNBREAKABLE);
        // Live values from an existing proxy take priority; only a first-time proxy is seeded with
        // accumulatedXp and fuel from the saved furnace data.
        if (old != null) {
            transferProxxyData(old, newProxxy);
        } else {
            newProxxy.accumulatedXp = omniData.getFurnaceData().accumulatedXp;
            newProxxy.fuel = omniData.getFurnaceData().fuel;
        }
        // A Curios tier above 0 writes CurioStats with the tier and the core and upgrade counts;
        // tier 0 removes any stats left on the stack.
        if (ModList.get().isLoaded("curios")) {
            int type = ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes);
            if (type > 0) {
                stack.set(
                        com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData(),
                        new CurioStats(
                                (short) type,
                                omniData.getNormalCoresInstalled(),
                                omniData.getStrongCoresInstalled(),
                                omniData.getTotalUpgradesInstalled()
                        )
                );
            }  else if (stack.has(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData())){
                stack.remove(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData());
            }
        }

        // The new proxy gets its data before it replaces the old one in the shared map, and the
        // same data is then saved to the stack, so the cache and the stack agree.
        newProxxy.setUpdatedData(omniData);
        BrareNiaBlockItem.GLOBAL_STORAGES.put(id, newProxxy);
        VirtualContainerUtil.saveOmniDataToVirtual(omniData,stack,level);
        return newProxxy;
    }

    /**
     * Indexes incoming with the lengths of existing, so incoming arrays must be at least as long.
     * For example, commands [A,B,C] merged with [null,X,null] become [A,X,C].
     */
    private static void mergeCommandsInto(OmniCommandData existing, OmniCommandData incoming) {
        for (int i = 0; i < existing.commands.length; i++) {
            if (incoming.commands[i] != null) {
                existing.commands[i] = incoming.commands[i];
            }
        }

        for (int i = 0; i < existing.disabledCommands.length; i++) {
            existing.disabledCommands[i] = incoming.disabledCommands[i];
        }
    }
    /**
     * Tries slots start to end inclusive on a copy and returns what is left over; with simulate
     * true the handler is not changed. For example, 64 items into three slots where two have room
     * for 24 each and the third holds another item leaves 16.
     */
    public static ItemStack insertIntoHandlerRange(IItemHandler handler, ItemStack stack, int start, int end, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack remaining = stack.copy();
        for (int slot = start; slot <= end; slot++) {
            remaining = handler.insertItem(slot, remaining, simulate);
            if (remaining.isEmpty()) break;
        }
        return remaining;
    }
    /**
     * Pulls up to limit matching items from slots slotStart to slotEnd inclusive and returns them
     * as one stack. Later parts only add to the count of the first part's copy, so the result
     * carries the first part's item and components. For example, with limit 20, 12 from one slot
     * and 8 from the next make 20; a limit of 0 or less returns EMPTY.
     */
    public static ItemStack extractMatchingRange(
            IItemHandler handler,
            Predicate<ItemStack> filter,
            int limit,
            int slotStart,
            int slotEnd,
            boolean simulate
    ) {
        ItemStack extracted = ItemStack.EMPTY;
        int remaining = limit;
        for (int slot = slotStart; slot <= slotEnd && remaining > 0; slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty() || !filter.test(stack)) continue;
            // The handler may give back fewer than asked, so remaining is reduced by the size of
            // the part actually returned.
            int toExtract = Math.min(stack.getCount(), remaining);
            ItemStack part = handler.extractItem(slot, toExtract, simulate);
            if (!part.isEmpty()) {
                if (extracted.isEmpty()) {
                    extracted = part.copy();
                } else {
                    extracted.grow(part.getCount());
                }
                remaining -= part.getCount();
            }
        }
        return extracted;
    }

    /**
     * Gives the lowercase words of the item's registry path with the namespace dropped, so
     * "minecraft:golden_apple" yields [golden, apple]; a null or empty stack gives an empty list.
     */
    public static List<String> getItemIdWordsNoNamespace(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return List.of();

        String path = id.getPath(); // e.g. "stack_of_golden_arrows"

        // Step 1: replace underscores with spaces and insert spaces before capitals
        String processedPath = path
                .replace('_',' ') // underscores to spaces
                .replaceAll("([a-z])([A-Z])", "$1 $2"); // lowerCamelCase to space

        // Step 2: split on non-alphanumeric characters (so "-" or "." don't glue words)
        String[] tokens = processedPath.split("[^A-Za-z0-9]+");

        // Step 3: lowercase, filter empties, map to List
        return Arrays.stream(tokens)
                .filter(s -> !s.isBlank())
                .map(String::toLowerCase)
                .toList();
    }

    /**
     * The first entry is always "maxStackSize=" plus the limit, and "Enchanted" follows when the
     * stack has any enchantment. Then each component's string form is added with everything up to
     * its first colon removed, except entries whose text mentions durability or enchantments,
     * which are skipped.
     */
    public static List<String> getItemComponentsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();

        List<String> components = new ArrayList<>();
        components.add("maxStackSize="+stack.getMaxStackSize());
        if (EnchantmentHelper.hasAnyEnchantments(stack)) {
            components.add("Enchanted");
        }
        stack.getComponents().forEach(type -> {
            String key = type.toString();
            if (key.contains("minecraft:durability")) return;
            if (key.contains("minecraft:enchantments") || key.contains("stored_enchantments")) return;
            // Only the text before the first colon is removed; any later colons stay in the entry.
            if (key.contains(":")) {
                components.add(key.substring(key.indexOf(":") + 1));
            } else {
                components.add(key);
            }
        });

        return components;
    }
    /**
     * Returns each tag location as "namespace:path" text in an unmodifiable list; an empty fluid
     * stack has no tags to report.
     */
    public static List<String> getFluidTagStrings(FluidStack stack) {
        if (stack.isEmpty()) {
            return List.of(); // empty result
        }
        return stack.getTags()
                .map(TagKey::location)       // Extract ResourceLocation
                .map(ResourceLocation::toString) // Convert to string
                .toList();
    }
    /**
     * Same as the fluid version for items, with a null stack also giving an empty list.
     */
    public static List<String> getItemTagsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        return stack.getTags()
                .map(tagKey -> tagKey.location().toString())
                .toList();
    }

    /**
     * Sums the counts of matching stacks in slots slotStart to slotEnd inclusive, so slotEnd must
     * be a valid slot index of the handler.
     */
    public static int countMatchingRange(IItemHandler handler, Predicate<ItemStack> filter, int slotStart, int slotEnd) {
        int total = 0;
        for (int slot = slotStart; slot<= slotEnd; slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty() && filter.test(stack)) {
                total+=stack.getCount();
            }
        }
        return total;
    }
    /**
     * Right-clicking a storage proxy with a grid item toggles its link to that grid; with anything
     * else, it reports the current link's state. Every branch returns SUCCESS, so the interaction
     * counts as handled even when only an error message is shown.
     */
    public static net.minecraft.world.ItemInteractionResult handleStorageProxyUse(
            net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit,
            StorageProxy proxy
    ) {
        // Linking needs a storage reference on the item, a loaded proxy for it and an installed
        // DISK_DRIVE core. Clicking with the grid already linked unlinks it, and clicking with a
        // different grid replaces the link.
        if (stack.getItem() instanceof BrareNiaBlockItem) {
            java.util.UUID uuid = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
            if (uuid == null) {
                send(player, "No Omni Grid linked", net.minecraft.ChatFormatting.RED);
                return net.minecraft.world.ItemInteractionResult.SUCCESS;
            }
            OmniItemProxxy storage = BrareNiaBlockItem.GLOBAL_STORAGES.get(uuid);
            if (storage == null) {
                send(player, "Omni Grid not loaded", net.minecraft.ChatFormatting.RED);
                return net.minecraft.world.ItemInteractionResult.SUCCESS;
            }
            if (!storage.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                send(player, "Missing Omni Storage Core!", net.minecraft.ChatFormatting.RED);
                return net.minecraft.world.ItemInteractionResult.SUCCESS;
            }
            if (!uuid.equals(proxy.getStorageReference())) {
                proxy.setStorageReference(uuid);
                send(player, "Linked Omni Grid " + uuid, net.minecraft.ChatFormatting.GREEN);
            } else {
                proxy.setStorageReference(null);
                send(player, "Unlinked Omni Grid", net.minecraft.ChatFormatting.RED);
            }

            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }


        if (proxy.getStorageReference() == null) {
            send(player, "No Omni Grid linked", net.minecraft.ChatFormatting.RED);
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        OmniItemProxxy targetProxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(proxy.getStorageReference());
        if (targetProxy == null) {
            send(player, "Linked Omni Grid out of range", net.minecraft.ChatFormatting.RED);
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        if (!targetProxy.getCachedData().isCoreInstalled(CoreTypes.DISK_DRIVE)) {
            send(player, "Linked Omni Grid is missing Storage Core", net.minecraft.ChatFormatting.RED);
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        // PROXY_ACCESSOR removes the range limit, so no distance check is made.
        if (targetProxy.utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
            send(player, "Linked (Range: Unlimited)", net.minecraft.ChatFormatting.AQUA);
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // For example, a base range of 16, 8 extra per upgrade and 3 upgrades give 16 + 8 * 3 =
        // 40.
        int range = cfg.getProxyBaseRange() + cfg.getProxyExtraRangePerUpgrade() * targetProxy.getRange();
        boolean inRange = false;
        // Without a task center position the proxy is reported as out of range.
        if (targetProxy.taskCenterPosition != null) {
            inRange = OmniPortHandler.withinRange(targetProxy.taskCenterPosition,pos,range);
        }
        // The text says "Linked" either way; only the colour, green or red, shows whether the
        // proxy is in range.
        send(player, "Linked (Range: " + range + ")", inRange ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
        return net.minecraft.world.ItemInteractionResult.SUCCESS;
    }
    /**
     * Passing true shows the message in the action bar above the hotbar instead of in chat.
     */
    private static void send(net.minecraft.world.entity.player.Player p, String msg, net.minecraft.ChatFormatting c) {
        p.displayClientMessage(net.minecraft.network.chat.Component.literal(msg).withStyle(c), true);
    }

}
