package com.brarenia.neoforge;

import net.minecraft.world.inventory.ContainerData;

/**
 * Three ints exposed to the menu: progress, remaining fuel and the selected index.
 */
public class OmniFurnaceContainerData implements ContainerData {

    private int progress = 0;
    private int fuelRemaining = 0;
    /**
     * Starts at -1 rather than 0.
     */
    private int selectedIndex = -1;

    public int get(int index) {
        // Unknown indices read as 0, and set ignores them.
        return switch (index) {
            case PROGRESS_INDEX -> progress;
            case BURN_INDEX -> fuelRemaining;
            case SELECTED_INDEX -> selectedIndex;
            default -> 0;
        };
    }

    public void set(int index, int value) {
        switch (index) {
            case PROGRESS_INDEX -> progress = value;
            case BURN_INDEX -> fuelRemaining = value;
            case SELECTED_INDEX -> selectedIndex = value;
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of indices handled by get and set. A new field needs its own index
        // and a larger TOTAL_COUNT.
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

    // === Indices ===
    public static final int PROGRESS_INDEX = 0;
    public static final int BURN_INDEX = 1;
    public static final int SELECTED_INDEX = 2;
    public static final int TOTAL_COUNT = 3; // include selected index
}
