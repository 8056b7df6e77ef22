/*
 * Gathers a list of storages into one root storage and moves items between it and block item
 * handlers, to keep a target at a set amount. maintainItemsBlockForm counts the matching items in
 * each target. It then calls doItemTransferPasses, which repeats doItemTransferLoop in bounded
 * steps until the surplus or shortfall is moved. Each loop pass serves at most one slot and uses
 * BrareNiaResourceHandler.matchesTask to pick items; in push mode it first refreshes its list of
 * stored items from the root storage.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.TransferUtils;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrareNiaStorage {
    /**
     * All transfers go through this root, and getRootStorage returns it directly.
     */
    public OmniRootStorage rootStorage;
    private static final Logger LOGGER = LoggerFactory.getLogger(BrareNiaStorage.class);

    // Cached resources known to be in the network
    private List<ItemStack> availableItems = new ArrayList<>();
    private List<Fluid> availableFluids = new ArrayList<>();

    /**
     * External storages refresh their view with detectChanges before they are added, and the
     * sources are sorted once after all of them are added.
     */
    public BrareNiaStorage(List<Storage> diskStorage) {
        this.rootStorage = new OmniRootStorage();
        for (Storage s : diskStorage) {
            if (s instanceof ExternalStorage st) {
                st.detectChanges();
            }
            rootStorage.addSource(s);
        }
        rootStorage.sortSources();
    }

    // Helper to extract item from the storage network
    public int extractItem(ItemStack stack, int amount, boolean simulate) {
        Action action = Action.EXECUTE;
        if (simulate) {
            action = Action.SIMULATE;
        }
        // The stack only selects the resource and its own count is ignored in favour of amount;
        // the long result is cast to int, and the actor is a player actor named "None".
        return (int) getRootStorage().extract(ItemResource.ofItemStack(stack), amount, action, new PlayerActor("None"));
    }

    // Helper to insert item into the storage network
    public int insertItem(ItemStack stack, int amount, boolean simulate) {
        Action action = Action.EXECUTE;
        if (simulate) {
            action = Action.SIMULATE;
        }
        // Returns how many items the root accepted; as in extractItem, only the amount argument
        // sets the size.
        return (int) getRootStorage().insert(ItemResource.ofItemStack(stack), amount, action, new PlayerActor("None"));
    }

    private int doItemTransferLoop(IItemHandler cap, boolean pull, BrareNiaTask task, int amountLimit, int process) {
        // A process value below 2 means a single pass; each pass stops at the first slot that
        // moved anything, so passes also bounds how many slots are served.
        int passes = process >= 2 ? process : 1;
        int transferred = 0;
        for (int pass = 0; pass < passes; pass++) {
            boolean movedSomething = false;
            if (pull) {
                for (int slot = 0; slot < cap.getSlots(); slot++) {
                    ItemStack simulated = cap.extractItem(slot, amountLimit, true);
                    if (!simulated.isEmpty() && BrareNiaResourceHandler.matchesTask(simulated, task)) {
                        // The network insert is executed before the slot is touched, and the slot
                        // then gives up the count the network accepted.
                        int inserted = insertItem(simulated, simulated.getCount(), false);
                        if (inserted > 0) {
                            int actual = cap.extractItem(slot, inserted, false).getCount();
                            if (actual > 0) {
                                transferred += actual;
                                // Records on the task the slot that last moved items.
                                task.lastSuccessfulSlot = slot;
                                movedSomething = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                // Pushing uses the first stored item matching the task; if none is stored, nothing
                // is pushed. The cache is filled from the root storage first.
                this.availableItems = getRootStorage().getAll().stream()
                        .filter(ra -> ra.resource() instanceof ItemResource)
                        .map(ra -> ((ItemResource) ra.resource()).toItemStack())
                        .collect(java.util.stream.Collectors.toList());
                ItemStack filterStack = this.availableItems.stream()
                        .filter(s -> BrareNiaResourceHandler.matchesTask(s, task))
                        .findFirst()
                        .orElse(ItemStack.EMPTY);
                // When no stored item matches, the push ends with what earlier passes moved.
                if (filterStack.isEmpty()) return transferred;

                int simulated = extractItem(filterStack, amountLimit, true);
                if (simulated <= 0) {
                    // Drops the item from the cache when the network has none of it to give.
                    this.availableItems.removeIf(items -> ItemStack.isSameItem(items, filterStack));
                    return transferred;
                }

                ItemStack toInsert = filterStack.copy();
                toInsert.setCount(simulated);
                for (int slot = 0; slot < cap.getSlots(); slot++) {
                    // Each slot is offered the full simulated amount for real, and whatever it
                    // takes is then extracted from the network.
                    ItemStack remainder = cap.insertItem(slot, toInsert, false);
                    int actual = simulated - remainder.getCount();
                    if (actual > 0) {
                        int actualExtracted = extractItem(filterStack, actual, false);
                        if (actualExtracted > 0) {
                            transferred += actualExtracted;
                            task.lastSuccessfulSlot = slot;
                            movedSomething = true;
                            break;
                        }
                    }
                }
            }
            // Stops early once a pass moves nothing.
            if (!movedSomething) break;
        }
        return transferred;
    }

    /**
     * diff is the total still to move, and each step runs the loop for one pass with a limit of
     * min(diff - transferred, amountLimit). With diff 100, amountLimit 64 and process 3, the first
     * step moves up to 64 and the second up to 36, and the loop ends once 100 are moved.
     */
    private int doItemTransferPasses(IItemHandler cap, boolean pull, BrareNiaTask task, int diff, int amountLimit, int process) {
        int passes = process >= 2 ? process : 1;
        int transferred = 0;
        for (int pass = 0; pass < passes && transferred < diff; pass++) {
            int moved = doItemTransferLoop(cap, pull, task, Math.min(diff - transferred, amountLimit), 1);
            if (moved <= 0) break;
            transferred += moved;
        }
        return transferred;
    }

    // Maintain specific item amounts in a target block
    public int maintainItemsBlockForm(IItemHandler cap, BrareNiaTask task, int amountLimit, int process, Level level, Player player) {
        // A missing or disabled task moves nothing.
        if (task == null || !task.canDoTask) return 0;
        int maintainAmount = task.maintainAmount;
        int totalTransferred = 0;

        if (task.isBlockTarget) {
            // Targets are resolved once and cached on the task: linked containers are discovered
            // from blockTarget, and otherwise blockTarget alone is used.
            if (task.cacheBlockTargets == null || task.cacheBlockTargets.isEmpty()) {
                if (task.linkContainer) {
                    task.cacheBlockTargets = TransferUtils.discoverLinkedBlockTargets(level, task.blockTarget);
                } else {
                    task.cacheBlockTargets = new ArrayList<>();
                    task.cacheBlockTargets.add(task.blockTarget);
                }
            }
            for (OmniBlockTarget bt : task.cacheBlockTargets) {
                if (bt == null) continue;
                BlockPos pos = bt.getPosition();
                Direction dir = bt.getDirection();

                BlockEntity be = level.getBlockEntity(pos);
                // Range is compared as squared distance: with range 8 the limit is 64, so a target
                // 6 blocks away on two axes (72) is skipped.
                BlockState bs = level.getBlockState(pos);

                // Skip targets out of range or not interactable by the player
                if (be == null || player.blockPosition().distSqr(pos) > task.range * task.range || !InteractionUtils.canInteractWithBlock(player, level, pos, dir))
                    continue;

                // The capability is requested on the target's stored direction, so that side
                // decides which inventory is seen.
                IItemHandler targetCap = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, bs, be, dir);
                if (targetCap == null) continue;
                int transferredBefore = totalTransferred;

                // Counts the matching items across all slots of the target.
                int totalInTarget = 0;
                for (int i = 0; i < targetCap.getSlots(); i++) {
                    ItemStack stack = targetCap.getStackInSlot(i);
                    if (!stack.isEmpty() && BrareNiaResourceHandler.matchesTask(stack, task)) {
                        totalInTarget += stack.getCount();
                    }
                }

                // A target over the set amount has its surplus pulled into the network and one
                // under it has the shortfall pushed: with maintainAmount 32 and 50 in the target,
                // 18 are pulled.
                if (totalInTarget > maintainAmount) {
                    int toPull = Math.min(totalInTarget - maintainAmount, amountLimit);
                    totalTransferred += doItemTransferPasses(targetCap, true, task, totalInTarget - maintainAmount, amountLimit, process);
                } else if (totalInTarget < maintainAmount) {
                    int toPush = Math.min(maintainAmount - totalInTarget, amountLimit);
                    totalTransferred += doItemTransferPasses(targetCap, false, task, maintainAmount - totalInTarget, amountLimit, process);
                }
                // The effect shows success only if this target added to the running total.
                TransferUtils.VisibleEffect(level, pos, totalTransferred > transferredBefore);
            }
            return totalTransferred;
        } else {
            // Without a block target, the passed-in handler is balanced the same way, and its
            // result replaces the total instead of adding to it.
            int totalInBlock = 0;
            for (int i = 0; i < cap.getSlots(); i++) {
                ItemStack stack = cap.getStackInSlot(i);
                if (!stack.isEmpty() && BrareNiaResourceHandler.matchesTask(stack, task)) {
                    totalInBlock += stack.getCount();
                }
            }
            if (totalInBlock > maintainAmount) {
                int diff = totalInBlock - maintainAmount;
                int toPull = Math.min(diff, amountLimit);
                totalTransferred = doItemTransferPasses(cap, true, task, diff, amountLimit, process);
            } else if (totalInBlock < maintainAmount) {
                int diff = maintainAmount - totalInBlock;
                int toPush = Math.min(diff, amountLimit);
                totalTransferred = doItemTransferPasses(cap, false, task, diff, amountLimit, process);
            }
            return totalTransferred;
        }
    }

    public OmniRootStorage getRootStorage() {
        return rootStorage;
    }
}
