package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.RangedInvHandler;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniItemProxxy
                implements
                IItemHandler,
                StorageNetworkComponent,
                AutocraftingNetworkComponent,
                PatternProvider,
                EnergyProvider,
                PlatformSecurityNetworkComponent,
                EnergyNetworkComponent,
                SecurityNetworkComponent {

        public int taskIndex = 0;
        private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);
        public int overclock = 0;
        public Level level;
        public List<UtilityType> utilityTypes = new ArrayList<>();

        public float stress = 0f;
        private int range = 0;

        private boolean isDirty = false;
        private BrareNiaStorage omniStorage;
        public boolean isBlockForm = false;

        public int stressCooldown = 5;

        /**
         * Returns the result of crafting three copies of the input in a 3x1 grid.
         * Results are memoized by stack key.
         */
        public ItemStack get3x1CraftingResult(ItemStack input) {
                if (input.isEmpty()) return ItemStack.EMPTY;
                String key = TransferUtils.stackKey(input);
                // The cache is shared through TransferUtils and keyed by stackKey. The copy keeps
                // callers from changing the cached stack.
                if (TransferUtils.CRAFTING_CACHE_3x1.containsKey(key)) {
                        return TransferUtils.CRAFTING_CACHE_3x1.get(key).copy();
                }
                // The menu exists only because TransientCraftingContainer needs one. It never
                // opens and is never valid for a player.
                TransientCraftingContainer tempCraft = new TransientCraftingContainer(
                        new AbstractContainerMenu(null, -1) {
                                @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
                                @Override public boolean stillValid(Player player) { return false; }
                        }, 3, 1);
                for (int i = 0; i < 3; i++) {
                        // Each slot gets its own copy so the three slots never share one stack
                        // instance.
                        tempCraft.setItem(i, input.copy());
                }
                // Requires level to be non-null.
                Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
                ItemStack result = recipe.isPresent()
                        ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                        : ItemStack.EMPTY;
                // Misses are cached as EMPTY too, so inputs with no recipe are not looked up
                // again.
                TransferUtils.CRAFTING_CACHE_3x1.put(key, result.copy());
                return result;
        }

        public int getStackCount() {
                int total = 0;
                // Without a level there is no storage repository, so the count is 0.
                if (this.level == null) return 0;
                for (UUID diskUuids : this.getUuids()) {
                        if (RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).isPresent()) {
                                // Counts stored resource entries per disk, not item quantities.
                                total += RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll().size();
                        }
                }
                return total;
        }

        /**
         * Starts true so the first getOrCreateStorage call always initializes.
         */
        private boolean storageDirty = true;

        /**
         * At 0.05 permits per second, the throttle grants a periodic rebuild at most about once
         * every 20 seconds.
         */
        private RateLimiter storageCleaner = RateLimiter.create(0.05);
        private static final int STRESS_SYNC_INTERVAL = 20;

        /**
         * Lazily initialize and return the root storage wrapper.
         * The RateLimiter throttles periodic re-initialization; a missing storage
         * or the dirty flag forces an immediate rebuild.
         */
        public OmniRootStorage getOrCreateStorage() {
                // Rebuild when the throttle allows it, or when storage is missing or marked dirty
                if (this.storageCleaner.tryAcquire() || omniStorage == null || storageDirty) {
                        initializeStorage();
                        this.storageDirty = false;
                }
                // Relies on initializeStorage leaving omniStorage non-null.
                return omniStorage.getRootStorage();
        }

        /**
         * The central loop to make tasks happen.
         * Runs cached tasks round-robin until the per-call success limit is reached.
         */
        public void doTasks(boolean isHeld, @Nullable Player player) {

                if (isDirty) return;

                // Early returns BEFORE attemptAbsorb to avoid wasted work when disabled
                if (this.utilityTypes.contains(UtilityType.LIMITER) && !isHeld) return;
                if (this.utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) return;

                attemptAbsorb();
                var tasks = this.getCachedTasks();
                if (tasks != null && !tasks.isEmpty()) {
                        // Each call visits every task at most once, so a small task list can end
                        // the loop before the success cap is reached.
                        int attempts = tasks.size();
                        float activity = 0f;
                        // Per-call success cap is 2^getStacks(). For example, 0 stacks gives 1, 2
                        // gives 4 and 3 gives 8. Overclock multiplies it by 4, so 3 stacks with
                        // overclock allows 32.
                        int successes = (int) Math.pow(2, getStacks());
                        if (this.overclock > 0) successes *= 4;
                        int completed = 0;
                        while (attempts-- > 0 && completed < successes) {
                                // Wraps the round-robin index, which also covers a task list that
                                // shrank since the last call.
                                if (this.taskIndex >= tasks.size()) this.taskIndex = 0;
                                // The index advances before the task runs, so the next call
                                // resumes after this task even if it throws.
                                BrareNiaTask task = tasks.get(this.taskIndex++);
                                // Invalid and cooling tasks still use up one of this call's
                                // attempts.
                                if (task == null || !task.isValid) continue;
                                if (task.cooldown > 0) {
                                        task.cooldown--;
                                        continue;
                                }
                                // Per-task exception isolation: a crash in one task
                                // must not cascade into killing the entire tick.
                                try {
                                        float result = runSingleTask(task, player, level);
                                        if (result > 0) {
                                                // Track each task's activity.
                                                activity += result;
                                                completed++;
                                        } else {
                                                // An idle task waits 1 + getSpeed() visits before
                                                // running again.
                                                int newCooldown = 1 + getSpeed(); // Back off while idle.
                                                task.cooldown = newCooldown;
                                        }
                                } catch (Exception e) {
                                        // Quarantine the broken task so it doesn't crash the next tick as well.
                                        task.isValid = false;
                                        // Without a player, the task is invalidated silently and
                                        // nothing is logged.
                                        if (player != null) {
                                                String res = "";
                                                if (task.resource.isPresent()) res += task.resource + " ";
                                                var text = "Omni Grid terminated task " + task.idx + " : " + res + task.action + " " + task.direction
                                                        + " with error " + e.getLocalizedMessage();
                                                player.displayClientMessage(Component.literal(text)
                                                        .withStyle(ChatFormatting.RED), false);
                                                LOGGER.info(text);
                                        }
                                }

                                if (completed >= successes) break; // Speed limit reached.
                        }
                        // Printer drain is added to stress once per call that has tasks, whether
                        // or not any of them did work.
                        this.stress += (float) getOrCreateStorage().consumePrinterDrain() ;
                        // stressCooldown counts down only on calls where no task did work.
                        if (activity <= 0) this.stressCooldown--;
                } else {
                        // With no tasks, stressCooldown is reset to 0 immediately.
                        stressCooldown = 0; // No tasks, cancel wait time.
                }
        }

        private float runSingleTask(BrareNiaTask task, @Nullable Player player, Level level) {
                float activity = 0f;
                // Player and open tasks don't run while in block form.
                if ((task.player || task.open) && isBlockForm) return activity;
                // Shadows the range field. The search radius is 2 + 2 * getRange(), for example
                // getRange() 3 gives 8.
                int range = 2 + (getRange() * 2);

                int amount = getProcessQuantity();
                int processes = getStacks();
                // Map the stack upgrade level to the number of processes per run.
                switch (processes) {
                        case 2:
                                processes = 4;
                                break;
                        case 3:
                                processes = 16;
                                break;
                        default:
                                processes = 1;
                                break;
                }
                if (this.overclock > 0) processes *=2;
                Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
                int compressPerFE = cfg.compressPerFE();
                int searchPerFE = cfg.searchPerFE();
                int vacuumPerFE = cfg.vacuumPerFE();

                if (task.player || task.isBlockTarget) {
                        if (task.maintain) {
                                // The maintain limit is 4^getStacks(), for example 16 at level 2
                                // and 64 at level 3. A maintaining block target still reaches
                                // processPullPush below.
                                activity += maintainItems(player, task, (int) Math.pow(4, getStacks()));
                        } else {
                                // Player Actions
                                if (task.player && !task.isBlockTarget) {
                                        if (task.push) {
                                                activity += transferItemsToPlayer(player, true, task, amount, 1);
                                        } else if (task.pull) {
                                                activity += transferItemsToPlayer(player, false, task, amount, 1);
                                        }
                                }
                        }

                }
                // Directional push places a block.
                if (task.push && task.isDirectional) {
                        if (placeBlockTask(player, task)) {
                                // A placed block adds the configured FE cost as activity, not a
                                // count.
                                activity += cfg.constructorCoreFECost();
                        }
                }
                if (task.isBlockTarget) {
                        activity += processPullPush(task, processes);
                }

                // Compress items in storage.
                if (task.compress) {
                        float ops = basicCraftingInStorage(task, amount, level);
                        activity += safeActivity(ops, compressPerFE);
                }

                // Search pulls matching items from nearby containers.
                if (task.search) {
                        // Search and collect are exclusive, and search wins when both are set.
                        float moved = transferItemsFromNearbyContainers(level, task, range, amount, processes + 1);
                        activity += safeActivity(moved, searchPerFE);

                } else if (task.collect)
                { // Collect nearby items.
                        float collected =
                                collectItemsInArea(level, task, range, 64, processes + 1, player);
                        activity += safeActivity(collected, vacuumPerFE);
                }
                // The sum mixes FE costs and scaled counts. doTasks only checks whether it is
                // above zero.
                return activity;
        }

        public int maintainItems(@Nullable Player player, BrareNiaTask task, int amountLimit) {
                // The cooldown of 3 is set on every call, before any check. When the whole run
                // yields no activity, doTasks overwrites it with 1 + getSpeed(), so only a
                // productive maintain waits exactly 3 visits.
                task.cooldown = 3;
                if (task == null || !task.maintain) return 0;
                int desired = task.maintainAmount;
                // XP tasks always report 0 activity, so doTasks treats them as idle and applies
                // the back-off. XP only moves when the XP_HANLDER utility is installed.
                if (player != null && task.isXP) {
                        if (this.utilityTypes.contains(UtilityType.XP_HANLDER))
                                handlePlayerXP(player, false, task.fluid, desired);
                        return 0;
                }
                int current = 0;

                if (task.isBlockTarget) {
                        // 1. Linked containers
                        if (task.linkContainer && task.cacheBlockPositions != null && !task.cacheBlockPositions.isEmpty()) {
                                return maintainItemsInLinkedContainers(player, task, amountLimit);
                        }
                        // 2. Single block target
                        if (task.blockTarget != null) {
                                return maintainItemsInBlockTarget(player, task, amountLimit);
                        }
                        return 0;
                }

                // 3. No block target — player/offhand/enderchest/container-item target
                if (player == null) return 0;

                if (task.player && task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                        return maintainItemsInPlayerContainerItem(player, task, amountLimit);
                }

                // A null targeting mode counts as INVENTORY_HOTBAR.
                PlayerTargetting pt = (task.playerTargetting != null) ? task.playerTargetting : PlayerTargetting.INVENTORY_HOTBAR;
                IItemHandler fullInv = new InvWrapper(player.getInventory());
                IItemHandler scopedHandler;
                switch (pt) {
                        case HOTBAR:
                                // Player inventory from slot 0-8 only.
                                scopedHandler = new RangedInvHandler(fullInv, 0, 9);
                                for (int i = 0; i < 9; i++)
                                        current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                                break;
                        case INVENTORY_NO_HOTBAR:
                                // Player inventory from slot 9-35 only.
                                scopedHandler = new RangedInvHandler(fullInv, 9, 36);
                                for (int i = 9; i < 36; i++)
                                        current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                                break;
                        case OFFHAND:
                                // Player offHand
                                scopedHandler = new RangedInvHandler(fullInv, 40, 41);
                                current += countMatchingItemsInStack(player.getOffhandItem(), task);
                                break;
                        case ENDERCHEST:
                                // Player EnderChest
                                scopedHandler = new InvWrapper(player.getEnderChestInventory());
                                current += TransferUtils.countMatchingItems(scopedHandler, task);
                                break;
                        case INVENTORY_HOTBAR:
                        default:
                                // Player inventory, including hotbar
                                scopedHandler = fullInv;
                                // items covers only the 36 main slots, so armor and offhand are
                                // not counted.
                                for (ItemStack s : player.getInventory().items)
                                        current += countMatchingItemsInStack(s, task);
                                break;
                }
                // scopedHandler is always set here, so movement goes through the handler branch
                // and only touches the scoped slots.
                return applyMaintainMovement(player, task, current, desired, amountLimit, scopedHandler, null);
        }

        // Moves items so the target holds the desired amount:
        // positive delta moves from storage to the target, negative delta trims the excess back to storage.
        public int applyMaintainMovement(Player player, BrareNiaTask task,
                int current, int desired, int amountLimit,
                @Nullable IItemHandler handler,
                @Nullable BlockPos blockPos) {
                int delta = desired - current;
                if (delta == 0) return 0;
                // The move is capped by amountLimit. For example, desired 100, current 30 and
                // limit 16 moves 16 into the target this run.
                int toMove = Math.min(Math.abs(delta), amountLimit);
                if (toMove <= 0) return 0;

                // Both handler branches move items the same way. blockPos does not change the
                // result.
                if (handler != null && blockPos != null) {
                        // Block maintain (positive = insert from storage, negative = extract to storage)
                        if (delta > 0) {
                                return moveFromStorageToHandler(task, handler, toMove);
                        }
                         return moveFromHandlerToStorage(task, handler, toMove);
                } else if (handler != null) {
                        if (delta > 0) {
                                return moveFromStorageToHandler(task, handler, toMove);
                        }
                         return moveFromHandlerToStorage(task, handler, toMove);
                } else {
                        // Player inventory maintain
                        return maintainMovementPlayerInventory(player, task, delta, toMove);
                }
        }

        private int maintainMovementPlayerInventory(Player player, BrareNiaTask task, int delta, int amount) {
                LOGGER.warn("[Maintain-DIAG] InvMaint: delta={} amount={}", delta, amount);
                LOGGER.warn("[Maintain-DIAG] Task key={} any={} invert={}",
                    task.resource, task.any, task.isInverted());
                if (delta > 0) {
                        return moveFromStorageToPlayer(player, task, amount);
                }
                return moveFromPlayerToStorage(player, task, amount);
        }


        private int moveFromPlayerToStorage(Player player, BrareNiaTask task, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null) return 0;
                // Requires task.resource to be present. An empty Optional throws here, and doTasks
                // then marks the task invalid.
                PlatformResourceKey key = task.resource.get();
                if (!(key instanceof ItemResource itemRes)) return 0;
                int movedTotal = 0;
                for (int i = 0; i < player.getInventory().items.size() && movedTotal < amount; i++) {
                        ItemStack slot = player.getInventory().items.get(i);
                        if (!slot.isEmpty() && BrareNiaResourceHandler.matchesTask(slot, task)) {
                                int request = amount - movedTotal;
                                int toExtract = Math.min(request, slot.getCount());
                                // split removes the items from the inventory slot in place before
                                // storage is asked to take them.
                                ItemStack removed = slot.split(toExtract);
                                if (!removed.isEmpty()) {
                                        int count = removed.getCount();
                                        long inserted = storage.insert(itemRes, count, Action.EXECUTE,
                                                new PlayerActor("Pull"));
                                        // Whatever storage refused goes back through
                                        // placeItemBackInInventory, which may put it in a
                                        // different slot than it came from.
                                        if (inserted < count) {
                                                int leftover = count - (int) inserted;
                                                ItemStack giveBack = removed.copy();
                                                giveBack.setCount(leftover);
                                                player.getInventory().placeItemBackInInventory(giveBack);
                                        }
                                        // Only what storage accepted counts, so the loop keeps
                                        // draining further slots until amount is reached.
                                        movedTotal += (int) inserted;
                                }
                        }
                }
                if (movedTotal > 0) player.inventoryMenu.broadcastChanges();
                return movedTotal;
        }

        private int moveFromStorageToPlayer(Player player, BrareNiaTask task, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null) return 0;
                PlatformResourceKey key = task.resource.get();
                if (!(key instanceof ItemResource itemRes)) return 0;
                int movedTotal = 0;
                while (movedTotal < amount) {
                        int request = amount - movedTotal;
                        // Extract returns how much was actually taken; break if empty.
                        long extracted = storage.extract(itemRes, request, Action.EXECUTE, new PlayerActor("Push"));
                        if (extracted <= 0L) break;
                        // Build a real ItemStack of that size, then ask the inventory to accept it.
                        ItemStack stack = itemRes.toItemStack((int) extracted);
                        int before = stack.getCount();
                        // Inventory.add shrinks the passed stack in place, so its count afterwards
                        // is the part that did not fit.
                        boolean ok = player.getInventory().add(stack);

                        if (!ok || !stack.isEmpty()) {
                                int inserted = before - stack.getCount();
                                movedTotal += inserted;

                                // Put leftovers back
                                if (!stack.isEmpty()) {
                                        // The leftover is reinserted and the loop stops, because a
                                        // full inventory would otherwise extract and return the
                                        // same items forever.
                                        storage.insert(itemRes, stack.getCount(), Action.EXECUTE, new PlayerActor("Push"));
                                        // Inventory full: stop instead of looping forever
                                        break;
                                }
                        } else {
                                // The whole stack was accepted
                                movedTotal += before;
                        }
                }
                if (movedTotal > 0) player.inventoryMenu.broadcastChanges();
                return movedTotal;
        }

        public int maintainItemsInBlockTarget(@Nullable Player player, BrareNiaTask task, int amountLimit) {
                if (task.blockTarget == null) return 0;
                if (level == null || level.isClientSide()) return 0;
                OmniBlockTarget bt = task.blockTarget;
                BlockPos targetPos = bt.getPosition();
                Direction accessSide = bt.getDirection();
                IItemHandler handler = TransferUtils.resolveBlockHandler(level, targetPos, accessSide);
                if (handler == null) return 0;
                int current = TransferUtils.countMatchingItems(handler, task);
                int desired = task.maintainAmount;
                int delta = desired - current;
                if (delta == 0) return 0;
                int toMove = Math.min(Math.abs(delta), amountLimit);
                if (toMove <= 0) return 0;

                if (delta > 0) {
                        return moveFromStorageToHandler(task, handler, toMove);
                }
                        // Over max: extract excess from the block and dump into storage
                        return moveFromHandlerToStorage(task, handler, toMove);
        }

        private int moveFromStorageToHandler(BrareNiaTask task, IItemHandler targetHandler, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null || amount <= 0) return 0;

                ResourceKey key = storage.getResourceForTask(task);
                if (!(key instanceof ItemResource itemRes)) return 0;

                int slots = targetHandler.getSlots();
                if (slots <= 0) return 0;

                int movedTotal = 0;
                // Resumes at the last slot that accepted items. An index beyond the current slot
                // count, for example after the handler shrank, falls back to 0.
                int startSlot = task.cachedSlotIndex;
                if (startSlot < 0 || startSlot >= slots) startSlot = 0;
                int slot = startSlot;

                // At most one pass over the slots. Each attempt extracts from storage first and
                // returns anything the slot refuses.
                for (int attempts = 0; attempts < slots && movedTotal < amount; attempts++) {
                        int request = amount - movedTotal;
                        // Extract from storage first so we know what was actually taken.
                        long extracted = storage.extract(itemRes, request, Action.EXECUTE,
                                new PlayerActor("Pull"));
                        if (extracted <= 0L) break;

                        // Create a stack to insert (count limited by extracted to avoid oversize).
                        ItemStack stack = itemRes.toItemStack((int) extracted);
                        int before = stack.getCount();

                        ItemStack remainder = targetHandler.insertItem(slot, stack, false); // execute
                        int inserted = before - (remainder.isEmpty() ? 0 : remainder.getCount());
                        if (inserted > 0) {
                                movedTotal += inserted;
                                // Return any leftover to storage
                                if (!remainder.isEmpty()) {
                                        storage.insert(itemRes, remainder.getCount(),
                                                Action.EXECUTE, new PlayerActor("Pull"));
                                }
                                task.cachedSlotIndex = slot; // Remember the slot that accepted items.
                        } else {
                                // Nothing inserted: return the extracted items to storage
                                storage.insert(itemRes, before, Action.EXECUTE, new PlayerActor("Pull"));
                        }
                        // Advances even after a success. With 9 slots starting at 7, the order is
                        // 7, 8, 0 through 6.
                        slot = (slot + 1) % slots;
                }
                return movedTotal;
        }

        private int moveFromHandlerToStorage(BrareNiaTask task, IItemHandler targetHandler, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null) return 0;
                PlatformResourceKey key = task.resource.get();
                if (!(key instanceof ItemResource itemRes)) return 0;
                int movedTotal = 0;
                // Always scans from slot 0, unlike the insert direction, which rotates.
                for (int slot = 0; slot < targetHandler.getSlots() && movedTotal < amount; slot++) {
                        ItemStack inSlot = targetHandler.getStackInSlot(slot);
                        if (!inSlot.isEmpty() && BrareNiaResourceHandler.matchesTask(inSlot, task)) {
                                int request = amount - movedTotal;
                                int toExtract = Math.min(request, inSlot.getCount());
                                ItemStack extracted = targetHandler.extractItem(slot, toExtract, false);
                                if (!extracted.isEmpty()) {
                                        int count = extracted.getCount();
                                        long inserted = storage.insert(itemRes, count, Action.EXECUTE,
                                            new PlayerActor("Pull"));
                                        // Items storage would not take are pushed back into the
                                        // same slot. The result of that insert is not checked.
                                        if (inserted <= 0L) {
                                                // Nothing inserted — return the items to their slot
                                                ItemStack giveBack = extracted.copy();
                                                targetHandler.insertItem(slot, giveBack, false);
                                        } else {
                                                if (inserted < count) {
                                                        int leftover = count - (int) inserted;
                                                        ItemStack leftoverStack = extracted.copy();
                                                        leftoverStack.setCount(leftover);
                                                        targetHandler.insertItem(slot, leftoverStack, false);
                                                }
                                                movedTotal += (int) inserted;
                                        }
                                }
                        }
                }
                return movedTotal;
        }

        public int maintainItemsInLinkedContainers(Player player, BrareNiaTask task, int amountLimit) {
                if (task.cacheBlockPositions == null || task.cacheBlockPositions.isEmpty()) return 0;
                // Prefers the player's level when a player is given.
                Level level = player != null ? player.level() : this.level;
                if (level == null || level.isClientSide()) return 0;
                // Rotate across scanned containers, one per fire
                if (task.linkRotationIndex >= task.cacheBlockPositions.size()) task.linkRotationIndex = 0;
                BlockPos pos = task.cacheBlockPositions.get(task.linkRotationIndex);
                // The rotation advances before the container is handled, so a missing handler
                // still moves on. With 3 containers the order is 0, 1, 2, 0.
                task.linkRotationIndex = (task.linkRotationIndex + 1) % task.cacheBlockPositions.size();
                // Linked containers are accessed from the side opposite the block target's face,
                // or from UP when there is no block target.
                Direction side = (task.blockTarget != null) ? task.blockTarget.getDirection().getOpposite() : Direction.UP;
                IItemHandler handler = TransferUtils.resolveBlockHandler(level, pos, side);
                if (handler == null) return 0;
                int current = TransferUtils.countMatchingItems(handler, task);
                int desired = task.maintainAmount;
                int delta = desired - current;
                if (delta == 0) return 0;
                int toMove = Math.min(Math.abs(delta), amountLimit);
                if (toMove <= 0) return 0;
                if (delta > 0) return moveFromStorageToHandler(task, handler, toMove);
                return moveFromHandlerToStorage(task, handler, toMove);
        }

        /**
         * A matching stack counts with its full size, and an empty stack counts as 0.
         */
        private static int countMatchingItemsInStack(ItemStack stack, BrareNiaTask task) {
                if (stack.isEmpty()) return 0;
                if (BrareNiaResourceHandler.matchesTask(stack, task)) return stack.getCount();
                return 0;
        }
}
