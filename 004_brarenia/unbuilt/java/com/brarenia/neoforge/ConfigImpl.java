/*
 * Creates a NeoForge config builder and lets the inner entry's constructor define every value on
 * it in nested push/pop sections, then builds the spec once that constructor returns. The builder,
 * spec and entry are each set once in the outer constructor and shared with the inner class
 * through ConfigImpl.this. Callers take the spec from getSpec to register it and reach the values
 * through getBrareNia. Each getter on the entry reads one value handle when it is called, so the
 * order that matters is build, then load, then read.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.ModUtil;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Builds one NeoForge config spec holding every Omni Grid setting. The entry object keeps the
 * value handles, and the spec is what gets registered.
 */
public class ConfigImpl implements Config {
    /**
     * Used only while the entry defines its values. No shown code defines anything on it after
     * build().
     */
    private final ModConfigSpec.Builder builder;
    /**
     * Built once in the constructor. getSpec hands out this same instance on every call.
     */
    private final ModConfigSpec spec;
    /**
     * Typed as the interface, so callers reach only the getters. The public handle fields of the
     * implementation are not visible through this field's type.
     */
    private final BrareNiaEntry brareNia;

    /**
     * Each ConfigImpl makes its own builder, so two instances produce two independent specs with
     * separate value handles.
     */
    public ConfigImpl() {
        this.builder = new ModConfigSpec.Builder();
        // The entry's constructor defines every value through this builder. So it must run after
        // the builder is assigned and before build(); building first would give a spec without
        // these values.
        this.brareNia = new PortableCraftingGridEntryImpl();
        // Every value handle created by the entry belongs to this spec and is read through it once
        // the config is loaded.
        this.spec = this.builder.build();
    }

    public ModConfigSpec getSpec() {
        return this.spec;
    }

    @Override
    public BrareNiaEntry getBrareNia() {
        return this.brareNia;
    }

    /**
     * Only the outer section and the first two values get translation keys. Values defined through
     * the simple helpers have none.
     */
    private static String translationKey(final String value) {
        // Adds the "option." prefix before passing to ModUtil, so "brareNia.energyCapacity" goes
        // in as "option.brareNia.energyCapacity" under the "text.autoconfig" group.
        return ModUtil.PCGTranslationKey("text.autoconfig", "option." + value);
    }

    /**
     * This is an inner class rather than a static one so it can reach the enclosing builder.
     * ModConfigSpec values can't be read before their config is loaded, so call the getters only
     * after that.
     */
    private class PortableCraftingGridEntryImpl implements BrareNiaEntry {
        /**
         * Set to the default 10000, with a long range. getEnergyCapacity reads it.
         */
        private final ModConfigSpec.LongValue energyCapacity;
        private final ModConfigSpec.LongValue openEnergyUsage;
        /**
         * Defined as an int, but omniNetworkChargeRate returns it widened to long.
         */
        private final ModConfigSpec.IntValue omniRechargeNetworkRate;
        private final ModConfigSpec.IntValue itemsPerFE;
        private final ModConfigSpec.IntValue fluidPerFE;
        /**
         * The defining calls in the constructor, not this field order, decide which section each
         * value lands in.
         */
        private final ModConfigSpec.IntValue searchPerFE;

        private final ModConfigSpec.IntValue vacuumPerFE;

        private final ModConfigSpec.IntValue compressPerFE;
        private final ModConfigSpec.DoubleValue speedPenalty;
        private final ModConfigSpec.DoubleValue stackPenalty;
        private final ModConfigSpec.DoubleValue rangePenalty;
        private final ModConfigSpec.DoubleValue energyPenalty;

        /**
         * These three are private and final. The fields from autoCraftFECost on are public and
         * non-final, yet each one is still assigned in the constructor.
         */
        private final ModConfigSpec.BooleanValue overclockerEnabled;
        private final ModConfigSpec.DoubleValue overclockEnergyMultiplier;
        private final ModConfigSpec.IntValue overclockActivationCost;

        /**
         * The enclosing class is private, so these public handles can only be reached from inside
         * ConfigImpl.
         */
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
        /**
         * The four water costs per target kind are kept apart from the per-action FE cost above.
         * Their defaults run from 50 for fire up to 500 for a lava source.
         */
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

        /**
         * Holds the value from the brareNia-level Monitor section. The Monitor section inside
         * Utility Cores defines a separate entry, and its handle is not kept.
         */
        public ModConfigSpec.IntValue monitorUpdateRate;

        public ModConfigSpec.IntValue energyPerTask;

