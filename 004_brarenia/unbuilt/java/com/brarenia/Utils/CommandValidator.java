/*
 * Checks whether an action, direction and optional resource form a valid command, returning an
 * empty string when valid and a user-facing error message otherwise. The static block fills
 * ACTION_RULES, which maps each action to its set of constraints. VerifyCommand reads that set and
 * tests it in a fixed order: resource type first, then the NONE short-circuit, then target, side
 * and player checks.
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
     * Flags combined per action in ACTION_RULES. NONE ends checking once the resource type has
     * passed. ANY only rejects the NONE direction.
     */
    public static enum ActionConstraint {
        NONE,
        ANY,
        REQUIRES_SIDE,
        REQUIRES_BLOCK_TARGET, // resource action requires block target
        NOT_PLAYER,            // resource action can't target player
        NOT_FLUID,
        ITEMS_ONLY,           // command only supports items
        ITEMS_FLUID_ONLY   // command supports items or fluids
    }

    /**
     * Filled once in the static block. An action with no entry, or with an empty set, is accepted
     * unconditionally.
     */
    private static final EnumMap<OmniResourceAction, EnumSet<ActionConstraint>> ACTION_RULES = new EnumMap<>(OmniResourceAction.class);

    /**
     * Maps raw ordinals to enum constants. An index outside either enum's range throws
     * ArrayIndexOutOfBoundsException instead of returning a message.
     */
    public static String VerifyCommand(int action, int direction, PlatformResourceKey platformResourceKey) {
        return VerifyCommand(OmniResourceAction.values()[action], OmniResourceDirection.values()[direction], platformResourceKey);
    }

    public static String VerifyCommand(OmniResourceAction action, OmniResourceDirection direction, PlatformResourceKey resource) {
        EnumSet<ActionConstraint> rules = ACTION_RULES.get(action);
        if (rules == null || rules.isEmpty()) return "";

        int dirOrdinal = direction.ordinal();

        // A null resource skips every type constraint, so only the direction rules can reject the
        // command.
        if (resource != null) {
            boolean isItem = resource instanceof ItemResource;
            boolean isFluid = resource instanceof FluidResource;
            // Only the first failing rule's message is returned. For example, ITEMS_ONLY with a
            // fluid stops here, before NOT_FLUID is looked at.
            if (rules.contains(ActionConstraint.ITEMS_ONLY) && !isItem) return "This command only supports items";
            if (rules.contains(ActionConstraint.ITEMS_FLUID_ONLY) && !isItem && !isFluid)
                return "This command only supports items or fluids";
            if (rules.contains(ActionConstraint.NOT_FLUID) && isFluid) return "This command cannot use fluids";
        }

        // Placed after the type checks, so COLLECT, BASIC_CRAFTING and LOOTING still reject
        // non-item resources even though they accept every direction.
        if (rules.contains(ActionConstraint.NONE)) return "";
        if (rules.contains(ActionConstraint.ANY) && direction == OmniResourceDirection.NONE) return "Requires a target";

        if (rules.contains(ActionConstraint.REQUIRES_SIDE)) {
            // Accepts direction ordinals 2, 4, 5, 6 and 7. For example, PROVIDE with ordinal 3
            // returns the side message, while ordinal 5 with a fluid returns "".
            boolean isBlockSide = dirOrdinal >= 2 && dirOrdinal <= 7 && dirOrdinal != 3;
            if (!isBlockSide) return "Requires a side of the block configured";
        }

        // Only EXTERNAL_STORAGE carries NOT_PLAYER, so only it rejects direction ordinals 0 and 3
        // here.
        if (rules.contains(ActionConstraint.NOT_PLAYER) && (dirOrdinal == 0 || dirOrdinal == 3))
            return "Requires target other than player";

        return "";
    }

    static {
        // NONE maps to an empty set, so the early return in VerifyCommand accepts it with any
        // direction and resource.
        ACTION_RULES.put(OmniResourceAction.NONE, EnumSet.noneOf(ActionConstraint.class));
        ACTION_RULES.put(OmniResourceAction.PROVIDE, EnumSet.of(ActionConstraint.REQUIRES_SIDE, ActionConstraint.ITEMS_FLUID_ONLY));
        ACTION_RULES.put(OmniResourceAction.PULL, EnumSet.of(ActionConstraint.ANY));
        ACTION_RULES.put(OmniResourceAction.PUSH, EnumSet.of(ActionConstraint.ANY));
        ACTION_RULES.put(OmniResourceAction.COLLECT, EnumSet.of(ActionConstraint.NONE, ActionConstraint.ITEMS_ONLY));
        ACTION_RULES.put(OmniResourceAction.BLACKLIST, EnumSet.of(ActionConstraint.REQUIRES_SIDE, ActionConstraint.ITEMS_FLUID_ONLY));
        ACTION_RULES.put(OmniResourceAction.SEARCH, EnumSet.of(ActionConstraint.REQUIRES_SIDE, ActionConstraint.ITEMS_ONLY));
        ACTION_RULES.put(OmniResourceAction.EXTERNAL_STORAGE, EnumSet.of(ActionConstraint.NOT_PLAYER));
        ACTION_RULES.put(OmniResourceAction.BASIC_CRAFTING, EnumSet.of(ActionConstraint.NONE, ActionConstraint.ITEMS_ONLY));
        ACTION_RULES.put(OmniResourceAction.REGULATE, EnumSet.of(ActionConstraint.ANY, ActionConstraint.ITEMS_ONLY));
        ACTION_RULES.put(OmniResourceAction.LOOTING, EnumSet.of(ActionConstraint.NONE, ActionConstraint.ITEMS_ONLY));
    }
}
