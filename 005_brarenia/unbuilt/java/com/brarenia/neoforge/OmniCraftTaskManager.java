/*
 * Keeps the pending crafting requests for one OmniItemProxxy and advances them each time
 * tickCrafting is called with a level. Each call sorts tasks by the type of the first merged
 * pattern for their resource. Processing tasks are handed to the proxy once each and dropped as
 * soon as one is queued. The rest respect their cooldown, try several crafts in a row and leave
 * the list only on completion. The list is shared with callers through getTasks and is changed in
 * place by the other methods here.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.MergedPattern;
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
    public List<OmniCraftTask> getTasks() { return craftTasks; }
    private final List<OmniCraftTask> craftTasks = new ArrayList<>();

    public OmniCraftTaskManager(OmniItemProxxy proxxy) {
        this.proxxy = proxxy;
    }

    public boolean tickCrafting(Level level, @Nullable Player player) {
        boolean changed = false;

        if (craftTasks.isEmpty()) return false;

        // Partition
        List<OmniCraftTask> smeltQueue = new ArrayList<>();
        List<OmniCraftTask> craftQueue = new ArrayList<>();

        for (OmniCraftTask task : craftTasks) {
            // Resources with no known patterns get an empty list and so land in the craft queue.
            List<MergedPattern> mp = proxxy.patterns.getOrDefault(task.getResource(), List.of());
            if (!mp.isEmpty() && mp.get(0).getType() == PatternType.PROCESSING) {
                smeltQueue.add(task);
            } else {
                craftQueue.add(task);
            }
        }

        //  Process smelts first
        Iterator<OmniCraftTask> smeltIter = smeltQueue.iterator();
        while (smeltIter.hasNext()) {
            OmniCraftTask task = smeltIter.next();
            boolean queued = proxxy.tryCraftSimpleTask(task, level, player);
            if (queued) {
                // Removing from craftTasks here does not disturb the loop, which walks the
                // separate smeltQueue; a processing task leaves once queued, without counting
                // progress.
                craftTasks.remove(task);
                smeltIter.remove();
                changed = true;
            }
        }

        //  Continue with craftables
        Iterator<OmniCraftTask> craftIter = craftQueue.iterator();
        while (craftIter.hasNext()) {
            OmniCraftTask task = craftIter.next();

            // Cooldown, set by pauseTasksFor, holds back only craft-queue tasks; the processing
            // tasks above ignore it.
            if (task.cooldown > 0) {
                task.cooldown--;
                continue;
            }

            // Attempts double per stack step: getStacks of 0 gives one try, 3 gives eight. The
            // loop stops early on the first failed attempt or once the task is complete.
            int tries = (int) Math.pow(2, proxxy.getStacks());
            boolean crafted = false;
            for (int i = 0; i < tries; i++) {
                boolean success = proxxy.tryCraftSimpleTask(task, level, player);
                if (!success) break;
                task.incrementProgress();
                crafted = true;

                if (task.isComplete()) break;
            }

            if (crafted) {
                changed = true;
                if (task.isComplete()) {
                    if (player != null && task.notify) {
                        String name = ((ItemResource)task.getResource()).toItemStack().getHoverName().getString();
                        player.displayClientMessage(
                                Component.literal("BrareNia has finished crafting " + name + " x" + task.amount)
                                        .withStyle(ChatFormatting.GREEN),
                                true
                        );
                    }
                    craftTasks.remove(task);
                    craftIter.remove();
                }
                // Returns after the first task that crafted anything, so at most one craftable
                // task progresses per call; later tasks, including their cooldowns, wait for the
                // next call.
                return changed;
            }
        }

        return changed;
    }

    private void mergeDuplicateTasks() {
        Map<ResourceKey, OmniCraftTask> merged = new HashMap<>();

        for (OmniCraftTask t : craftTasks) {
            // The first task seen for a resource absorbs the amount and craftsNeeded of later
            // ones; their craftsDone is dropped, and the rebuilt list follows HashMap order.
            merged.merge(t.getResource(), t, (a, b) -> {
                a.addAmount(b.amount);
                a.addCraftsNeeded(b.getCraftsNeeded());
                return a;
            });
        }

        craftTasks.clear();
        craftTasks.addAll(merged.values());
    }

    public void addAllTasks(Collection<OmniCraftTask> tasks) {
        if (tasks == null || tasks.isEmpty()) return;
        int before = craftTasks.size();
        for (OmniCraftTask t : tasks) {
            craftTasks.add(t);
        }
        int added = craftTasks.size() - before;

    }

    public boolean isTaskPending(ResourceKey resource) {
        for (OmniCraftTask task : craftTasks) {
            // Unlike hasTask, completed tasks still in the list do not count.
            if (task.resource.equals(resource) && !task.isComplete()) {
                return true;
            }
        }
        return false;
    }

    public void addTask(OmniCraftTask task) {
        craftTasks.add(task);
    }

    public boolean hasTask(ResourceKey resource) {
        return craftTasks.stream().anyMatch(t -> t.resource.equals(resource));
    }

    public void tickTasks() {
        Iterator<OmniCraftTask> it = craftTasks.iterator();

        while (it.hasNext()) {
            OmniCraftTask task = it.next();
            // Counts cooldowns down and drops completed tasks without attempting any crafting.
            if (task.cooldown > 0) {
                task.cooldown--;
            }
            if (task.isComplete()) {
                if (task.notify) {
                    System.out.println("✅ Task complete for " + task.resource);
                }
                it.remove();
            }
        }
    }
    public void pauseTasksFor(ResourceKey resource, int ticks) {
        for (OmniCraftTask task : craftTasks) {
            if (task.resource.equals(resource)) {
                task.pauseForSubtasks(ticks);
            }
        }
    }

    public void clearAll() {
        craftTasks.clear();
    }
}
