/*
 * Keeps a shared list of short-lived markers at block positions and ages them out. Process is
 * rate-limited to one permit per second, and each successful call lowers every effect's time by
 * one and removes any effect that reaches zero. With lifespan 2 an effect lasts two successful
 * calls, unless reset restarts its count.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;

public class OmniTransferEffect {

    public static RateLimiter effectLimiter = RateLimiter.create(1.0);

    public static List<OmniTransferEffect> clientEffects = new ArrayList<>();

    public BlockPos blockPos;
    public boolean active = false;

    public int lifespan = 2;
    public int time = 20;
    public OmniTransferEffect(BlockPos pos, boolean active){
        this.blockPos = pos;
        this.active = active;
        // This overrides the field initializer of 20, so a new effect always starts at lifespan.
        time = lifespan;
    }

    public void reset(){
        time = lifespan;
    }

    public static void Process(){
        if (!effectLimiter.tryAcquire()) return;

        Iterator<OmniTransferEffect> it = clientEffects.iterator();
        while (it.hasNext()){

            OmniTransferEffect effect = it.next();
            effect.time--;

            if (effect.time <= 0) it.remove();
        }
    }
}
