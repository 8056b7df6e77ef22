package com.brarenia.neoforge;

/**
 * Which part of the player a PLAYER-direction task works on. BrareNiaTask picks it by index from
 * the command's targetConfig, so the order matches the screen's option list: inventory without
 * hotbar, inventory with hotbar, hotbar, offhand, ender chest, item containers.
 */
public enum PlayerTargetting {
    INVENTORY_NO_HOTBAR,
    INVENTORY_HOTBAR,
    HOTBAR,
    OFFHAND,
    ENDERCHEST,
    CONTAINER_ITEMS
}
