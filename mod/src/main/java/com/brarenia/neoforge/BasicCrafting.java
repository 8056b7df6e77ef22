/*
 * Eight constants naming basic crafting patterns and operations, with no fields or behavior.
 */
package com.brarenia.neoforge;

public enum BasicCrafting {
    COMPRESS_2x2,
    COMPRESS_3x3,
    DECOMPRESS_1x1,
    ROW_3x1,
    COLUMN_1x3,
    REQUEST, BLOCK_FORCED, SMELT;
}
