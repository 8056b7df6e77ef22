// Stand-in for Refined Storage 2's PlayerActor; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage;

import com.refinedmods.refinedstorage.api.storage.Actor;

import net.minecraft.world.entity.player.Player;

/** An actor named after a player (or any name). */
public record PlayerActor(String name) implements Actor {
    public PlayerActor(final Player player) {
        this(player.getGameProfile().getName());
    }

    @Override
    public String getName() {
        return name;
    }
}
