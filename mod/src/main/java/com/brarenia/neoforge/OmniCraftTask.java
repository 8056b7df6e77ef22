/*
 * Mutable progress record for one crafting request, holding the resource, the requested amount and
 * the number of crafts needed. craftsDone is counted up one craft at a time until it reaches
 * craftsNeeded. The fields are public and are adjusted directly by the task manager.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.List;

public class OmniCraftTask {
    public final ResourceKey resource;
    public long amount;
    public long craftsNeeded;
    public long[] delivered;
    public boolean notify;
    public ResourceKey getResource() {
        return resource;
    }

    public void addAmount(long amount) {
        this.amount += amount;
    }
    public void addCraftsNeeded(long craftsNeeded) {
        // Progress is kept. For example, needed 4 and done 3, then add 2, gives needed 6 and
        // done 3.
        this.craftsNeeded += craftsNeeded;
    }

    public long getAmount() {
        return this.amount;
    }


    public long getCraftsNeeded() {
        return this.craftsNeeded;
    }

    /**
     * Ticks to skip before further crafting; set by pauseForSubtasks and counted down by the task
     * manager.
     */
    public int cooldown = 0;

    public long craftsDone = 0;

    // Output amount the last craft inserted; 0 until a craft has run, and such tasks are not reported.
    public int amountPerTask = 0;

    public boolean loggedShortage = false;

    public boolean waitingForSubtasks = false;

    public List<ResourceAmount> processingResources;



    public OmniCraftTask(ResourceKey resource, long amount, long craftsNeeded, boolean notify) {
        this.resource = resource;
        this.amount = amount;
        this.craftsNeeded = craftsNeeded;
        this.notify = notify;
    }

    public void incrementProgress() {
        craftsDone++;
    }

    public boolean isComplete() {
        // A task created with craftsNeeded of 0 or less is complete from the start.
        return craftsDone >= craftsNeeded;
    }

    public void pauseForSubtasks(int ticksToWait) {
        // Replaces any remaining cooldown rather than adding to it.
        this.cooldown = ticksToWait;
        this.waitingForSubtasks = true;

    }
}
