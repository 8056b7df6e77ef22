/*
 * Builds the NeoForge config spec for the mod's options and serves their values through the
 * BrareNiaEntry interface. Instance fields initialize in declaration order before the constructor
 * body runs. So the builder exists first, then the inner entry's constructor defines every option
 * on it, and only then does the outer constructor build the spec. The entry walks the builder
 * through nested sections with push and pop and keeps the returned value handles. Each getter
 * reads the current value from its handle on every call, and options made by the helper methods
 * are bounded below by zero.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.ModUtil;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigImpl implements Config {
    /**
     * Shared by the outer constructor and the inner entry. It must be declared above brareNia,
     * because the entry's constructor uses it while field initializers are still running and would
     * see null if the order were swapped.
     */
    private final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
    private final ModConfigSpec spec;
    private final BrareNiaEntry brareNia = new PortableCraftingGridEntryImpl();

    public ConfigImpl() {
        // Runs only after the brareNia field initializer has already defined every option on the
        // builder, so the spec is built from the complete set.
        this.spec = this.builder.build();
    }

    public ModConfigSpec getSpec() {
        return this.spec;
    }
    
    public BrareNiaEntry getBrareNia() {
        return this.brareNia;
    }

    /**
     * Adds the "option." prefix to the given name under the "text.autoconfig" group. For example,
     * "brareNia.energyCapacity" becomes "option.brareNia.energyCapacity".
     */
    private static String translationKey(String value) {
        return  ModUtil.PCGTranslationKey("text.autoconfig", "option." + value);
    }

    /**
     * Non-static so its constructor and helpers can reach the outer builder. One instance is made,
     * by the brareNia field, and its constructor must finish before the outer constructor builds
     * the spec.
     */
    private class PortableCraftingGridEntryImpl implements BrareNiaEntry {
        /**
         * Handles returned by the builder; each getter calls get() on one of them, so reads give
         * the value currently loaded rather than the default.
         */
        private final ModConfigSpec.LongValue energyCapacity;
        private final ModConfigSpec.LongValue openEnergyUsage;
        private final ModConfigSpec.IntValue omniRechargeNetworkRate;

        private final ModConfigSpec.IntValue itemsPerFE;
        private final ModConfigSpec.IntValue fluidPerFE;
        private final ModConfigSpec.IntValue searchPerFE;
        private final ModConfigSpec.IntValue vacuumPerFE;
        private final ModConfigSpec.IntValue compressPerFE;

        public ModConfigSpec.IntValue blockTargetBaseRange;
        public ModConfigSpec.IntValue blockTargetExtraRangePerUpgrade;

        private final ModConfigSpec.BooleanValue overclockerEnabled;
        private final ModConfigSpec.DoubleValue overclockEnergyMultiplier;
        private final ModConfigSpec.IntValue overclockActivationCost;

        public ModConfigSpec.IntValue autoCraftFECost;
        public ModConfigSpec.IntValue processingFECost;
        public ModConfigSpec.BooleanValue cobblePrinterEnabled;
        public ModConfigSpec.IntValue cobbleCost;
        public ModConfigSpec.BooleanValue overclockerPlusEnabled;
        public ModConfigSpec.DoubleValue overclockerPlusEnergyMultiplier;
        public ModConfigSpec.IntValue overclockerPlusActivationCost;
        public ModConfigSpec.BooleanValue waterPrinterEnabled;
        public ModConfigSpec.IntValue waterPerFE;
        public ModConfigSpec.BooleanValue fireExtEnabled;
        public ModConfigSpec.IntValue fireExtFECost;
        public ModConfigSpec.IntValue fireExtCostPlayer;
        public ModConfigSpec.IntValue fireExtCostLavaSrc;
        public ModConfigSpec.IntValue fireExtCostFire;
        public ModConfigSpec.IntValue fireExtCostFlowing;
        public ModConfigSpec.BooleanValue spongeEnabled;
        public ModConfigSpec.IntValue spongeFECost;
        public ModConfigSpec.IntValue spongeMaxAbsorb;
        public ModConfigSpec.IntValue spongeExtraPerStack;
        public ModConfigSpec.BooleanValue curiosEnabled;
        public ModConfigSpec.DoubleValue curiosPowerMultiplier;
        public ModConfigSpec.BooleanValue depositEnabled;
        public ModConfigSpec.IntValue depositFECost;
        public ModConfigSpec.BooleanValue lootEnabled;
        public ModConfigSpec.IntValue lootFECost;
        public ModConfigSpec.IntValue monitorUpdateRate;
        public ModConfigSpec.DoubleValue monitorPenalty;
        public ModConfigSpec.IntValue monitorEnergyCost;
        public ModConfigSpec.IntValue energyPerTask;
        public ModConfigSpec.BooleanValue constructorCoreEnabled;
        public ModConfigSpec.IntValue constructorCoreFECost;

        // OmniStorageProxy
        public ModConfigSpec.IntValue proxyEnergyUsage;
        public ModConfigSpec.IntValue proxyBaseRange;
        public ModConfigSpec.IntValue proxyExtraRangePerUpgrade;
        public ModConfigSpec.BooleanValue proxyEnergyUpgrade;
        public ModConfigSpec.BooleanValue proxyRangeUpgrade;
        public ModConfigSpec.BooleanValue proxyAccessor;

        public ModConfigSpec.BooleanValue furnaceCost;
        public ModConfigSpec.DoubleValue furnacePenalty;

        PortableCraftingGridEntryImpl() {
            // Opens the top "brareNia" section, which is closed by the last `pop()` in this
            // constructor. Each `push` nests the following defines one level deeper until its
            // matching `pop`. The count of pops must match pushes, or later entries land in the
            // wrong section.
            builder.translation(translationKey("brareNia")).push("brareNia");

            // Unlike the helper-made options, these two use short keys and set a translation key
            // through translationKey. Both are longs limited to 0..Long.MAX_VALUE, with defaults
            // 10,000 and 10.
            this.energyCapacity = builder.translation(translationKey("brareNia.energyCapacity")).defineInRange("energyCapacity", 10_000L, 0, Long.MAX_VALUE);
            this.openEnergyUsage = builder.translation(translationKey("brareNia.openEnergyUsage")).defineInRange("openEnergyUsage", 10L, 0, Long.MAX_VALUE);
            // Defined directly inside "brareNia" before any sub-section is pushed; the helper
            // makes an int, which the long getter widens.
            this.omniRechargeNetworkRate = simpleInteger("The Omni Grid recharges itself off adjacent networks while placed. How much FE per tick should it take from the network?", 1000);
            builder.push("Energy Penalties");
            builder.pop();
            
            // Each push names a section and each pop closes it, so the options in between get a
            // nested path. compressPerFE, for example, ends up at brareNia, then CommandCosts,
            // then the key "Compressions per 1 FE", with default 8.
            builder.push("CommandCosts");
            this.itemsPerFE = simpleInteger("Items moved per 1 FE (Push/Pull)", 8);
            this.fluidPerFE = simpleInteger("mB moved per 1 FE (Push/Pull)", 250);
            this.compressPerFE = simpleInteger("Compressions per 1 FE", 8);
            this.vacuumPerFE = simpleInteger("Items extracted per 1 FE (Collect)", 4);
            this.searchPerFE = simpleInteger("Items picked up per 1 FE (Search)", 4);
            builder.pop();
            builder.push("Remote Block Target");
            this.blockTargetBaseRange = simpleInteger("The maximum range remote block targets work from", 4);
            this.blockTargetExtraRangePerUpgrade = simpleInteger("Extra block target range per range upgrade", 2);
            builder.pop();
            // This "Monitor" section sits directly under "brareNia"; monitorUpdateRate and
            // getMonitorCost read values defined here, with defaults of 60 ticks and 10.
            builder.push("Monitor");
            this.monitorUpdateRate = simpleInteger("Monitor update interval in ticks (20 = 1s)", 60);
            // A double bounded below at 0, so a fractional value such as the default 0.2 is
            // accepted.
            this.monitorPenalty = simpleDouble("Energy consumption increased per monitored resource", 0.2D);
            this.monitorEnergyCost = simpleInteger("Updating a monitors resource drains this much energy", 10);
            
            builder.pop();
            
            builder.push("Crafting");
            // Sections nest: "Autocrafting" and, after its pop, "Processing" both sit inside
            // "Crafting", which the second of the two pops below closes.
            builder.push("Autocrafting");
            this.autoCraftFECost = simpleInteger("FE cost per autocraft operation", 10);
            builder.pop();

            builder.push("Processing");
            this.processingFECost = simpleInteger("FE cost per processing operation", 2);
            builder.pop();
            builder.pop();

            // The furnace options are placed under brareNia, then "Energy Penalties".
            builder.push("Energy Penalties");
            this.furnaceCost = simpleBoolean("Drain FE when running the furnace ontop of fuel cost?", true);
            this.furnacePenalty = simpleDouble("Increase energy consumption while furnace is active by", 0.2D);
            builder.pop();

            // Every section up to the pop after energyPerTask is nested inside "Utility Cores",
            // one level deeper than the sections above.
            builder.push("Utility Cores");
            builder.push("CobblePrinter");
            // Each utility section starts with its enable toggle followed by its costs;
            // cobblePrinterEnabled, for example, lives at brareNia, Utility Cores, CobblePrinter.
            this.cobblePrinterEnabled = simpleBoolean("Enable Cobble Printer utility item?", true);
            this.cobbleCost = simpleInteger("FE cost to print 1 cobblestone", 5);
            builder.pop();

            builder.push("WaterPrinter");
            this.waterPrinterEnabled = simpleBoolean("Enable Water Source utility item?", true);
            this.waterPerFE = simpleInteger("How many mB of water are produced per 1 FE?", 100);
            builder.pop();

            // Four water costs cover the cases their keys name (burning player, lava source, fire,
            // flowing lava), with defaults from 50 to 500. They sit next to the FE cost per
            // action, default 25.
            builder.push("FireExtinguisher");
            this.fireExtEnabled = simpleBoolean("Enable Fire Extinguisher utility item?", true);
            this.fireExtFECost = simpleInteger("FE cost per extinguish action", 25);
            this.fireExtCostPlayer = simpleInteger("Water cost to extinguish burning player", 100);
            this.fireExtCostLavaSrc = simpleInteger("Water cost to extinguish a lava source block", 500);
            this.fireExtCostFire = simpleInteger("Water cost to extinguish regular fire", 50);
            this.fireExtCostFlowing = simpleInteger("Water cost to extinguish flowing lava", 250);
            builder.pop();

            builder.push("Sponge");
            this.spongeEnabled = simpleBoolean("Enable Sponge utility item?", true);
            this.spongeFECost = simpleInteger("FE cost per block absorbed", 100);
            // Default 16; spongeExtraPerStack below is kept as a separate option with default 8
            // and read through its own getter.
            this.spongeMaxAbsorb = simpleInteger("Maximum blocks absorbed per activation", 16);
            this.spongeExtraPerStack = simpleInteger("Extra absorbable blocks per stack upgrade", 8);
            builder.pop();

            builder.push("Curios");
            this.curiosEnabled = simpleBoolean("Enable Curios utility item?", true);
            this.curiosPowerMultiplier = simpleDouble("Multiplier applied to curios effects (decimal)", 1.0D);
            builder.pop();

            builder.push("DepositUtility");
            this.depositEnabled = simpleBoolean("Enable Deposit utility?", true);
            this.depositFECost = simpleInteger("FE cost per deposit action", 10);
            builder.pop();

            builder.push("LootUtility");
            this.lootEnabled = simpleBoolean("Enable Loot utility?", true);
            this.lootFECost = simpleInteger("FE cost per loot pickup", 10);
            builder.pop();

            builder.push("ConstructorCore");
            this.constructorCoreEnabled = simpleBoolean("Enable Constructor Core utility item?", true);
            this.constructorCoreFECost = simpleInteger("FE cost per block placement by Constructor Core", 40);
            builder.pop();

            builder.push("Monitor");
            simpleInteger("Monitor update rate in ticks (20 = 1 second)", 100);
            builder.pop();

            // Holds both overclocker toggles, plus one multiplier (default 4.0) and one activation
            // cost (default 500).
            builder.push("Overclocker");
            this.overclockerEnabled = simpleBoolean("Enable the Omni Overclocker item?", true);
            this.overclockerPlusEnabled = simpleBoolean("Enable the Omni-Potent Overclocker? (Permanent version)", true);
            this.overclockEnergyMultiplier = simpleDouble("While overclocked, multiply all FE consumption by this value", 4.0D);
            this.overclockActivationCost = simpleInteger("Initial FE cost when activating the overclocker", 500);
            builder.pop();
            // Defined after "Overclocker" is closed but before "Utility Cores" is, so this option
            // sits directly in "Utility Cores".
            this.energyPerTask = simpleInteger("When transferring energy to and from the Omni Grid via Refined Types Energy disks, max energy transfer per task cycle before stack/energy upgrades.", 1000);
            
            builder.pop();

            // Opened after "Utility Cores" is closed, so this section sits directly under
            // "brareNia".
            builder.push("OmniStorageProxy");
            // Options here sit at brareNia, then OmniStorageProxy; range defaults are 16 blocks
            // base and 16 more per upgrade.
            this.proxyEnergyUsage = simpleInteger("FE used per tick while connected to a network", 10);
            this.proxyBaseRange = simpleInteger("Omni Grid can provide storage within this many blocks", 16);
            this.proxyExtraRangePerUpgrade = simpleInteger("Extra range in blocks per range upgrade in the Omni Grid", 16);
            this.proxyEnergyUpgrade = simpleBoolean("Energy consumption affected by linked Omni Grid's energy upgrades?", true);
            this.proxyRangeUpgrade = simpleBoolean("Energy consumption affected by linked Omni Grid's range upgrades?", true);
            builder.pop();

            // A separate sibling section under "brareNia", holding only the accessor's enable
            // toggle, which getProxyAccessor reads.
            builder.push("OmniProxyAccessor");
            this.proxyAccessor = simpleBoolean("Enable the Universal Proxy Accessor Core?", true);
            builder.pop();

            // Closes "brareNia", bringing the builder back to the root level.
            builder.pop();

        }

        /**
         * Uses the descriptive sentence itself as the option's key and sets no translation key,
         * unlike the two energy options; values must lie in 0..Integer.MAX_VALUE. The option lands
         * in whatever section the builder is currently inside, so the call order relative to push
         * and pop decides its path.
         */
        public ModConfigSpec.IntValue simpleInteger(String name, int def) {
            return builder.defineInRange(name, def, 0, Integer.MAX_VALUE);
        }

        /**
         * Same as simpleInteger but for doubles, bounded to 0..Double.MAX_VALUE, so multipliers
         * such as 4.0 and fractions such as 0.2 are both in range.
         */
        public ModConfigSpec.DoubleValue simpleDouble(String name, double def) {
            return builder.defineInRange(name, def, 0D, Double.MAX_VALUE);
        }

        /**
         * Booleans need no range; the name again becomes the key.
         */
        public ModConfigSpec.BooleanValue simpleBoolean(String name, boolean def) {
            return builder.define(name, def);
        }

        @Override
        public long getEnergyCapacity() {
            // Unboxes the Long held by the handle; getEnergyCapacity and getOpenEnergyUsage are
            // the only getters backed by long options.
            return this.energyCapacity.get();
        }

        @Override
        public long getOpenEnergyUsage() {
            return this.openEnergyUsage.get();
        }

        @Override
        public long omniNetworkChargeRate() {
            // The option is an int, so the value is widened to long; the default 1000 returns as
            // 1000L.
            return this.omniRechargeNetworkRate.get();
        }

        @Override
        public int itemsPerFE() {
            return this.itemsPerFE.get();
        }

        @Override
        public int fluidPerFE() {
            return this.fluidPerFE.get();
        }

        @Override
        public int vacuumPerFE() {
            return this.vacuumPerFE.get();
        }

        @Override
        public int searchPerFE() {
            return this.searchPerFE.get();
        }

        @Override
        public int compressPerFE() {
            return this.compressPerFE.get();
        }

        @Override
        public boolean cobblePrinterEnabled() {
            return this.cobblePrinterEnabled.get();
        }

        @Override
        public int cobbleCost() {
            return this.cobbleCost.get();
        }

        @Override
        public boolean waterPrinterEnabled() {
            return this.waterPrinterEnabled.get();
        }

        @Override
        public int waterPerFE() {
            return this.waterPerFE.get();
        }

        @Override
        public boolean fireExtEnabled() {
            return this.fireExtEnabled.get();
        }

        @Override
        public int fireExtFECost() {
            return this.fireExtFECost.get();
        }

        @Override
        public int fireExtCostPlayer() {
            return this.fireExtCostPlayer.get();
        }

        @Override
        public int fireExtCostLavaSrc() {
            return this.fireExtCostLavaSrc.get();
        }

        @Override
        public int fireExtCostFire() {
            return this.fireExtCostFire.get();
        }

        @Override
        public int fireExtCostFlowing() {
            return this.fireExtCostFlowing.get();
        }

        @Override
        public boolean spongeEnabled() {
            return this.spongeEnabled.get();
        }

        @Override
        public int spongeFECost() {
            return this.spongeFECost.get();
        }

        @Override
        public int spongeMaxAbsorb() {
            return this.spongeMaxAbsorb.get();
        }

        @Override
        public int spongeExtraPerStack() {
            return this.spongeExtraPerStack.get();
        }

        @Override
        public boolean curiosEnabled() {
            return this.curiosEnabled.get();
        }

        @Override
        public double curiosPowerMultiplier() {
            return this.curiosPowerMultiplier.get();
        }

        @Override
        public boolean depositEnabled() {
            return this.depositEnabled.get();
        }

        /**
         * Returns the option defined under "DepositUtility" as the FE cost per deposit action,
         * default 10.
         */
        @Override
        public int quarryDepositFE() {
            return this.depositFECost.get();
        }

        @Override
        public boolean lootEnabled() {
            return this.lootEnabled.get();
        }

        @Override
        public int mobDepositFE() {
            // Returns the option from the "LootUtility" section, the FE cost per loot pickup,
            // default 10.
            return this.lootFECost.get();
        }

        @Override
        public int autoCraftFECost() {
            return this.autoCraftFECost.get();
        }

        @Override
        public int processingFECost() {
            return this.processingFECost.get();
        }

        @Override
        public int monitorUpdateRate() {
            // Reads the value from the "Monitor" section directly under "brareNia" (default 60),
            // not the update-rate option defined inside "Utility Cores".
            return this.monitorUpdateRate.get();
        }

        @Override
        public boolean constructorCoreEnabled() {
            return this.constructorCoreEnabled.get();
        }

        @Override
        public int constructorCoreFECost() {
            return this.constructorCoreFECost.get();
        }

        @Override
        public boolean overclockerEnabled() {
            return this.overclockerEnabled.get();
        }

        @Override
        public double overclockEnergyMultiplier() {
            return this.overclockEnergyMultiplier.get();
        }

        @Override
        public int overclockActivationCost() {
            return this.overclockActivationCost.get();
        }

        @Override
        public boolean overclockerPlusEnabled() {
            return this.overclockerPlusEnabled.get();
        }

        @Override
        public int getProxyEnergyUsage() {
            return this.proxyEnergyUsage.get();
        }

        @Override
        public int getProxyBaseRange() {
            return this.proxyBaseRange.get();
        }

        @Override
        public int getProxyExtraRangePerUpgrade() {
            return this.proxyExtraRangePerUpgrade.get();
        }

        @Override
        public boolean getProxyAccessor() {
            // Reads the enable toggle from the "OmniProxyAccessor" section, default true.
            return this.proxyAccessor.get();
        }

        @Override
        public int getMonitorCost() {
            // Backed by monitorEnergyCost, the energy drained per monitor update, default 10.
            return this.monitorEnergyCost.get();
        }
        
        @Override
        public int getBlockTargetBaseRange() {
            // Reads from the "Remote Block Target" section; the base default is 4, and the
            // per-upgrade value read below defaults to 2.
            return this.blockTargetBaseRange.get();
        }

        @Override
        public int getBlockTargetExtraRangePerUpgrade() {
            return this.blockTargetExtraRangePerUpgrade.get();
        }
    }
}
