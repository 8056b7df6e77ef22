/*
 * Task actions; the task constructor clamps a code and maps each action to a flag.
 */
package com.brarenia.neoforge;

public enum OmniResourceAction {
    NONE,
    PROVIDE,
    PULL,
    COLLECT,
    PUSH,
    BLACKLIST,
    SEARCH,
    EXTERNAL_STORAGE,
    BASIC_CRAFTING,
    REGULATE,
    LOOTING
}
