/*
 * Declares read-only accessors for tuning values. One getter returns a nested entry. That entry
 * exposes energy capacity and usage figures as longs, integer per-FE rates and costs, double
 * penalty and multiplier factors, and boolean switches for optional features. Callers depend only
 * on these getters, since no setter is declared.
 */
package com.brarenia.neoforge;

public interface Config {
    BrareNiaEntry getBrareNia();

    /**
     * Nested so that every value is reached through the single getBrareNia accessor of the outer
     * type.
     */
    public interface BrareNiaEntry {
        long getEnergyCapacity();
        long getOpenEnergyUsage();
        long omniNetworkChargeRate();

        int itemsPerFE();
        int fluidPerFE();
        int vacuumPerFE();
        int searchPerFE();

        int compressPerFE();

        double speedPenalty();
        double stackPenalty();
        double rangePenalty();
        double energyPenalty();
        boolean cobblePrinterEnabled();
        int cobbleCost();
        boolean waterPrinterEnabled();
        int waterPerFE();
        boolean fireExtEnabled();

        int fireExtFECost();
        int fireExtCostPlayer();
        int fireExtCostLavaSrc();
        int fireExtCostFire();
        int fireExtCostFlowing();
        boolean spongeEnabled();
        int spongeFECost();
        int spongeMaxAbsorb();
        int spongeExtraPerStack();

        boolean curiosEnabled();
        double curiosPowerMultiplier();
        boolean depositEnabled();
        int quarryDepositFE();
        boolean lootEnabled();
        int mobDepositFE();
        int autoCraftFECost();
        int processingFECost();
        int monitorUpdateRate();
        int energyPerTask();
        boolean constructorCoreEnabled();
        int constructorCoreFECost();
        boolean overclockerEnabled();
        double overclockEnergyMultiplier();
        int overclockActivationCost();
        boolean overclockerPlusEnabled();
    }
}
