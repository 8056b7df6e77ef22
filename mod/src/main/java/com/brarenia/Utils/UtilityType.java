/*
 * Kinds of utility core. The bundle accepts each kind once and treats CURIOS_1 to CURIOS_5 as one
 * group, so only one of them fits.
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
    BLOCK_PICKER,
    XP_LIQUIFIER,
    NOTIFIER,
    PROXY_ACCESSOR,
    ENERGY_HANDLER,
    ENERGY_BREAKER,
    REMOTE_BOOSTER,
    XP_HANLDER,
    BULK_SMELTING;
}
