/*
 * Gives access to a player through a single getter.
 */
package com.brarenia.RefinedGolem;

import net.minecraft.world.entity.player.Player;

public interface TracksPlayer {

    Player getPlayer();
}
