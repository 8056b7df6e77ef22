/*
 * Tracks short-lived client-side transfer effects at block positions in a shared static list.
 * Process ages every effect by one tick and removes those that run out. The rate limiter grants
 * one permit per second, so calls beyond that return without aging anything.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;

public class OmniTransferEffect {

    public static RateLimiter effectLimiter = RateLimiter.create(1);
    public static List<OmniTransferEffect> clientEffects = new ArrayList<OmniTransferEffect>();

    public short color = 0;
    public int lifespan = 2;
    public int time = 20;
    public boolean active;
    public BlockPos blockPos;

    public OmniTransferEffect(BlockPos pos, short color,boolean active){
        this.blockPos = pos;
        this.color = color;
        this.active = active;
        // Overwrites the initial 20 with lifespan, so a new effect survives two permitted Process
        // calls.
        this.time = lifespan;
    }

    /**
     * Restarts the countdown, keeping an existing effect alive instead of adding a duplicate.
     */
    public void reset(){
        time = lifespan;
    }

    public static void Process(){
        if (!effectLimiter.tryAcquire()) {
            return;
        }
        Iterator<OmniTransferEffect> it = clientEffects.iterator();
        while (it.hasNext()) {
            var effect = it.next();
            effect.time--;
            if(effect.time <= 0){
                it.remove();
            }
        }
    }

}
