/*
 * Enumerates six crafting modes; the inline comments record their ordinals.
 */
package com.brarenia.neoforge;

public enum BasicCrafting {
    COMPRESS_2x2,//0
    COMPRESS_3x3,//1
    DECOMPRESS_1x1,//2
    ROW_3x1,//3
    COLUMN_1x3,//4
    REQUEST; //5

}
