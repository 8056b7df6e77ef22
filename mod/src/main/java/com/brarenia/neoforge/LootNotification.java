package com.brarenia.neoforge;

/**
 * What a LOOTING task tells the player after auto-looting: nothing, newly seen items, the
 * deposited quantity, or both. BrareNiaTask picks it by index from the command's targetConfig.
 * The original index order cannot be recovered from the code (no option list for it survives);
 * this order (none, new loot, quantity, both) is an assumption, not recovered data.
 */
public enum LootNotification {
    NONE,
    NEW_LOOT,
    QUANTITY,
    BOTH
}
