/*
 * Lists nineteen utility kinds as plain constants with no fields or methods; ordinals follow
 * declaration order from zero.
 */
package com.brarenia.Utils;

public enum UtilityType {
    COBBLE_GENERATOR,
    WATER_SOURCE,
    CAMP_FIRE,
    MOB_DEPOSIT,
    ORE_DEPOSIT,
    FIRE_EXTINGUISHER,
    SPONGE,
    DURABLE,
    LIMITER,
    LIMITER_INVERTED,

    CONSTRUCTOR,
    CURIOS_1,
    CURIOS_2,
    CURIOS_3,
    CURIOS_4,
    CURIOS_5,
    CREATIVE,
    OVERCLOCKER,
    BLOCK_PICKER

}
