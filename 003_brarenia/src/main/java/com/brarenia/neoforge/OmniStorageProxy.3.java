package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.RangedInvHandler;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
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

/**
 * One object acts as the item handler and as every network component interface listed here.
 * Crafting lookups go through the static caches in TransferUtils, so all instances share them.
 */
public class OmniStorageProxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {
    public int taskIndex;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniStorageProxy.class);
    public int overclock;
    private int range;
    private BrareNiaStorage omniStorage;

    public ItemStack get1x3CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        // The cache is keyed by stackKey and holds a copy. It always hands out a fresh copy, so
        // callers can change counts without corrupting the cache. Empty results are cached too, so
        // an item with no recipe is not looked up again.
        if (TransferUtils.CRAFTING_CACHE_1x3.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_1x3.get(key).copy();

        // This menu has no player and id -1. It exists only to host the crafting container for
        // recipe matching, and stillValid returns false.
        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 1, 3);
        // Every slot gets the same item, so only recipes made entirely of that one ingredient
        // match.
        for (int i = 0; i < 3; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_1x3.put(key, result.copy());
        return result;
    }

    public ItemStack get2x2CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_2x2.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_2x2.get(key).copy();

        CraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 2, 2);
        for (int i = 0; i < 4; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_2x2.put(key, result.copy());
        return result;
    }

    /**
     * This lookup skips the caches and runs against the current level on every call.
     */
    private ItemStack getCraftResult(ItemStack original, TransientCraftingContainer temp) {
        var lvl = this.level;
        Optional<RecipeHolder<CraftingRecipe>> recipe =
                lvl.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, temp.asCraftInput(), lvl);
        return recipe.isPresent()
                ? recipe.get().value().assemble(temp.asCraftInput(), lvl.registryAccess())
                : ItemStack.EMPTY;
    }

    public ItemStack get3x3CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_3x3.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_3x3.get(key).copy();

        CraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 3, 3);
        for (int i = 0; i < 9; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_3x3.put(key, result.copy());
        return result;
    }

    private int runCompression(BrareNiaTask task, int amountLimit, int recipeSize,
                               Function<ItemStack, ItemStack> computeResult) {
        OmniRootStorage storage = getOrCreateStorage();
        int total = 0;
        // Iterates over a copy because the extract and insert calls below change the storage while
        // the loop runs.
        for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
            if (!(ra.resource() instanceof ItemResource ir)) continue;
            ItemStack base = ir.toItemStack();
            if (!BrareNiaResourceHandler.matchesTask(base, task)) continue;
            ItemStack output = computeResult.apply(base);
            if (output.isEmpty()) continue;
            final long available = ra.amount();
            // Whole recipes only. For example, 20 items with recipeSize 9 gives 2 compressions,
            // and the other 2 items stay in storage.
            int maxPossible = (int)(available / (long) recipeSize);
            // amountLimit counts crafts here, not items.
            int compressions = Math.min(maxPossible, amountLimit);
            if (compressions <= 0) continue;
            int neededItems = compressions * recipeSize;
            long extracted = extractFromStorages(ir, (long) neededItems, false, "Autocrafter");
            if (extracted <= 0) continue;
            // Crafts are counted from what was actually extracted, which can be less than
            // requested. For example, 13 extracted at size 9 gives 1.
            int actual = (int)(extracted / (long) recipeSize);
            if (actual <= 0) continue;
            ItemStack out = output.copy();
            // Scales the per-craft output by the number of crafts. For example, an output of count
            // 1 over 2 crafts becomes 2.
            out.setCount(out.getCount() * actual);
            long inserted = insertIntoStorages(ItemResource.ofItemStack(out), (long)out.getCount(), false, "Autocrafter");
            // Removed input is reported to an open grid as a negative change. Only the amount
            // actually inserted is reported as added.
            updateGridIfOpen(ir, -extracted);
            updateGridIfOpen(out, inserted);
            total += (int) inserted;
            amountLimit -= actual;
            if (amountLimit <= 0) break;
        }
        return total;
    }

    private int runDecompression(BrareNiaTask task, int amountLimit) {
        OmniRootStorage storage = getOrCreateStorage();
        int total = 0;
        for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
            if (!(ra.resource() instanceof ItemResource ir)) continue;
            ItemStack input = ir.toItemStack();
            if (!BrareNiaResourceHandler.matchesTask(input, task)) continue;
            ItemStack result = get1x1Result(input);
            if (result.isEmpty()) continue;
            final long available = ra.amount();
            // Decompression uses one input per craft, so here amountLimit counts input items.
            int craftable = Math.min((int) available, amountLimit);
            if (craftable <= 0) continue;
            long extracted = extractFromStorages(ir, (long) craftable, false, "Autocrafter");
            if (extracted <= 0) continue;
            ItemStack out = result.copy();
            // For example, a result of count 9 from 3 extracted inputs gives 27.
            out.setCount(out.getCount() * (int) extracted);
            long inserted = insertIntoStorages(ItemResource.ofItemStack(out), (long) out.getCount(), false, "Autocraft");
            updateGridIfOpen(ir, -(int) extracted);
            updateGridIfOpen(out, inserted);
            total += (int) inserted;
            amountLimit -= (int) extracted;
            if (amountLimit <= 0) break;
        }
        return total;
    }

    private int runLineCraft(BrareNiaTask task, int amountLimit, int recipeSize,
                             Function<ItemStack, ItemStack> computeResult) {
        // Line crafts share the compression logic. recipeSize is the number of inputs consumed per
        // craft.
        return runCompression(task, amountLimit, recipeSize, computeResult::apply);
    }

    public ItemStack getShapeless1Result(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        // This cache is separate from the multi-slot caches, so one item can have different
        // results per grid shape.
        if (TransferUtils.CRAFTING_CACHE_1x1.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_1x1.get(key).copy();

        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 1, 1);
        tempCraft.setItem(0, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_1x1.put(key, result.copy());
        return result;
    }

    private ItemStack get1x1Result(ItemStack input) { return getShapeless1Result(input); }

    public ItemStack get3x1CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_3x1.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_3x1.get(key).copy();

        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 3, 1);
        for (int i = 0; i < 3; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_3x1.put(key, result.copy());
        return result;
    }

    /**
     * Counts distinct stored resources across all disks, not item totals. UUIDs missing from the
     * repository are skipped. Returns 0 when there is no level.
     */
    public int getStackCount() {
        int total = 0;
        if (level == null) return 0;
        for (UUID diskUuids : getUuids()) {
            Optional<SerializableStorage> pos = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);
            if (pos.isPresent()) {
                int count = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll().size();
                total += count;
            }
        }
        return total;
    }

    private boolean storageDirty;
    private RateLimiter storageCleaner;


    public OmniRootStorage getOrCreateStorage() {
        // The storage is rebuilt when the rate limiter grants a permit, when none exists yet, or
        // when it is flagged dirty. This means it is refreshed periodically even if nothing marks
        // it dirty. storageCleaner must be set before the first call.
        if (storageCleaner.tryAcquire() || omniStorage == null || storageDirty) {
            initializeStorage();
            storageDirty = false;
        }
        return omniStorage.getRootStorage();
    }

    public float stress;

    private boolean isDirty;
    public boolean isBlockForm;
    public Level level;
    public List<UtilityType> utilityTypes;
    public int stressCooldown;


    /**
     * Main loop. Run tasks if applicable.
     */
    public void doTasks(boolean isHeld, @Nullable Player player) {
        // A dirty proxy does nothing at all, including absorbing.
        if (isDirty) {
            return;
        }
        // LIMITER runs only while held, and LIMITER_INVERTED runs only while not held. With both
        // present, nothing ever runs.
        if (utilityTypes.contains(UtilityType.LIMITER) && !isHeld) {
            return;
        }
        if (utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) {
            return;
        }
        // Absorbing happens before the task check, so it runs even when there are no tasks.
        attemptAbsorb();
        List<BrareNiaTask> tasks = getCachedTasks(); // Use the cached tasks
        if (tasks == null || tasks.isEmpty()) { // Handle case where there are no tasks
            stressCooldown = 0;
            return;
        }
        // Each task is visited at most once per call, however high the success cap is.
        int attempts = tasks.size(); // Limit the number of attempts to the total number of tasks
        float activity = 0;
        // The success cap is 2^stacks. For example, 3 stacks gives 8, and overclock raises it to
        // 32.
        int successes = (int) Math.pow(2, getStacks());
        if (overclock > 0) {
            successes *= 4;
        }
        int completed = 0;
        while (attempts-- > 0 && completed < successes) {
            // taskIndex persists between calls to give round-robin order. It wraps here because
            // the task list can shrink between calls.
            if (taskIndex >= tasks.size()) {
                taskIndex = 0; // Reset the taskIndex if it's out of bounds
            }
            BrareNiaTask task = tasks.get(taskIndex++); // Cycle through tasks
            if (task == null || !task.isValid) {
                continue;
            }
            // Skip the task if it's on cooldown
            if (task.cooldown > 0) {
                task.cooldown--;
                continue;
            }
            // Attempt to run the task
            try {
                float result = runSingleTask(task, player, level);
                if (result > 0) {
                    completed++;
                    activity += result; // Successfully ran task
                } else {
                    // A task that did no work is skipped for a number of calls based on speed.
                    task.cooldown = 1 + getSpeed(); // Base delay on cooldown if no work was done
                }
            } catch (Exception e) {
                // Any exception disables the task until it is made valid again. The chat message
                // and the log line are produced only when a player is present.
                task.isValid = false;
                if (player != null) {
                    String resource = "";
                    if (task.resource.isPresent()) {
                        resource += task.resource + " ";
                    }
                    player.displayClientMessage(
                            Component.literal("Omni Grid terminated task " + task.idx + " : " + resource + task.action + " " + task.direction + " with error " + e.getLocalizedMessage()).withStyle(ChatFormatting.RED), false
                    );
                    LOGGER.info("Omni Grid terminated task " + task.idx + " : " + resource + task.action + " " + task.direction + " with error " + e.getLocalizedMessage());
                }
            }
            if (completed >= successes) {
                break; // Exit the loop if enough tasks have been completed
            }
        }
        // Printer drain is added to stress on every call that reaches this point, whether or not
        // any task did work.
        stress += getOrCreateStorage().consumePrinterDrain();
        if (activity <= 0) {
            stressCooldown--;
        }
    }

    private float runSingleTask(BrareNiaTask task, @Nullable Player player, Level level) {
        // Tasks aimed at a player, or flagged open, never run in block form.
        if ((task.player || task.open) && isBlockForm) {
            return 0;
        }
        float activity = 0;
        // Search radius grows by 2 per range level. For example, range 3 gives 8.
        int range = 2 + (getRange() * 2);
        int amount = getProcessQuantity();
        int processes = getStacks();
        // Only 2 and 3 stacks raise parallelism, to 4 and 16. Every other value, including 0, 1
        // and 4, gives 1. Overclock then doubles the result.
        switch (processes) {
            case 2: processes = 4; break;
            case 3: processes = 16; break;
            default: processes = 1; break;
        }
        if (overclock > 0) {
            processes *= 2;
        }
        var cfg = Platform.getConfig().getBrareNia();
        int compressPerFE = cfg.compressPerFE();
        int searchPerFE   = cfg.searchPerFE();
        int vacuumPerFE   = cfg.vacuumPerFE();

        if (task.player || task.isBlockTarget) {
            if (task.maintain) {
                activity += (float) maintainItems(
                        player,
                        task,
                        (int) Math.pow(4, getStacks())
                );
            } else {
                if (task.player && !task.isBlockTarget) {
                    if (task.push) {
                        activity += (float) transferItemsToPlayer(player, true,task, amount, 1);
                    } else if (task.pull) {
                        activity += (float) transferItemsToPlayer(player, false,task, amount, 1);
                    }
                }
            }
        }

        if (task.push && task.isDirectional) {
            if (placeBlockTask(player, task)) {
                activity += cfg.constructorCoreFECost();
            }
        }
        if (task.isBlockTarget) {
            activity += (float) processPullPush(task, processes);
        }

        if (task.compress) {
            float ops = basicCraftingInStorage(task, amount, level);
            activity += safeActivity(ops, compressPerFE);
        }

        if (task.search) {
            // Search gets one more parallel process than block transfers, and collect gets two
            // more. Collect also uses a fixed amount of 64.
            float moved = transferItemsFromNearbyContainers(level, task, range, amount, processes + 1);
            activity += safeActivity(moved, searchPerFE);
        } else if (task.collect) {
            float collected = collectItemsInArea(level, task, range, 64, processes + 2, player);
            activity += safeActivity(collected, vacuumPerFE);
        }

        return activity;
    }

    public int maintainItems(@Nullable Player player, BrareNiaTask task, int amountLimit) {
        // Cooldown 3 is set on every call, including when the method returns early.
        task.cooldown = 3;
        if (task == null || !task.maintain) {
            return 0;
        }
        int desired = task.maintainAmount;
        // XP tasks always return 0, so they never count as activity and never earn the no-work
        // cooldown from the caller.
        if (player != null && task.isXP) {
            if (utilityTypes.contains(UtilityType.XP_HANLDER)) {
                handlePlayerXP(player, false, task.fluid, desired);
            }
            return 0;
        }
        int current = 0;
        // Linked containers take precedence over the single block target.
        if (task.isBlockTarget) {
            if (task.linkContainer && task.cacheBlockPositions != null && !task.cacheBlockPositions.isEmpty()) {
                return maintainItemsInLinkedContainers(player, task, amountLimit);
            }
            if (task.blockTarget != null) {
                return maintainItemsInBlockTarget(player, task, amountLimit);
            }
            return 0;
        }
        if (player == null) {
            return 0;
        }
        if (task.player && task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
            return maintainItemsInPlayerContainerItem(player, task, amountLimit);
        }
        // A null targeting value defaults to INVENTORY_HOTBAR. That has no case below, so it
        // counts the whole main inventory.
        PlayerTargetting pt = task.playerTargetting != null ? task.playerTargetting : PlayerTargetting.INVENTORY_HOTBAR;
        IItemHandler fullInv = new InvWrapper(player.getInventory());
        IItemHandler scopedHandler;
        // Count matching items only in the targeted part of the player's inventory
        switch (pt) {
            // Player slots 0–8 are the hotbar, 9–35 the main inventory, and 40 the offhand.
            case HOTBAR:
                scopedHandler = new RangedInvHandler(fullInv, 0, 9);
                for (int i = 0; i < 9; i++) current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                break;
            case INVENTORY_NO_HOTBAR:
                scopedHandler = new RangedInvHandler(fullInv, 9, 36);
                for (int i = 9; i < 36; i++) current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                break;
            case OFFHAND:
                scopedHandler = new RangedInvHandler(fullInv, 40, 41);
                current += countMatchingItemsInStack(player.getOffhandItem(), task);
                break;
            case ENDERCHEST:
                scopedHandler = new InvWrapper(player.getEnderChestInventory());
                current += TransferUtils.countMatchingItems(scopedHandler, task);
                break;
            default:
                scopedHandler = fullInv;
                for (ItemStack s : player.getInventory().items) current += countMatchingItemsInStack(s, task);
                break;
        }
        // blockPos is null here, so the movement goes through the scoped handler and not the
        // player-inventory path.
        return applyMaintainMovement(player, task, current, desired, amountLimit, scopedHandler, null);
    }

    public int applyMaintainMovement(Player player, BrareNiaTask task, int current, int desired, int amountLimit,
                                     @Nullable IItemHandler handler, @Nullable BlockPos blockPos) {
        // A positive delta is a shortage, filled from storage. A negative delta is a surplus,
        // returned to storage.
        int delta = desired - current;
        if (delta == 0) return 0;
        // Movement is capped by the limit. For example, desired 64, current 10 and limit 16 moves
        // 16.
        int toMove = Math.min(Math.abs(delta), amountLimit);
        if (toMove <= 0) return 0;
        if (handler != null && blockPos != null) {
            if (delta > 0) return moveFromStorageToHandler(task, handler, toMove);
            return moveFromHandlerToStorage(task, handler, toMove);
        }
        // With a handler, the sign of delta picks the direction.
        if (handler != null) {
            if (delta > 0) return moveFromStorageToHandler(task, handler, toMove);
            return moveFromHandlerToStorage(task, handler, toMove);
        }
        // Without a handler, the full player inventory is used.
        return maintainMovementPlayerInventory(player, task, delta, toMove);
    }

    private int maintainMovementPlayerInventory(Player player, BrareNiaTask task, int delta, int amount) {
        LOGGER.warn("[Maintain-DIAG] InvMaint: delta={} amount={}", delta, amount);
        LOGGER.warn("[Maintain-DIAG] Task key={} any={} invert={}", task.resource, task.any, task.isInverted());
        if (delta > 0) return moveFromStorageToPlayer(player, task, amount);
        return moveFromPlayerToStorage(player, task, amount);
    }
}
