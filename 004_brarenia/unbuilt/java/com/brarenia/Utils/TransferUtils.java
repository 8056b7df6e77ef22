/*
 * Static helpers that move items between a BrareNia OmniRootStorage and world or player
 * inventories, walk groups of connected blocks, find grid items a player carries, and rebuild the
 * per-item OmniItemProxxy kept in the shared BrareNiaBlockItem.GLOBAL_STORAGES map. Storage moves
 * use Refined Storage insert and extract with Action.EXECUTE, and the NeoForge IItemHandler API on
 * the other side. When the other side accepts less than was taken, the rest is inserted back into
 * its source. UpdatePlayerTransferCache reads the old proxy for an id before it replaces it, so
 * runtime values such as fuel and queued craft tasks carry over to the new proxy.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.Config;
import com.brarenia.neoforge.ModInitializer;
import com.brarenia.neoforge.OmniBlockTarget;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniCraftTask;
import com.brarenia.neoforge.OmniEffectPacket;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.BrareNiaResourceHandler;
import com.brarenia.neoforge.BrareNiaTask;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.OmniRootStorage;
import com.brarenia.neoforge.OmniUtilityInventory;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlot;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class TransferUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransferUtils.class);

    /**
     * Create a string key for an ItemStack used in caches.
     * Uses Item identity + DataComponents string.
     */
    public static String stackKey(ItemStack s) {
       // The key joins the item's string form with the components' string form and leaves out the
       // count, so stacks of 1 and 64 with the same item and components get the same key.
       return s.getItem().toString() + s.getComponents().toString();

    }

    /**
     * Crafting caches by grid shape
     */
    public static final Map<String, ItemStack> CRAFTING_CACHE_1x1 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_2x2 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_3x3 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_3x1 = new HashMap<>();
    public static final Map<String, ItemStack> CRAFTING_CACHE_1x3 = new HashMap<>();

    /**
     * Try to take items from the player's currently opened (non-inventory) container for the given task.
     * Returns the number of items inserted into the OmniStorage.
     *
     * This inserts items into the storage and shrinks the container stacks.
     */
    public static int takeFromContainerMenu(BrareNiaTask task, OmniRootStorage storage, Player player) {
        // Only the server moves items, so a client call returns 0 and never touches storage.
        if (player.level().isClientSide()) return 0;
        // With no screen open, containerMenu is the player's own inventoryMenu, so there is no
        // external container to drain.
        if (player.containerMenu == null || player.containerMenu == player.inventoryMenu) {
            return 0; // nothing opened
        }

        int transferred = 0;
        boolean allowAny = task.any;

        for (Slot slot : player.containerMenu.slots) {
            // Slots backed by the player's Inventory belong to the player, so only the opened
            // container's own slots are drained.
            if (slot.container instanceof Inventory) continue; // skip player inventory
            ItemStack stackInSlot = slot.getItem();
            // BrareNiaResourceHandler.matchesTask decides which stacks the task wants; empty slots
            // are skipped first.
            if (!slot.hasItem() || !BrareNiaResourceHandler.matchesTask(stackInSlot, task)) continue;
            // Insert into storage
            if (slot.mayPickup(player) && !slot.isFake()) { // don't extract from fake slots / not allowed
                // ResourceSlot slots are skipped even when they allow pickup.
                if (slot instanceof ResourceSlot) {
                    // avoid taking from resource slots
                    continue;
                }
                ItemResource ir = ItemResource.ofItemStack(stackInSlot);
                long ins = stackInSlot.getCount();

                // attempt to insert into storage (returns what was actually inserted)
                ins = 0;
                PlatformResourceKey plat = ItemResource.ofItemStack(stackInSlot);
                // EXECUTE inserts for real and returns the amount actually accepted, which can be
                // less than the slot's count. For example, with 64 in the slot and room for 40,
                // the slot shrinks to 24 and 40 is added to transferred.
                long inserted = storage.insert(plat, stackInSlot.getCount(), Action.EXECUTE, Actor.EMPTY);
                if (inserted > 0) {
                    // Shrink the container slot's stack (use the stackInSlot reference to avoid sync issues)
                    stackInSlot.shrink((int) inserted);
                    // Force the container to notice changes - set the (possibly empty) stack into the slot
                    slot.set(stackInSlot.isEmpty() ? ItemStack.EMPTY : stackInSlot);
                    // Also mark the container as changed so containerMenu.broadcastChanges() will propagate
                    slot.setChanged();
                    transferred += (int) inserted;
                }
            }
        }

        if (transferred > 0) {
            // One broadcast after the loop sends every changed slot to the client together.
            player.containerMenu.broadcastChanges();
        }
        return transferred;
    }

    /**
     * Breadth-first search from the root over face-adjacent positions that hold the root's block
     * and have a block entity. Each position found becomes a target that copies the root's item
     * and direction. The root itself is always the first result.
     */
    public static List<OmniBlockTarget> discoverLinkedBlockTargets(Level level, OmniBlockTarget root) {
        if(root == null) return new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        List<OmniBlockTarget> results = new ArrayList<>();

        // The block to match is the block at the root position
        BlockState rootState = level.getBlockState(root.getPosition());

        // An air root is not searched. An immutable one-element list with the root is returned, so
        // callers must not add to it.
        if (rootState.isAir()) {
            return List.of(root);
        }

        queue.add(root.getPosition());
        // Positions are marked visited when they are queued, so each one enters the queue at most
        // once and the search ends even on large connected groups.
        visited.add(root.getPosition());

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            BlockState state = level.getBlockState(current);

            // Skip unrelated blocks
            if (!state.is(rootState.getBlock())) continue;

            // Add as a new OmniBlockTarget with the same item and direction
            results.add(new OmniBlockTarget(root.getTarget(), current, root.getDirection()));

            // Explore all neighbors
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = current.relative(dir);

                if (visited.contains(neighbor)) continue;

                BlockState neighborState = level.getBlockState(neighbor);
                // The fill spreads only through block entities, which the callers act on, so a
                // root in a large region of plain blocks such as stone stays alone.
                if (!neighborState.is(rootState.getBlock()) || level.getBlockEntity(neighbor) == null) continue;

                visited.add(neighbor);
                queue.add(neighbor);
            }
        }

        return results;
    }

    private static ItemResource irOf(ItemStack stack){ return ItemResource.ofItemStack(stack); }
    private static ResourceKey keyOf(ItemStack stack){ return irOf(stack); }

    /**
     * Looks up the advancement by the id from ModUtil.OmniIdentifier and awards the criterion only
     * when the server knows that advancement. An unknown name only produces the log line, which
     * then shows a null holder.
     */
    public static void giveAdvancement(ServerPlayer sp,String name,String criteria){
        var res = ModUtil.OmniIdentifier(name);
        var holder = sp.server.getAdvancements().get(res);
        LOGGER.info("Give advancement {} {} {} {}",sp,name,criteria,holder);
        if (holder!=null){ sp.getAdvancements().award(holder,criteria); }

    }

    /**
     * Returns false when Curios is not loaded. Otherwise it scans every equipped curio slot for a
     * stack with the same item and components as target, ignoring count.
     */
    public static boolean isThisStackEquipped(Player player, ItemStack target){
        if (!ModList.get().isLoaded("curios")) return false;
        return CuriosApi.getCuriosInventory(player).map(inv -> {
            var curios = inv.getEquippedCurios();
            for (int i=0;i<curios.getSlots();i++){
                var eq = curios.getStackInSlot(i);
                if (ItemStack.isSameItemSameComponents(eq,target)) return true;
            }
            return false;
        }).orElse(false);
    }


    /**
     * Only the eight component types listed below are ignored; any other component still has to
     * match. For example, two diamond swords that differ only in enchantments and damage compare
     * equal.
     */
    public static boolean isSameItemIgnoringComponents(ItemStack a, ItemStack b) {
        // Two empty stacks count as the same; one empty and one filled stack do not.
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.isEmpty() || b.isEmpty()) return false;
        if (!ItemStack.isSameItem(a, b)) return false;

        // The component removal works on copies, so the caller's stacks are not changed.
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

        for (DataComponentType<?> comp : ignore) {
            if (aCopy.has(comp)) aCopy.remove(comp);
            if (bCopy.has(comp)) bCopy.remove(comp);
        }

        return ItemStack.isSameItemSameComponents(aCopy, bCopy);
    }



    /**
     * Helper: whether the stack's item matches any of the protected stacks
     */
    private static boolean isProtectedStack(ItemStack stack, List<ItemStack> protectedStacks) {
        // Compares item identity only, so a stack is protected whatever its components or count. A
        // null list protects nothing.
        if (stack.isEmpty() || protectedStacks == null) return false;
        for (ItemStack c : protectedStacks) {
            if (stack.getItem() == c.getItem()) return true;
        }
        return false;
    }

    /**
     * Sums the counts of all slots whose stack matches the task. For example, slots holding 10 and
     * 54 matching items give 64.
     */
    public static int countMatchingItems(IItemHandler handler, BrareNiaTask task) {
        int total = 0;
        int slots = handler.getSlots();
        for (int i = 0; i < slots; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && BrareNiaResourceHandler.matchesTask(stack, task)) {
                total += stack.getCount();
            }
        }
        return total;
    }



    /*Maintain Tasks*/
    /**
     * Increases stock of items matching the task by moving from BrareNia into the target handler.
     */
    private static int maintainIncreaseIntoHandler(
            Player player,
            OmniItemProxxy proxxy,
            BrareNiaTask task,
            int amount,
            IItemHandler targetHandler,
            BlockPos pos
    ) {
        // Fills the target handler slot by slot from storage until amount items have been placed
        // or storage has nothing left. Items are extracted first, and whatever the slot refuses
        // goes back into storage.
        int movedTotal = 0;
        OmniRootStorage storage = proxxy.getOrCreateStorage();
        if (storage == null) return 0;

        PlatformResourceKey key = task.resource.get();
        // Only item resources are handled; any other kind of task resource moves nothing and
        // returns 0.
        if(!(key instanceof ItemResource itemRes)) return 0;

        for (int i = 0; i < targetHandler.getSlots() && movedTotal < amount; i++) {
            int request = amount - movedTotal;
            // Each request asks only for what is still missing. For example, with amount 100 and a
            // first slot that takes 64, 100 is extracted, 64 is inserted and 36 is refunded, and
            // the next slot gets a request for 36.
            long extracted = storage.extract(itemRes, request, Action.EXECUTE, Actor.EMPTY);
            // An empty extraction means storage has no more of this item, so later slots are not
            // tried.
            if (extracted <= 0) break;

            // Create an ItemStack to insert into the target handler
            ItemStack stack = itemRes.toItemStack((int) extracted);
            ItemStack remainder = targetHandler.insertItem(i, stack, false);

            long inserted = extracted - (remainder.isEmpty() ? 0 : remainder.getCount());
            // This slot accepted nothing, so all of the extracted items are refunded before trying
            // the next slot.
            if (inserted <= 0) {
                // Couldn't insert anything, refund
                storage.insert(itemRes, extracted, Action.EXECUTE, Actor.EMPTY);
                continue;
            }

            movedTotal += (int) inserted;

            // Refund any leftover that wasn't inserted
            if (!remainder.isEmpty()) {
                storage.insert(itemRes, remainder.getCount(), Action.EXECUTE, Actor.EMPTY);
            }

            if (movedTotal >= amount) break;
        }

        return movedTotal;
    }

    /**
     * Decreases stock of items matching the task by moving from the target handler into BrareNia.
     */
    private static int maintainDecreaseFromHandler(
            Player player,
            OmniItemProxxy proxxy,
            BrareNiaTask task,
            int amount,
            IItemHandler targetHandler,
            @Nullable BlockPos pos
    ) {
        // Drains matching stacks from the target handler into storage until amount items have
        // moved. Anything storage does not accept is put back into the same slot.
        int movedTotal = 0;
        OmniRootStorage storage = proxxy.getOrCreateStorage();
        if (storage == null) return 0;

        PlatformResourceKey key = task.resource.get();
        if(!(key instanceof ItemResource itemRes)) return 0;

        for (int i = 0; i < targetHandler.getSlots() && movedTotal < amount; i++) {
            ItemStack inSlot = targetHandler.getStackInSlot(i);
            // Only slots whose stack matches the task are drained, even though the storage key
            // comes from task.resource.
            if (inSlot.isEmpty() || !BrareNiaResourceHandler.matchesTask(inSlot, task)) continue;

            int request = amount - movedTotal;
            // Never asks for more than the slot holds. For example, with amount 50 and matching
            // slots of 32 and 40, it takes 32 and then 18.
            int toExtract = Math.min(request, inSlot.getCount());

            // Extract from the target handler
            ItemStack extracted = targetHandler.extractItem(i, toExtract, false);
            if (extracted.isEmpty()) continue;

            int count = extracted.getCount();
            long inserted = storage.insert(itemRes, count, Action.EXECUTE, Actor.EMPTY);
            if (inserted < count) {
                // Refund leftover items
                int leftover = count - (int) inserted;
                // The refund stack copies the slot's stack so its item and components match, then
                // its count is set to the amount storage refused. Any part the handler will not
                // take back is not tracked.
                ItemStack leftoverStack = inSlot.copy();
                leftoverStack.setCount(leftover);
                targetHandler.insertItem(i, leftoverStack, false);
            }

            // Only what storage accepted counts toward the total, so refunded items do not stop
            // the loop early.
            movedTotal += (int) inserted;
        }

        return movedTotal;
    }

    /**
     * Returns null when there is no block entity at pos. Otherwise it asks the NeoForge block
     * item-handler capability for the given side, which can also be null when the block exposes
     * none there.
     */
    public static IItemHandler resolveBlockHandler(Level level, BlockPos pos, Direction side) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return null;

        var levelCtx = level;      // Level
        BlockPos worldPos = pos;
        var blockState = be.getBlockState();
        var beCtx = be;           // BlockEntity

        return Capabilities.ItemHandler.BLOCK.getCapability(levelCtx, worldPos, blockState, beCtx, side);
    }

    /**
     * Adds a copy of the stack to the list if no stack with the same item and components is present.
     */
    public static void addIfNotPresent(List<ItemStack> list, ItemStack stack) {
        // Null and empty stacks are ignored. Duplicates are found by item plus components,
        // ignoring count, and a copy is stored so later changes to the caller's stack do not reach
        // the list.
        if (stack == null || stack.isEmpty()) return;
        for (ItemStack s : list) {
            if (ItemStack.isSameItemSameComponents(s, stack)) return;
        }
        list.add(stack.copy());
    }

    /**
     * Copies fuel, smelting progress, drain, accumulated XP and overclock from the old proxy, then
     * adds its craft tasks to the new proxy's task manager. Nothing happens if either proxy is
     * null.
     */
    public static void transferProxxyData(OmniItemProxxy oldProxxy, OmniItemProxxy newProxxy) {
        if (oldProxxy == null || newProxxy == null) return;

        // Transfer simple numeric data
        newProxxy.fuel = oldProxxy.fuel;
        newProxxy.smeltingProgress = oldProxxy.smeltingProgress;
        newProxxy.drain = oldProxxy.drain;
        newProxxy.accumulatedXp = oldProxxy.accumulatedXp;
        newProxxy.overclock = oldProxxy.overclock;

        // Transfer auto-crafting tasks
        List<OmniCraftTask> oldTasks = oldProxxy.getTaskManager().getTasks();
        newProxxy.getTaskManager().addAllTasks(oldTasks);

    }

    /**
     * Runs only on a ServerLevel. It sends every server player in that level a packet with the
     * position packed as a long and the active flag.
     */
    public static void VisibleEffect(Level level, BlockPos pos, boolean active){
        if (level instanceof ServerLevel sl) {
            for (var p : level.players()) {
                if (p instanceof ServerPlayer sp) {
                    Platform.INSTANCE.sendPacketToClient(sp, new OmniEffectPacket(pos.asLong(), active));
                }
            }
        }
    }
    /**
     * Gathers every global proxy owned by this player whose storage has the given utility type,
     * then inserts each stack into them in map iteration order. Each inserted item adds its FE
     * cost to that proxy's drain. The caller's stacks are shrunk in place, and the method returns
     * what did not fit.
     */
    public static List<ItemStack> depositToPlayerOmniGrids(
            Player player,
            List<ItemStack> toDeposit,
            UtilityType utilityType
    ) {
        UUID playerId = player.getUUID();
        List<OmniItemProxxy> proxxies = new ArrayList<>();
        Config.BrareNiaEntry cfg = com.brarenia.neoforge.Platform.getConfig().getBrareNia();
        // Only ore and mob deposits cost energy. For example, with quarryDepositFE at 10,
        // depositing 64 ore adds 640 to drain; other types add nothing.
        int feCostPerItem = switch (utilityType) {
            case ORE_DEPOSIT -> cfg.quarryDepositFE();
            case MOB_DEPOSIT -> cfg.mobDepositFE();
            default -> 0;
        };
        // Collect matching OmniGrids owned by the player
        for (UUID key : BrareNiaBlockItem.GLOBAL_STORAGES.keySet()) {
            OmniItemProxxy p = BrareNiaBlockItem.GLOBAL_STORAGES.get(key);
            if (p != null && p.player != null &&
                    playerId.equals(p.player) &&
                    p.getOrCreateStorage().utilityTypes.contains(utilityType)) {
                proxxies.add(p);
            }
        }

        // With no matching proxy, the caller's own list is returned unchanged, so nothing is
        // deposited.
        if (proxxies.isEmpty()) return toDeposit;

        List<ItemStack> leftovers = new ArrayList<>();
        for (ItemStack item : toDeposit) {
            // Empty stacks and BrareNia grid items are skipped and are not added to the returned
            // leftovers.
            if (item.isEmpty() || item.getItem() instanceof BrareNiaBlockItem) continue;

            for (OmniItemProxxy proxxy : proxxies) {
                // Once a stack is fully stored, the remaining proxies are not asked.
                if (item.isEmpty()) break;
                long inserted = proxxy.getOrCreateStorage().insert(ItemResource.ofItemStack(item), item.getCount(), Action.EXECUTE, new PlayerActor(player));
                if (inserted > 0) {
                    proxxy.drain += feCostPerItem * inserted;
                    item.shrink((int) inserted);
                }

            }

            if (!item.isEmpty()) leftovers.add(item);
        }

        return leftovers; // only leftovers
    }

    public static void tryOverclockAchievement(Player player, OmniItemProxxy proxxy) {
        if (!(player instanceof ServerPlayer sp)) return;
        // Only server players qualify. A speed of 3 or more awards the "none" criterion of the
        // omni_overclock advancement.
        if (proxxy.getSpeed() >= 3) {
            giveAdvancement(sp, "omni_overclock", "none");
        }
    }

    /**
     * Breadth-first search from start over face-adjacent blocks whose item is the target item. The
     * start position is always the first result, even when its own block does not match.
     */
    public static List<BlockPos> discoverLinkedPositions(Level level, OmniBlockTarget start) {
        List<BlockPos> result = new ArrayList<>();
        if (start == null) return result;

        BlockPos root = start.getPosition();
        Item targetItem = start.getTarget();

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        result.add(root);
        visited.add(root);
        queue.add(root);

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();

            // Does this block match the same BlockItem created by the Omni Item?
            if (!matchesBlockItem(level, pos, targetItem)) continue;

            // Accept this block
            if (!pos.equals(root)) result.add(pos);

            // Explore neighbors
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                if (visited.contains(next)) continue;

                if (matchesBlockItem(level, next, targetItem)) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }

        return result;
    }

    private static boolean matchesBlockItem(Level level, BlockPos pos, Item targetBlockItem) {
        BlockState state = level.getBlockState(pos);
        // Compares by Item identity, so every state of the same block matches the target.
        Item blockItem = state.getBlock().asItem();   // gets BlockItem automatically
        return blockItem == targetBlockItem;
    }


    /**
     * Searches the main inventory, then armor, then the off-hand, then Curios slots when Curios is
     * loaded. It returns the first grid whose storage reference equals uuid. Otherwise it returns
     * the first grid seen anywhere, or EMPTY if there is none. With a null uuid, the first grid
     * found is the answer.
     */
    public static ItemStack findBrareNiaInInventory(UUID uuid, Player player) {
        if (player == null) return ItemStack.EMPTY;

        // Candidate found fallback
        ItemStack fallback = ItemStack.EMPTY;

        // 1) Player inventory items
        for (ItemStack stack : player.getInventory().items) {
            if (isAnyGrid(stack)) {
                // The first grid seen becomes the fallback, so a later exact match still wins over
                // it.
                if (fallback.isEmpty()){
                    fallback = stack;
                }
                if (uuid != null && isMatchingGrid(stack, uuid)) {
                    return stack;
                }
            }
        }

        // 2) Armor slots
        for (ItemStack stack : player.getInventory().armor) {
            if (isAnyGrid(stack)) {
                if (fallback.isEmpty()) fallback = stack;
                if (uuid != null && isMatchingGrid(stack, uuid)) {
                    return stack;
                }
            }
        }

        // 3) Off-hand
        ItemStack off = player.getOffhandItem();
        if (isAnyGrid(off)) {
            if (uuid != null && isMatchingGrid(off, uuid)) {
                return off;
            }
            if (fallback.isEmpty()) fallback = off;
        }

        // 4) Curios
        if (ModList.get().isLoaded("curios")) {
            Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
            if (opt.isPresent()) {
                ICuriosItemHandler inv = opt.get();
                for (ICurioStacksHandler handler : inv.getCurios().values()) {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        ItemStack stack = handler.getStacks().getStackInSlot(i);
                        if (isAnyGrid(stack)) {
                            if (uuid != null && isMatchingGrid(stack, uuid)) {
                                return stack;
                            }
                            if (fallback.isEmpty()) fallback = stack;
                        }
                    }
                }
            }
        }

        // No exact match found; return fallback (may be EMPTY)
        return fallback;
    }



    /**
     * isCurios is true only for the five CURIOS tiers.
     */
    public class UtilityTypeHelpers {
        public static boolean isCurios(UtilityType t) {
            return switch (t) {
                case CURIOS_1, CURIOS_2, CURIOS_3, CURIOS_4, CURIOS_5 -> true;
                default -> false;
            };
        }
    }

    /**
     * Accepts any BrareNia grid item, whatever storage it refers to.
     */
    private static boolean isAnyGrid(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof BrareNiaBlockItem;
    }

    private static boolean isMatchingGrid(ItemStack stack, UUID uuid) {
        if (stack == null || stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof BrareNiaBlockItem)) return false;

        // Reads the Refined Storage storage-reference component. Stacks without one never match,
        // and none is created here.
        UUID ref = stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
        if (ref == null) {
            return false; // Don't create here automatically
        }
        return ref.equals(uuid);
    }

    /**
     * Rebuilds the proxy for a grid stack from its disk inventory and saved command data, syncs
     * the stack's components, and stores the proxy under the id in GLOBAL_STORAGES. The merged
     * data is then written back to the stack. A provided id takes priority over the one read from
     * or created on the stack.
     */
    public static OmniItemProxxy UpdatePlayerTransferCache(ItemStack stack, Level level, UUID providedId, OmniCommandData providedData) {
        // 1) Get or create stable UUID
        UUID id = providedId != null ? providedId : BrareNiaBlockItem.getOrCreate(stack);

        // 2) Load inventory listener
        BrareNiaBlockItem.DiskInventoryListenerImpl listener = new BrareNiaBlockItem.DiskInventoryListenerImpl(stack, level);
        OmniUtilityInventory inv = BrareNiaBlockItem.createDiskInventory(stack, listener,level);

        // 3) Load OmniCommandData from virtual container or create new
        OmniCommandData omniData = VirtualContainerUtil.loadOmniDataFromVirtual(stack,level);
        if (omniData == null) {
            omniData = new OmniCommandData();
        }

        // 4) If provided data is given, merge it without overwriting upgrade counts
        if (providedData != null) {
            // Merge only commands/disabled flags, but do NOT overwrite upgrade counts
            mergeCommandsInto(omniData, providedData);
        } else if (omniData == null) {
            // No data at all; create default
            omniData = new OmniCommandData();
            // Save default data immediately
            VirtualContainerUtil.saveOmniDataToVirtual(omniData, stack, level);
        }

        // 5) Create proxxy from inventory
        OmniItemProxxy newProxxy = new OmniItemProxxy(inv, omniData, level, id, null, null);

        // The DURABLE utility makes the stack unbreakable; without it, the component is removed.
        if (newProxxy.utilityTypes.contains(UtilityType.DURABLE) ) {
            if (!stack.has(net.minecraft.core.component.DataComponents.UNBREAKABLE)) {
                stack.set(net.minecraft.core.component.DataComponents.UNBREAKABLE, new net.minecraft.world.item.component.Unbreakable(false)); // false = hidden from tooltip
            }
        } else {
            stack.remove(net.minecraft.core.component.DataComponents.UNBREAKABLE);
        }



        // 6) Transfer old proxxy if exists
        OmniItemProxxy old = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        // The old proxy must be read before the put below replaces it. Without an old proxy, only
        // XP and fuel are restored from the saved furnace data.
        if (old != null) {
            transferProxxyData(old, newProxxy);
        }else {
            newProxxy.accumulatedXp  = omniData.getFurnaceData().accumulatedXp;
            newProxxy.fuel  = omniData.getFurnaceData().fuel;
        }

        if (ModList.get().isLoaded("curios")) {
            // A curios tier above 0 writes fresh CurioStats with the current core and upgrade
            // counts; tier 0 clears any stale stats.
            int type = ModInitializer.getHighestCuriosTier(newProxxy.utilityTypes);
            if (type > 0) {
                //make sure information is up to date.
                stack.set(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData(), new CurioStats((short) type, omniData.getNormalCoresInstalled(), omniData.getStrongCoresInstalled(), omniData.getTotalUpgradesInstalled()));
            }  else {
                if (stack.has(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData())) {
                    stack.remove(com.brarenia.neoforge.DataComponents.INSTANCE.getCuriosData());
                }
            }
        }

        // 7) Attach updated omniData and save
        newProxxy.setUpdatedData(omniData);
        // Replaces any earlier proxy for this id, so later lookups see the new one.
        BrareNiaBlockItem.GLOBAL_STORAGES.put(id, newProxxy);

        VirtualContainerUtil.saveOmniDataToVirtual(omniData, stack, level);

        return newProxxy;
    }

    /**
     * Merge only the commands and disabledCommands from providedData into existingData.
     * Does NOT touch upgrade counts or any other data.
     */
    private static void mergeCommandsInto(OmniCommandData existing, OmniCommandData incoming) {
        // Walks existing's array lengths and reads incoming at the same indices, so incoming's
        // arrays must be at least as long. A null incoming command keeps the existing one, while
        // disabled flags are always overwritten.
        for (int i = 0; i < existing.commands.length; i++) {
            if (incoming.commands[i] != null) {
                existing.commands[i] = incoming.commands[i];
            }
        }
        for (int i = 0; i < existing.disabledCommands.length; i++) {
            existing.disabledCommands[i] = incoming.disabledCommands[i];
        }
    }


    /* =======================================================
     * Insert into a range of slots in a handler.
     * Returns the remaining stack that couldn't fit.
     * ======================================================= */
    public static ItemStack insertIntoHandlerRange(IItemHandler handler, ItemStack stack, int start, int end, boolean simulate) {
        // start and end are both inclusive. The loop works on a copy, so the caller's stack is
        // unchanged, and simulate is passed through to every insert. For example, 100 items over
        // slots 0 to 2, each taking 64, leave 0 after slot 1, and slot 2 is never tried.
        if (stack.isEmpty()) return ItemStack.EMPTY;

        ItemStack remaining = stack.copy();
        for (int slot = start; slot <= end; slot++) {
            remaining = handler.insertItem(slot, remaining, simulate);
            if (remaining.isEmpty()) break;
        }
        return remaining;
    }

    /* =======================================================
     * Extract a matching item from a range of slots in a handler.
     * Matching is determined by a predicate.
     * Returns the extracted stack.
     * ======================================================= */
    public static ItemStack extractMatchingRange(IItemHandler handler, Predicate<ItemStack> matchFn, int amount, int start, int end, boolean simulate) {
        // Pulls up to amount matching items from the inclusive slot range into one stack, whose
        // item and components come from the first successful extraction. For example, amount 20
        // over matching slots of 16 and 10 takes 16 and then 4, returning 20. The result is EMPTY
        // if nothing matched.
        ItemStack toExtract = ItemStack.EMPTY;
        int remaining = amount;

        for (int slot = start; slot <= end && remaining > 0; slot++) {
            ItemStack s = handler.getStackInSlot(slot);
            if (!s.isEmpty() && matchFn.test(s)) {
                int take = Math.min(s.getCount(), remaining);
                ItemStack extracted = handler.extractItem(slot, take, simulate);
                if (!extracted.isEmpty()) {
                    if (toExtract.isEmpty()) {
                        toExtract = extracted.copy();
                    } else {
                        toExtract.grow(extracted.getCount());
                    }
                    remaining -= extracted.getCount();
                }
            }
        }

        return toExtract;
    }

    /* =======================================================
     * Count matching items in a range of slots in a handler.
     * ======================================================= */
    public static int countMatchingRange(IItemHandler handler, Predicate<ItemStack> matchFn, int start, int end) {
        // Sums the counts of matching stacks across the inclusive range from start to end.
        int count = 0;
        for (int slot = start; slot <= end; slot++) {
            ItemStack s = handler.getStackInSlot(slot);
            if (!s.isEmpty() && matchFn.test(s)) count += s.getCount();
        }
        return count;
    }
}
