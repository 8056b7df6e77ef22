/*
 * Holds the state of one queued crafting request: the resource, the amount asked for, the index of
 * the pattern to use, and a count of crafts done against crafts needed. incrementProgress advances
 * the count and isComplete compares it with craftsNeeded. The public cooldown, waitingForSubtasks,
 * loggedShortage and requested fields are set together by pauseForSubtasks and cleared together by
 * resetState.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public class OmniCraftTask {
    public int cooldown = 0;
    public boolean loggedShortage = false;
    public final ResourceKey resource;
    public long amount;
    private long craftsDone = 0;
    public long craftsNeeded;
    public boolean notify;

    public final int patternIndex;
    /**
     * Nine flags, all false at construction and set back to false by resetState.
     */
    public final boolean[] requested;
    public boolean waitingForSubtasks = false;

    public OmniCraftTask(ResourceKey resource, long amount, int patternIndex, long craftsNeeded,boolean notify) {
        this.resource = resource;
        this.amount = amount;
        this.patternIndex = patternIndex;
        this.craftsNeeded = craftsNeeded;
        this.notify = notify;
        this.requested = new boolean[9];
    }

    public ResourceKey getResource() {
        return resource;
    }

    public void addAmount(long amt) {
        this.amount += amt;
    }

    /**
     * Crafts done before this call count against the new total.
     */
    public void addCraftsNeeded(long extra) {
        this.craftsNeeded += extra;
    }

    public long getAmount() {
        return amount;
    }

    public long getCraftsNeeded() {
        return craftsNeeded;
    }

    public int getPatternIndex() {
        return patternIndex;
    }

    public void incrementProgress() {
        craftsDone++;
    }

    public boolean isComplete() {
        // Uses >=, so a task created with craftsNeeded of zero or less is complete before any
        // craft; with craftsNeeded 3 it completes on the third incrementProgress.
        return craftsDone >= craftsNeeded;
    }

    /**
     * Clears only the waiting state; craftsDone, amount and craftsNeeded are kept, so progress
     * survives a reset.
     */
    public void resetState() {
        cooldown = 0;
        waitingForSubtasks = false;
        loggedShortage = false;
        for (int i = 0; i < requested.length; i++) requested[i] = false;
    }

    public void pauseForSubtasks(int ticks) {
        this.cooldown = ticks;
        this.waitingForSubtasks = true;
    }
}
