/*
 * Chooses whether a golem chip inserts into its target or extracts from it.
 */
package com.brarenia.StorageProxy;

public enum ChipAIType {
    INSERT,
    EXTRACT
}
