package com.brarenia.Utils;

/**
 * Categories a button can belong to; ANY and NONE are visibility extremes rather than real groups.
 */
public enum ButtonCategory {
    ACTION,

    TARGET,

    FILTER,

    FURNACE,

    UTILITY,

    CRAFTING,

    ANY,              // always shown

    NONE              // hide completely
}
