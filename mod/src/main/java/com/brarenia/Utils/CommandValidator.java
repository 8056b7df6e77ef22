/*
 * Checks an Omni command's action, direction and resource against a fixed rule table and returns
 * an error message, or an empty string when the command passes. Each action maps to a set of
 * constraints. The resource-type rules are checked first, then NONE stops further checks, then the
 * direction rules apply in a fixed order. The int overload turns ordinals into enum values before
 * checking.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.OmniResourceAction;
import com.brarenia.neoforge.OmniResourceDirection;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.EnumMap;
import java.util.EnumSet;

public class CommandValidator {
    /**
     * NONE ends the checks before any direction rule runs, and ANY requires a direction other than
     * OmniResourceDirection.NONE.
     */
    public enum ActionConstraint {
        NONE,
        ANY,
        REQUIRES_SIDE,
        REQUIRES_BLOCK_TARGET,
        NOT_PLAYER,
        NOT_FLUID,
        ITEMS_ONLY,
        ITEMS_FLUID_ONLY,
        ITEMS_FLUID_XP_ONLY,
    }

    /**
     * An action that is missing from the map, or that has an empty set like NONE, passes every
     * check.
     */
    private static final EnumMap<OmniResourceAction, EnumSet<ActionConstraint>> ACTION_RULES = new EnumMap<>(OmniResourceAction.class);
    static {
        ACTION_RULES.put(OmniResourceAction.NONE, EnumSet.noneOf(ActionConstraint.class));
        ACTION_RULES.put(OmniResourceAction.PROVIDE, EnumSet.of(
                ActionConstraint.REQUIRES_SIDE,
                ActionConstraint.ITEMS_FLUID_ONLY
        ));
        ACTION_RULES.put(OmniResourceAction.PULL, EnumSet.of(ActionConstraint.ANY));
        ACTION_RULES.put(OmniResourceAction.PUSH, EnumSet.of(ActionConstraint.ANY));
        ACTION_RULES.put(OmniResourceAction.COLLECT, EnumSet.of(
                ActionConstraint.NONE,
                ActionConstraint.ITEMS_FLUID_XP_ONLY
        ));
        ACTION_RULES.put(OmniResourceAction.BLACKLIST, EnumSet.of(
                ActionConstraint.REQUIRES_SIDE,
                ActionConstraint.ITEMS_FLUID_ONLY
        ));
        ACTION_RULES.put(OmniResourceAction.SEARCH, EnumSet.of(
                ActionConstraint.REQUIRES_SIDE,
                ActionConstraint.ITEMS_ONLY
        ));
        ACTION_RULES.put(OmniResourceAction.EXTERNAL_STORAGE, EnumSet.of(ActionConstraint.NOT_PLAYER));
        ACTION_RULES.put(OmniResourceAction.BASIC_CRAFTING, EnumSet.of(
                ActionConstraint.NONE,
                ActionConstraint.ITEMS_ONLY
        ));
        ACTION_RULES.put(OmniResourceAction.REGULATE, EnumSet.of(
                ActionConstraint.ANY,
                ActionConstraint.ITEMS_FLUID_XP_ONLY
        ));
        ACTION_RULES.put(OmniResourceAction.LOOTING, EnumSet.of(
                ActionConstraint.NONE,
                ActionConstraint.ITEMS_ONLY
        ));
    }

    /**
     * Both ints are enum ordinals, and an index outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String VerifyCommand(int action, int direction, PlatformResourceKey resource){
        return VerifyCommand(OmniResourceAction.values()[action], OmniResourceDirection.values()[direction], resource);
    }

    public static String VerifyCommand(OmniResourceAction action, OmniResourceDirection direction, PlatformResourceKey resource) {
        EnumSet<ActionConstraint> rules = ACTION_RULES.get(action);
        if (rules == null || rules.isEmpty()) return "";

        int dirOrdinal = direction.ordinal();
        // Only direction ordinals 2, 4, 5, 6 and 7 count as a side, and ordinals 0 and 3 fail
        // NOT_PLAYER. E.g. ordinal 3 fails both REQUIRES_SIDE and NOT_PLAYER, while ordinal 1
        // fails only REQUIRES_SIDE.
        boolean isBlockSide = dirOrdinal >= 2 && dirOrdinal <= 7 && dirOrdinal != 3;
        boolean isNotPlayer = dirOrdinal != 0 && dirOrdinal != 3;

        // With a null resource only the direction rules apply.
        if (resource != null) {
            boolean isItem = resource instanceof ItemResource;
            boolean isFluid = resource instanceof FluidResource;
            if (rules.contains(ActionConstraint.ITEMS_ONLY) && !isItem) return "This command only supports items";
            if (rules.contains(ActionConstraint.ITEMS_FLUID_ONLY) && !isItem && !isFluid) return "This command only supports items or fluids";
            if (rules.contains(ActionConstraint.NOT_FLUID) && isFluid) return "This command cannot use fluids";
            if (rules.contains(ActionConstraint.ITEMS_FLUID_XP_ONLY)) {
                // A fluid passes only if it carries the XP tag, so a non-XP fluid on COLLECT or
                // REGULATE is refused.
                if (!isItem && !(isFluid && isXp(resource))) return "This command only supports items";
            }
        }
        // NONE returns here, so COLLECT, BASIC_CRAFTING and LOOTING accept any direction once the
        // resource passes.
        if (rules.contains(ActionConstraint.NONE)) return "";
        if (rules.contains(ActionConstraint.ANY) && direction == OmniResourceDirection.NONE) return "Requires a target";
        if (rules.contains(ActionConstraint.REQUIRES_SIDE) && !isBlockSide) return "Requires a side of the block configured";
        if (rules.contains(ActionConstraint.NOT_PLAYER) && !isNotPlayer) return "Requires target other than player";
        return "";
    }

    private static boolean isXp(PlatformResourceKey resource){
        if (resource instanceof FluidResource fluid) {
            // Only fluid resources can count as XP. Any other key returns false.
            return fluid.fluid().is(TransferUtils.XP_TAG);
        }
        return false;
    }
}
