package com.brarenia.Regulator;

/**
 * Mode of the Omni Regulator: INSERT_LIMIT stops inserts past the limit, EXTRACT_FLOOR stops
 * extracts below the floor, BOTH does both. The id is the index in VALUES, which the regulator's
 * mode cycling and the saved codec rely on.
 */
public enum RestrictionMode {
    INSERT_LIMIT("Insert"),
    EXTRACT_FLOOR("Extract"),
    BOTH("Both");

    public static final RestrictionMode[] VALUES = values();

    private final String displayName;

    RestrictionMode(String displayName) {
        this.displayName = displayName;
    }

    public int id() {
        return ordinal();
    }

    /**
     * An unknown saved id falls back to INSERT_LIMIT, the default mode.
     */
    public static RestrictionMode fromId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : INSERT_LIMIT;
    }

    public String getDisplayName() {
        return displayName;
    }
}