        public ModConfigSpec.BooleanValue constructorCoreEnabled;
        public ModConfigSpec.IntValue constructorCoreFECost;

        /**
         * Nesting goes brareNia, then CommandCosts, Monitor, Upgrades, Crafting with Autocrafting
         * and Processing, then Utility Cores. Utility Cores holds CobblePrinter, WaterPrinter,
         * FireExtinguisher, Sponge, Curios, DepositUtility, LootUtility, ConstructorCore, a second
         * Monitor and Overclocker.
         */
        PortableCraftingGridEntryImpl()  {
            // Opens the outer section, which is closed by the last pop in this constructor. Every
            // push below needs a matching pop, or later values end up in the wrong section.
            ConfigImpl.this.builder.translation(translationKey("brareNia"))
                    .push("brareNia");

            // A 0 minimum with an unbounded top, so only negative capacities are rejected.
            this.energyCapacity = ConfigImpl.this.builder.translation(translationKey("brareNia.energyCapacity"))
                    .defineInRange("energyCapacity", 10000L, 0L, Long.MAX_VALUE);

            // Uses the same non-negative long range as energyCapacity and defaults to 10.
            this.openEnergyUsage = ConfigImpl.this.builder.translation(translationKey("brareNia.openEnergyUsage"))
                    .defineInRange("openEnergyUsage", 10L, 0L, Long.MAX_VALUE);

            // The description text doubles as the config key. Rewording it renames the entry, and
            // existing files fall back to the default.
            this.omniRechargeNetworkRate = simpleInteger("The Omni Grid recharges itself off adjacent networks while placed. How much FE per tick should it take from the network?", 1000);

            // Nested directly under brareNia and closed by the pop after searchPerFE.
            ConfigImpl.this.builder.push("CommandCosts");
            // At the default of 8, a 64-item stack moves for 8 FE.
            this.itemsPerFE = simpleInteger("Items moved per 1 FE (Push/Pull)", 8);
            // With the default of 250, moving a 1000 mB bucket costs 4 FE.
            this.fluidPerFE = simpleInteger("mB moved per 1 FE (Push/Pull)", 250);

            this.compressPerFE = simpleInteger("Compressions per 1 FE", 8);
            this.vacuumPerFE = simpleInteger("Items extracted per 1 FE (Collect)", 4);
            // Search and Collect both default to 4, half the push/pull item rate.
            this.searchPerFE = simpleInteger("Items picked up per 1 FE (Search)", 4);
            ConfigImpl.this.builder.pop();

            // This is the brareNia-level Monitor section, so monitorUpdateRate() reads the value
            // defined here.
            ConfigImpl.this.builder.push("Monitor");
            // The default of 60 ticks is 3 seconds.
            this.monitorUpdateRate = simpleInteger("Monitor update interval in ticks (20 = 1s)", 60);
            ConfigImpl.this.builder.pop();


            ConfigImpl.this.builder.push("Upgrades");

            // Penalties are multipliers whose only bound is 0. A value of 1.0 leaves usage
            // unchanged, and anything below 1.0, like the 0.6 energy default, lowers it.
            this.speedPenalty = simpleDouble("Each speed upgrade multiplies FE usage by", 1.2);
            // With the default of 2.0, each stack upgrade doubles usage.
            this.stackPenalty = simpleDouble("Each stack upgrade multiplies FE usage by", 2.0);
            this.rangePenalty = simpleDouble("Each range upgrade multiplies FE usage for affected commands by", 1.4);
            this.energyPenalty = simpleDouble("Each energy upgrade multiplies FE usage by", 0.6);

            ConfigImpl.this.builder.pop();

            // Crafting holds two inner sections with one value each. The pop after Processing
            // closes Crafting itself.
            ConfigImpl.this.builder.push("Crafting");

            ConfigImpl.this.builder.push("Autocrafting");
            // The key is brareNia.Crafting.Autocrafting plus this description, with a default of
            // 40.
            this.autoCraftFECost = simpleInteger("FE cost per autocraft operation", 40);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("Processing");
            this.processingFECost = simpleInteger("FE cost per processing operation", 10);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.pop();

            // Stays open until the first of the two closing pops, so Monitor, Overclocker and
            // energyPerTask below all sit inside this section.
            ConfigImpl.this.builder.push("Utility Cores");


            ConfigImpl.this.builder.push("CobblePrinter");
            // this.simpleBoolean and a bare simpleBoolean both resolve to the inner class's
            // helper, which defines the value on the outer builder.
            this.cobblePrinterEnabled = this.simpleBoolean("Enable Cobble Printer utility item?", true);
            // At the default of 40, a 64-block stack of cobblestone costs 2560 FE.
            this.cobbleCost = this.simpleInteger("FE cost to print 1 cobblestone", 40);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("WaterPrinter");
            // The toggle and the mB rate sit together in WaterPrinter, and waterPrinterEnabled()
            // and waterPerFE() read them.
            this.waterPrinterEnabled = this.simpleBoolean("Enable Water Source utility item?", true);
            // With the default of 50, a 1000 mB bucket costs 20 FE.
            this.waterPerFE = simpleInteger("How many mB of water are produced per 1 FE?", 50);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("FireExtinguisher");
            // Six values make up the FireExtinguisher section: one toggle, one FE cost and four
            // water costs.
            this.fireExtEnabled = this.simpleBoolean("Enable Fire Extinguisher utility item?", true);
            this.fireExtFECost = this.simpleInteger("FE cost per extinguish action", 25);
            this.fireExtCostPlayer = this.simpleInteger("Water cost to extinguish burning player", 100);
            this.fireExtCostLavaSrc = this.simpleInteger("Water cost to extinguish a lava source block", 500);
            this.fireExtCostFire = this.simpleInteger("Water cost to extinguish regular fire", 50);
            this.fireExtCostFlowing = this.simpleInteger("Water cost to extinguish flowing lava", 250);

            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("Sponge");
            // The toggle, FE cost, absorb limit and per-upgrade extra all live in Sponge.
            this.spongeEnabled = this.simpleBoolean("Enable Sponge utility item?", true);
            this.spongeFECost = this.simpleInteger("FE cost per block absorbed", 100);
            this.spongeMaxAbsorb = this.simpleInteger("Maximum blocks absorbed per activation", 16);
            this.spongeExtraPerStack = this.simpleInteger("Extra absorbable blocks per stack upgrade", 8);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("Curios");
            this.curiosEnabled = this.simpleBoolean("Enable Curios utility item?", true);
            // simpleDouble only rejects negatives, so 0 is accepted here, while the default of 1.0
            // leaves the multiplier neutral.
            this.curiosPowerMultiplier = this.simpleDouble("Multiplier applied to curios effects (decimal)", 1.0);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("DepositUtility");
            this.depositEnabled = this.simpleBoolean("Enable Deposit utility?", true);
            // quarryDepositFE() reads this value.
            this.depositFECost = this.simpleInteger("FE cost per deposit action", 10);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("LootUtility");
            this.lootEnabled = this.simpleBoolean("Enable Loot utility?", true);
            // mobDepositFE() reads this value, not a getter named after loot.
            this.lootFECost = this.simpleInteger("FE cost per loot pickup", 10);
            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("ConstructorCore");
            this.constructorCoreEnabled = this.simpleBoolean("Enable Constructor Core utility item?", true);
            // The default of 40 matches the cobblestone print cost.
            this.constructorCoreFECost = this.simpleInteger("FE cost per block placement by Constructor Core", 40);
            ConfigImpl.this.builder.pop();

            // This opens a second Monitor section, this time inside Utility Cores, so its key path
            // differs from the earlier brareNia.Monitor.
            ConfigImpl.this.builder.push("Monitor");

            // The returned handle is dropped. The entry shows up in the config, but
            // monitorUpdateRate() reads the brareNia.Monitor value instead.
            simpleInteger("Monitor update rate in ticks (20 = 1 second)", 100);

            ConfigImpl.this.builder.pop();

            ConfigImpl.this.builder.push("Overclocker");

            this.overclockerEnabled = simpleBoolean("Enable the Omni Overclocker item?", true);
            // Both overclocker toggles share the Overclocker section and are read separately by
            // overclockerEnabled() and overclockerPlusEnabled().
            this.overclockerPlusEnabled = simpleBoolean("Enable the Omni-Potent Overclocker? (Permanent version)", true);

            // With the default of 4.0, a use of 100 FE becomes 400 FE while overclocked.
            this.overclockEnergyMultiplier = simpleDouble("While overclocked, multiply all FE consumption by this value", 4.0);
            this.overclockActivationCost = simpleInteger("Initial FE cost when activating the overclocker", 500);
            ConfigImpl.this.builder.pop();

            // Defined after Overclocker is popped, so this key sits directly under Utility Cores.
            this.energyPerTask = simpleInteger("When transferring energy to and from the Omni Grid via Refined Types Energy disks, max energy transfer per task cycle before stack/energy upgrades.", 1000);

            // Closes Utility Cores. The next pop closes brareNia, leaving the builder at its root
            // for build().
            ConfigImpl.this.builder.pop();
            // This pop balances the opening push("brareNia"), so every push in the constructor now
            // has its pop.
            ConfigImpl.this.builder.pop();
        }



