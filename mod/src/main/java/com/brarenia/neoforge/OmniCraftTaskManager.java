/*
 * Keeps the list of craft tasks for one storage proxy and advances them on each tickCrafting call.
 * Tasks are split by the type of the first pattern registered for their resource. Each processing
 * task gets one attempt per call and is removed on success. Other tasks may craft several times,
 * but only the first one that makes progress is advanced per call. Progress is pushed to every
 * player who has a menu open on this storage, as an AutocraftingInfoPacket holding the remaining
 * amount.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class OmniCraftTaskManager {
    /**
     * Returns the live list, so callers that change it change this manager's state.
     */
    public List<OmniCraftTask> getTasks() {
        return craftTasks;
    }

    private final List<OmniCraftTask> craftTasks = new ArrayList<>();
    /**
     * While set, every tickCrafting call with pending tasks first resends progress for all tasks.
     */
    public boolean dirty = false;
    private final OmniStorageProxy proxxy;
    public OmniCraftTaskManager(OmniStorageProxy proxxy) {
        this.proxxy = proxxy;
    }

    /**
     * Returns true if any task crafted or finished during this call. A null player only suppresses
     * the completion message.
     */
    public boolean tickCrafting(Level level, @Nullable Player player){
        boolean changed = false;
        if (craftTasks.isEmpty()) return false;
        if(dirty)
            updateMenus(level);

        List<OmniCraftTask> smeltQueue = new ArrayList<>(); //firstly ensure that all processing jobs are completed
        List<OmniCraftTask> craftQueue = new ArrayList<>(); //and then the crafting jobs
        for (OmniCraftTask task : craftTasks) {
            // Tasks whose resource has no patterns go to the crafting queue. Only the first
            // pattern decides which queue a task joins.
            var list = proxxy.patterns.getOrDefault(task.getResource(), List.of());
            if (!list.isEmpty() && list.get(0).getType() == PatternType.PROCESSING) {
                smeltQueue.add(task);
            }else{
                craftQueue.add(task);
            }
        }

        Iterator<OmniCraftTask> smeltIterator = smeltQueue.iterator();
        while (smeltIterator.hasNext()) {
            OmniCraftTask task = smeltIterator.next();
            var success = proxxy. tryCraftSimpleTask(task, level, player);
            if (success) {
                // Removing from craftTasks is allowed here because the loop iterates the separate
                // smeltQueue copy. A processing task is removed after one success, without any
                // progress count.
                craftTasks.remove(task);
                smeltIterator.remove();
                changed = true;
            }
        }

        Iterator<OmniCraftTask> craftIterator = craftQueue.iterator();
        while (craftIterator.hasNext()) {
            OmniCraftTask task = craftIterator.next();
            // Cooldown only ticks down for tasks the loop reaches. Tasks after the first one that
            // crafts are not reached, so their cooldowns pause.
            if (task.cooldown > 0) {task.cooldown--; continue;}

            // Up to 4^stacks crafts per tick
            int tries = (int) Math.pow(4, proxxy.getStacks());
            boolean crafted = false;
            for (int i = 0; i < tries; i++) {
                // Stops at the first failure. Each success sends one progress packet per watching
                // player.
                boolean success = proxxy. tryCraftSimpleTask(task, level, player);
                if (!success) break;
                task.incrementProgress();
                crafted = true;
                updateMenu(level, task);
                if (task.isComplete()) break;
            }

            if (crafted) {
                changed = true;
                if (task.isComplete()) {
                    // The name lookup casts the resource to ItemResource, so it needs the task to
                    // be an item task.
                    if (player != null && task.notify) {
                        String name = ((ItemResource) task.getResource()).toItemStack().getHoverName().getString();
                        player.displayClientMessage(Component.literal("BrareNia has finished crafting " + name + " x" + task.amount).withStyle(ChatFormatting.GREEN), true);
                    }
                    craftTasks.remove(task);
                    craftIterator.remove();
                }
                // Ends the loop after the first task that crafted anything, whether or not it
                // finished.
                break; // One job per tick
            }
        }
        return changed;
    }

    /**
     * Only works on a ServerLevel; on other levels nothing is sent. For each matching player,
     * sends one packet per task with a nonzero amountPerTask. The remaining amount is
     * (craftsNeeded - craftsDone) * amountPerTask, so with 5 needed, 2 done and 4 per craft, the
     * packet carries 12.
     */
    public void updateMenus(Level level) {
        if (level instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    if(menu.storageReference == proxxy.id) {
                        for (OmniCraftTask craftTask : getTasks()) {
                            if(craftTask.amountPerTask == 0) continue;
                            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(
                                    sp,
                                    new AutocraftingInfoPacket(
                                        (PlatformResourceKey) craftTask.resource,
                                        (int) (craftTask.craftsNeeded - craftTask.craftsDone) * craftTask.amountPerTask
                                    )
                            );
                        }
                    }
                }
            }
        }
    }
    /**
     * Same amount and player filter as updateMenus, but for one task. A zero amountPerTask sends
     * nothing.
     */
    public void updateMenu(Level level, OmniCraftTask craftTask) {
        if(craftTask.amountPerTask == 0) return;
        if (level instanceof ServerLevel sl) {
            for (ServerPlayer sp : sl.players()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    if(menu.storageReference == proxxy.id) {
                        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(
                                sp,
                                new AutocraftingInfoPacket(
                                        (PlatformResourceKey) craftTask.resource,
                                    (int) (craftTask.craftsNeeded - craftTask.craftsDone) * craftTask.amountPerTask
                                )
                        );
                    }
                }
            }
        }
    }

    /**
     * Folds tasks with the same resource into the first one seen, summing amount and craftsNeeded.
     * For example, amounts 3 and 5 become one task of 8. Rebuilding from HashMap values does not
     * keep the original list order.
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
     * Appends without merging, so tasks for the same resource can be duplicated. A null or empty
     * collection does nothing.
     */
    public void addAllTasks(Collection<OmniCraftTask> tasks) {
        if (tasks == null || tasks.isEmpty()) return;
        int before = craftTasks.size();

        for (OmniCraftTask t : tasks) {
            craftTasks.add(t);
        }

        int added = craftTasks.size() - before;
    }
    /**
     * Unlike hasTask, ignores tasks that are already complete.
     */
    public boolean isTaskPending(ResourceKey resource) {
        for (OmniCraftTask task : craftTasks) {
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

    /**
     * Lowers every task's cooldown by one and drops completed tasks. A notifying task's completion
     * is only printed to standard output.
     */
    public void tickTasks() {
        Iterator<OmniCraftTask> it = craftTasks.iterator();
        while (it.hasNext()) {
            OmniCraftTask task = it.next();
            if (task.cooldown > 0) task.cooldown--;

            if (task.isComplete()) {
                if (task.notify) System.out.println("✅ Task complete for " + task.resource);

                it.remove();
            }
        }
    }

    /**
     * Pauses every task for this resource, not just the first.
     */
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
