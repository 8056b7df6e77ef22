package com.brarenia.neoforge;

/**
 * The Omni Grid's core types. The id of a core is its ordinal, and saved data relies on it:
 * OmniCommandData stores one flag per ordinal (0-15 normal cores, 16-19 strong cores) and
 * VirtualContainerUtil maps fromId(i) to the core items in this same order. NONE, the type of the
 * core housings, comes last and has no flag. Do not reorder.
 */
public enum CoreTypes {
    PROVIDE,
    PULL,
    COLLECT,
    PUSH,
    BLACKLIST,
    SEARCH,
    EXTERNAL_STORAGE,
    BASIC_CRAFTING,
    REGULATE,
    LOOTING,
    PLAYER,
    LINK,
    FILTER,
    MONITOR,
    DEPOSITING,
    INVERTED,
    FURNACE,
    DISK_DRIVE,
    REMOTE,
    AUTOCRAFTING,
    NONE;

    private static final CoreTypes[] VALUES = values();

    /**
     * Maps the old V1 bit index (16 flags in a short) to its type, for OmniCommandData.fromNbt.
     * The real V1 order cannot be recovered from the code. This is the plainest reading it allows,
     * not recovered data: the 16-flag boolean list migration of an older OmniCommandData keeps
     * flag i at ordinal i, so V1 bit i is taken as ordinal i here (the first 16 types).
     */
    public static final CoreTypes[] V1_BY_ID = {
            PROVIDE, PULL, COLLECT, PUSH, BLACKLIST, SEARCH, EXTERNAL_STORAGE, BASIC_CRAFTING,
            REGULATE, LOOTING, PLAYER, LINK, FILTER, MONITOR, DEPOSITING, INVERTED
    };

    public int getId() {
        return ordinal();
    }

    /**
     * An id outside 0..20 gives NONE, which has no installed flag.
     */
    public static CoreTypes fromId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }
}