        /**
         * The name is used as the config path, not only as a comment. All integers share a 0
         * minimum and Integer.MAX_VALUE as the maximum.
         */
        public ModConfigSpec.IntValue simpleInteger(String name, int def) {
            // The int bounds make defineInRange return an IntValue. Every caller gets the same 0
            // to Integer.MAX_VALUE range and only picks the default.
            return ConfigImpl.this.builder.defineInRange(name, def, 0, Integer.MAX_VALUE);
        }
        /**
         * Doubles only reject negatives, so a 0 multiplier is accepted.
         */
        public ModConfigSpec.DoubleValue simpleDouble(String name, double def) {
            // The double bounds give a DoubleValue, capped at Double.MAX_VALUE.
            return ConfigImpl.this.builder.defineInRange(name, def, 0d, Double.MAX_VALUE);
        }
        public ModConfigSpec.BooleanValue simpleBoolean(String name, boolean def) {
            // Booleans have no range, so define just records the default.
            return ConfigImpl.this.builder.define(name, def);
        }
        @Override
        public long getEnergyCapacity() {
            // Reads the loaded value on each call instead of caching it in this class.
            return this.energyCapacity.get();
        }

        @Override
        public long getOpenEnergyUsage() {
            return this.openEnergyUsage.get();
        }

