package com.brarenia.neoforge;

/**
 * Read-only view of the settings. Only the omni grid section exists.
 */
public interface Config {

    BrareNiaEntry getBrareNia();

    /**
     * Members have no defaults, so every config implementation must supply each one. Adding a
     * member here forces each implementation to add it.
     */
    interface BrareNiaEntry {
        long getEnergyCapacity();              // Omni block internal FE capacity
        long getOpenEnergyUsage();             // FE per tick to open the menu

        // ── Core extraction rates (FE per unit transferred) ──────────────────────
        long omniNetworkChargeRate();          // FE deducted per item/tick Omni→RS network
        /**
         * The *PerFE values count work per unit of energy, so a higher value is cheaper. For
         * example, itemsPerFE 4 means depositing 64 items costs 16 FE.
         */
        int  itemsPerFE();                     // items deposited per 1 FE (higher = more efficient)
        int  fluidPerFE();                     // mB fluid per 1 FE
        int  vacuumPerFE();                    // items vacuumed per 1 FE
        int  searchPerFE();                    // search passes per 1 FE
        int  compressPerFE();                  // compression operations per 1 FE

        // ── Printers ─────────────────────────────────────────────────────────────
        boolean cobblePrinterEnabled();
        /**
         * This value is a cost per item, unlike the *PerFE values, so a higher value here costs
         * more.
         */
        int     cobbleCost();                  // FE per cobblestone printed

        boolean waterPrinterEnabled();
        int     waterPerFE();                  // mB water per 1 FE

        // ── Fire Extinguisher ────────────────────────────────────────────────────
        boolean fireExtEnabled();

        int fireExtFECost();                   // Base FE cost (absolute cap per extinguish)
        int fireExtCostPlayer();               // FE for player flame directly on a Fire block
        int fireExtCostLavaSrc();              // FE for breaking a lava source block (bucket it)
        int fireExtCostFire();                 // FE for removing an ordinary Fire block
        int fireExtCostFlowing();              // FE for displacing a flowing lava block

        // ── Sponge ────────────────────────────────────────────────────────────────
        boolean spongeEnabled();

        /**
         * These are costs, where higher means more FE. For example, absorbing two full stacks adds
         * 2 × spongeExtraPerStack to the base cost.
         */
        int spongeFECost();                    // Base FE cost per pickup action
        int spongeMaxAbsorb();                 // Max fluid blocks scanned per sweep
        int spongeExtraPerStack();             // Extra FE per stack of 64 absorbed

        // ── Curios ────────────────────────────────────────────────────────────────
        boolean curiosEnabled();               // master switch — false disables ALL omni curios
        /**
         * Example: a multiplier of 1.5 turns an effect strength of 10 into 15. When curiosEnabled
         * is false, every curio is off regardless of this value.
         */
        double curiosPowerMultiplier();        // global scalar on every configurable effect

        // ── Omni Quarry ───────────────────────────────────────────────────────────
        boolean depositEnabled();              // master switch — false disables all deposit features
        int     quarryDepositFE();             // Flat FE per block while the quarry digs
        boolean lootEnabled();                 // master switch — false disables auto-loot on kill
        int     mobDepositFE();                // FE extracted per mob kill

        // ── Processing Owl ────────────────────────────────────────────────────────
        int     autoCraftFECost();             // FE per UI-requested auto-craft action
        int     processingFECost();            // FE per processing cycle (smelt, brew, etc.)

        // ── Monitor Block ────────────────────────────────────────────────────────
        int     monitorUpdateRate();            // ticks between periodic full resends to all viewers

        // ── Upgrade Builds ────────────────────────────────────────────────────────
        // Constructor Core
        boolean constructorCoreEnabled();       // master switch — false disables all constructor jobs
        int     constructorCoreFECost();        // FE per block placed (fallback when NodeEnergy absent)

        // Overclocker / Overclocker+
        boolean overclockerEnabled();           // master switch — false disables overclocker mode
        /**
         * Example: a base cost of 100 with multiplier 1.5 and 3 cores gives 100 × 1.5² = 225 FE.
         * With one core the cost is unchanged.
         */
        double  overclockEnergyMultiplier();    // Each additional Overclocker core multiplies FE cost by this factor
                                                // Formula: cost × (overclockEnergyMultiplier ^ max(0, cores-1))
        int     overclockActivationCost();      // Flat FE penalty every time an auto-task fires
        boolean overclockerPlusEnabled();       // master switch — false disables OC+ phantom items

        int getProxyEnergyUsage();
        int getProxyBaseRange();
        int getProxyExtraRangePerUpgrade();
        boolean getProxyAccessor();             // master switch — false removes the Proxy Accessor Core recipe
        int     getMonitorCost();               // stress added per monitored resource update
        int     getBlockTargetBaseRange();      // base range of remote block targets
        int     getBlockTargetExtraRangePerUpgrade(); // extra block target range per range upgrade
    }
}
