/*
 * Keeps a list of OmniCraftTask and drives them through proxxy.tryCraftSimpleTask each time
 * tickCrafting is called. Tasks whose first pattern in proxxy.patterns is a PROCESSING pattern are
 * attempted every call and dropped after one queued attempt. Other tasks honour their cooldown,
 * gain one progress per success and are removed when complete, with at most one success per call.
 * The list is shared through getTasks, and the add, pause and tick methods all change it in place.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.SimplifiedPattern;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class OmniCraftTaskManager {
    private final OmniItemProxxy proxxy;
/**
 * Returns the backing list itself, so changes made through it change what tickCrafting processes.
 */
public List<OmniCraftTask> getTasks() { return craftTasks; }

    private final List<OmniCraftTask> craftTasks = new ArrayList<>();
    public OmniCraftTaskManager(OmniItemProxxy proxxy) {
        this.proxxy = proxxy;
    }

/**
 * Returns true when any task was queued, advanced or removed; with a null player the completion
 * message is skipped.
 */
public boolean tickCrafting(Level level, @Nullable Player player) {
    boolean changed = false;
    if (craftTasks.isEmpty()) return false;

    // Split tasks
    List<OmniCraftTask> smeltQueue = new ArrayList<>();
    List<OmniCraftTask> craftQueue = new ArrayList<>();

    for (OmniCraftTask task : craftTasks) {
        // A resource with no stored patterns gives an empty list and so lands in the normal craft
        // queue.
        List<SimplifiedPattern> list = proxxy.patterns.getOrDefault(task.getResource(), List.of());
        if (!list.isEmpty() && list.get(0).getType() == PatternType.PROCESSING) {
            smeltQueue.add(task);
        } else {
            craftQueue.add(task);
        }
    }

    // Smelt tasks ignore cooldown
Iterator<OmniCraftTask> smeltIterator = smeltQueue.iterator();
    while (smeltIterator.hasNext()) {
    OmniCraftTask task = smeltIterator.next();
    boolean queued = proxxy.tryCraftSimpleTask(task, level, player);
        if (queued) {
                    craftTasks.remove(task);
            smeltIterator.remove();
            changed = true;
        }
         }

    // Normal crafting with one craft per tick
Iterator<OmniCraftTask> craftIterator = craftQueue.iterator();
while (craftIterator.hasNext()) {
    OmniCraftTask task = craftIterator.next();

    // Skip tasks still cooling down
    if (task.cooldown > 0) { task.cooldown--; continue; }

    boolean success = proxxy.tryCraftSimpleTask(task, level, player);
    // A failed attempt leaves the task as it is and moves on to the next one.
    if (!success) continue;

    task.incrementProgress();
    changed = true;

    if (task.isComplete()) {
        if (player != null && task.notify) {
            String name = ((ItemResource) task.getResource()).toItemStack().getHoverName().getString();
            player.displayClientMessage(
                Component.literal("BrareNia has finished crafting " + name + " x" + task.amount).withStyle(ChatFormatting.GREEN),
                true
            );
        }
        craftTasks.remove(task);
        craftIterator.remove();
        changed = true;
    }

    // With tasks A (cooldown 2), B and C in order, A drops to cooldown 1, B crafts once, and C is
    // not looked at until a later call.
    break; // Only one craft per tick
}

    return changed;
}


    /**
     * Folds tasks with the same resource into the first one seen, which keeps its pattern index
     * and gains the others' amount and craftsNeeded; the rebuilt list follows HashMap order, not
     * the old order.
     */
    private void mergeDuplicateTasks() {
        Map<ResourceKey, OmniCraftTask> merged = new HashMap<>();
        for (OmniCraftTask t : craftTasks) {
            merged.merge(t.getResource(), t, (a, b) -> {
                a.addAmount(b.amount);
                a.addCraftsNeeded(b.getCraftsNeeded());
                return a;
            });
        }
        craftTasks.clear();
        craftTasks.addAll(merged.values());
    }

    /**
     * Drops null entries and any task matching an existing one on both resource and pattern index;
     * tasks added earlier in the same call count, so duplicates inside the input are dropped too.
     */
    public void addAllTasks(Collection<OmniCraftTask> tasks) {
        if (tasks == null || tasks.isEmpty())
            return;

        int before = craftTasks.size();

        // Add only tasks that are not duplicates
        for (OmniCraftTask t : tasks) {
            if (t == null)
                continue;
            // Duplicate = same resource and same patternIndex
            boolean exists = craftTasks.stream()
                    .anyMatch(existing -> existing.getResource().equals(t.getResource()) &&
                            existing.getPatternIndex() == t.getPatternIndex());
            if (!exists) {
                craftTasks.add(t);
            }
        }

        int added = craftTasks.size() - before;
    }

    /**
     * A task that is complete but not yet removed does not count as pending.
     */
    public boolean isTaskPending(ResourceKey resource) {
        for (OmniCraftTask task : craftTasks) {
            if (task.resource.equals(resource) && !task.isComplete()) {
                return true;
            }
        }
        return false;
    }

    /** Add a new task */
    public void addTask(OmniCraftTask task) {
        craftTasks.add(task);
    }

    /** Check if a resource already has a task */
    public boolean hasTask(ResourceKey resource) {
        // Matches on resource alone, whatever the pattern index and whether or not the task is
        // complete.
        return craftTasks.stream().anyMatch(t -> t.resource.equals(resource));
    }

    /** Update task cooldowns and remove completed ones */
    public void tickTasks() {
        Iterator<OmniCraftTask> it = craftTasks.iterator();
        while (it.hasNext()) {
            OmniCraftTask task = it.next();
            if (task.cooldown > 0) {
                task.cooldown--;
            }
            if (task.isComplete()) {
                if (task.notify) {
                    System.out.println("\u2705 Task complete for " + task.resource);
                }
                it.remove();
            }
        }
    }

    /**
     * Pauses every task for the resource, whatever its pattern index.
     */
    public void pauseTasksFor(ResourceKey resource, int ticks) {
        for (OmniCraftTask task : craftTasks) {
            if (task.resource.equals(resource)) {
                task.pauseForSubtasks(ticks);
            }
        }
    }

    /**
     * Clear all stored tasks
     */
    public void clearAll() {
        craftTasks.clear();
    }
}