        /**
         * The int config value is widened to the long the interface returns.
         */
        @Override
        public long omniNetworkChargeRate() {return this.omniRechargeNetworkRate.get();}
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
            // Defined in CommandCosts with a default of 8.
            return this.compressPerFE.get();
        }
        @Override
        public double speedPenalty() {
            return this.speedPenalty.get();
        }

        @Override
        public double stackPenalty() {
            return this.stackPenalty.get();
        }

        @Override
        public double rangePenalty() {
            return this.rangePenalty.get();
        }

        @Override
        public double energyPenalty() {
            // The default of 0.6 lowers usage for each energy upgrade.
            return this.energyPenalty.get();
        }

        @Override
        public boolean cobblePrinterEnabled() {
            return this.cobblePrinterEnabled.get();
        }

        @Override
        public int cobbleCost() {
            // Defined in CobblePrinter with a default of 40 FE per block.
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
            // This is the FE part of an extinguish action, while the water costs come from the
            // four getters below.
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
            // Defined in Sponge with a default of 16.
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
            // Defined in Curios with a default of 1.0.
            return this.curiosPowerMultiplier.get();
        }

        @Override
        public boolean depositEnabled() {
            return this.depositEnabled.get();
        }

        /**
         * Backed by the DepositUtility cost, despite the method name.
         */
        @Override
        public int quarryDepositFE() {
            return this.depositFECost.get();
        }

        @Override
        public boolean lootEnabled() {
            return this.lootEnabled.get();
        }
        /**
         * Backed by the LootUtility cost, despite the method name.
         */
        @Override
        public int mobDepositFE() {
            return this.lootFECost.get();
        }

        @Override
        public int autoCraftFECost() {
            // Defined under Crafting.Autocrafting with a default of 40.
            return this.autoCraftFECost.get();
        }

        @Override
        public int processingFECost() {
            // Defined under Crafting.Processing with a default of 10.
            return this.processingFECost.get();
        }

        @Override
        public int monitorUpdateRate() {
            // Returns the brareNia.Monitor value, 60 by default, not the Utility Cores one.
            return this.monitorUpdateRate.get();
        }

        @Override
        public int energyPerTask() {
            // Read from the key that sits directly under Utility Cores, with a default of 1000.
            return this.energyPerTask.get();
        }

        @Override
        public boolean constructorCoreEnabled() {
            return this.constructorCoreEnabled.get();
        }

        @Override
        public int constructorCoreFECost() {
            // Defined in ConstructorCore with a default of 40.
            return this.constructorCoreFECost.get();
        }

        @Override
        public boolean overclockerEnabled() {
            return this.overclockerEnabled.get();
        }

        @Override
        public double overclockEnergyMultiplier() {
            // Defined in Overclocker with a default of 4.0.
            return this.overclockEnergyMultiplier.get();
        }

        @Override
        public int overclockActivationCost() {
            // Defined in Overclocker with a default of 500.
            return this.overclockActivationCost.get();
        }

        @Override
        public boolean overclockerPlusEnabled() {
            // Read from the Overclocker section, next to the plain overclocker toggle.
            return this.overclockerPlusEnabled.get();
        }

    }
}
