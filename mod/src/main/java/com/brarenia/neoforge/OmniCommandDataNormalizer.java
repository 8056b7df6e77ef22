/*
 * normalize changes the passed object in place and returns that same object. It fixes the lengths
 * at 16 commands, 12 block targets, 4 tracked keys, 16 disabled flags and 20 core flags.
 * normalizeFurnace fixes 9 smelt counts, 9 smelt keys and 4 fuel keys. Only the command array gets
 * new objects in empty slots. The other arrays are padded with null, false or 0, and an overlong
 * array is cut at the expected length.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

/**
 * Resizes the arrays of {@link OmniCommandData} and {@link FurnaceData} to their expected lengths,
 * keeping existing entries and filling missing commands with new ones.
 */
public final class OmniCommandDataNormalizer {

    private OmniCommandDataNormalizer() {
    }

    /**
     * A null input is replaced by a fresh OmniCommandData, which then goes through the same
     * normalize step, so the result is never null.
     */
    public static OmniCommandData normalizeOrNew(OmniCommandData data) {
        if (data == null) {
            data = new OmniCommandData();
        }
        return normalize(data);
    }

    /**
     * Unlike normalizeOrNew, a null input returns null here.
     */
    public static OmniCommandData normalize(OmniCommandData data) {
        if (data == null) {
            return null;
        }
        // Example: a 10-entry array whose slot 3 is null becomes 16 entries. It keeps entries 0–2
        // and 4–9, and puts new commands at 3 and at 10–15. A 20-entry array keeps only its first
        // 16.
        if (data.commands == null || data.commands.length != 16) {
            OmniCommand[] src = data.commands;
            data.commands = new OmniCommand[16];
            for (int i = 0; i < data.commands.length; i++) {
                data.commands[i] = src != null && i < src.length && src[i] != null ? src[i] : new OmniCommand();
            }
        } else {
            // When the length is already right, the same array is kept and only its null slots are
            // filled.
            for (int i = 0; i < data.commands.length; i++) {
                if (data.commands[i] == null) {
                    data.commands[i] = new OmniCommand();
                }
            }
        }
        // Example: a 15-entry array keeps its first 12 targets. A 5-entry array keeps 5 and leaves
        // indices 5–11 null.
        if (data.blockTargets == null || data.blockTargets.length != 12) {
            OmniBlockTarget[] old = data.blockTargets;
            data.blockTargets = new OmniBlockTarget[12];
            if (old != null) {
                System.arraycopy(old, 0, data.blockTargets, 0, Math.min(old.length, data.blockTargets.length));
            }
        }
        if (data.tracked == null || data.tracked.length != 4) {
            PlatformResourceKey[] old = data.tracked;
            data.tracked = new PlatformResourceKey[4];
            if (old != null) {
                System.arraycopy(old, 0, data.tracked, 0, Math.min(old.length, data.tracked.length));
            }
        }
        if (data.disabledCommands == null || data.disabledCommands.length != 16) {
            boolean[] old = data.disabledCommands;
            data.disabledCommands = new boolean[16];
            if (old != null) {
                System.arraycopy(old, 0, data.disabledCommands, 0, Math.min(old.length, data.disabledCommands.length));
            }
        }
        // The core flag array is fixed at 20 entries. Existing flags are kept up to that length,
        // and the rest start as false.
        if (data.coresInstalled == null || data.coresInstalled.length != 20) {
            boolean[] old = data.coresInstalled;
            data.coresInstalled = new boolean[20];
            if (old != null) {
                System.arraycopy(old, 0, data.coresInstalled, 0, Math.min(old.length, data.coresInstalled.length));
            }
        }
        // After this line, furnaceData is never null, because normalizeFurnace replaces null with
        // a new FurnaceData.
        data.furnaceData = normalizeFurnace(data.furnaceData);
        return data;
    }

    /**
     * A null input returns a new FurnaceData as it is, without running the length checks below on
     * it.
     */
    public static FurnaceData normalizeFurnace(FurnaceData data) {
        if (data == null) {
            return new FurnaceData();
        }
        // Example: a 12-entry toSmelt array keeps its first 9 counts. A 4-entry array keeps 4 and
        // zero-fills indices 4–8.
        if (data.toSmelt == null || data.toSmelt.length != 9) {
            long[] old = data.toSmelt;
            data.toSmelt = new long[9];
            if (old != null) {
                System.arraycopy(old, 0, data.toSmelt, 0, Math.min(old.length, data.toSmelt.length));
            }
        }
        if (data.smeltItems == null || data.smeltItems.length != 9) {
            PlatformResourceKey[] old = data.smeltItems;
            data.smeltItems = new PlatformResourceKey[9];
            if (old != null) {
                System.arraycopy(old, 0, data.smeltItems, 0, Math.min(old.length, data.smeltItems.length));
            }
        }
        if (data.fuelItems == null || data.fuelItems.length != 4) {
            PlatformResourceKey[] old = data.fuelItems;
            data.fuelItems = new PlatformResourceKey[4];
            if (old != null) {
                System.arraycopy(old, 0, data.fuelItems, 0, Math.min(old.length, data.fuelItems.length));
            }
        }
        return data;
    }
}
