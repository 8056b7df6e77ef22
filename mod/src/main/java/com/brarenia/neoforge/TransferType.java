package com.brarenia.neoforge;

/**
 * Availability of a JEI recipe's inputs for a transfer into the Omni Grid, per input and for the
 * whole recipe (OmniRecipeHandler).
 */
enum TransferType {
    AVAILABLE,
    MISSING,
    AUTOCRAFTABLE,
    MISSING_BUT_ALL_AUTOCRAFTABLE,
    MISSING_BUT_SOME_AUTOCRAFTABLE
}
