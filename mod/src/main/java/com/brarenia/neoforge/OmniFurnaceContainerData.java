/*
 * Backs a seven-slot ContainerData in which get and set map each index constant to one field, with
 * the long power split over POWER_LOW_INDEX and POWER_HIGH_INDEX. Server code uses the typed
 * setters, and values read and written through the index methods then stay in step with them.
 */
package com.brarenia.neoforge;

import net.minecraft.world.inventory.ContainerData;

/**
 * Ints exposed to the menu: progress, remaining fuel, the selected index, the brute-force crafting
 * flag, the grid's stress and its stored power. Power is a long, so it is synced as two ints.
 */
public class OmniFurnaceContainerData implements ContainerData {

    private int progress = 0;
    private int fuelRemaining = 0;
    private int selectedIndex = -1;
    private int bruteforce = 0;
    private int stress = 0;
    private long power = 0;

    /**
     * Unknown indices read as 0.
     */
    public int get(int index) {
        return switch (index) {
            case PROGRESS_INDEX -> progress;
            case BURN_INDEX -> fuelRemaining;
            case SELECTED_INDEX -> selectedIndex;
            case BRUTEFORCE_INDEX -> bruteforce;
            case STRESS_INDEX -> stress;
            // The cast keeps the low 32 bits: power 5,000,000,000 (0x12A05F200) gives low half
            // 705032704 (0x2A05F200) and high half 1.
            case POWER_LOW_INDEX -> (int) power;
            case POWER_HIGH_INDEX -> (int) (power >>> 32);
            default -> 0;
        };
    }

    /**
     * Unknown indices are ignored.
     */
    public void set(int index, int value) {
        switch (index) {
            case PROGRESS_INDEX -> progress = value;
            case BURN_INDEX -> fuelRemaining = value;
            case SELECTED_INDEX -> selectedIndex = value;
            case BRUTEFORCE_INDEX -> bruteforce = value;
            case STRESS_INDEX -> stress = value;
            // Masking value with 0xFFFFFFFFL stops a negative low half from sign-extending over
            // the high half; each case keeps the other half, so the halves can arrive in either
            // order.
            case POWER_LOW_INDEX -> power = (power & 0xFFFFFFFF00000000L) | (value & 0xFFFFFFFFL);
            // value is widened to long before the shift, so it fills the upper 32 bits instead of
            // being lost.
            case POWER_HIGH_INDEX -> power = (power & 0xFFFFFFFFL) | ((long) value << 32);
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of index constants, 0 to 6, or the last slots are not counted.
        return TOTAL_COUNT;
    }

    // === Accessors ===
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getFuelRemaining() {
        return fuelRemaining;
    }

    public void setFuel(int burnTime) {
        this.fuelRemaining = burnTime;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public long getPower() {
        return power;
    }

    public void setPower(long power) {
        this.power = power;
    }

    // === Indices ===
    public static final int PROGRESS_INDEX = 0;
    public static final int BURN_INDEX = 1;
    public static final int SELECTED_INDEX = 2;
    public static final int BRUTEFORCE_INDEX = 3;
    public static final int STRESS_INDEX = 4;
    public static final int POWER_LOW_INDEX = 5;
    public static final int POWER_HIGH_INDEX = 6;
    public static final int TOTAL_COUNT = 7; // include selected index
}
