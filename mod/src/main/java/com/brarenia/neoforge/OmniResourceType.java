/*
 * Match modes chosen by ordinal: exact, fuzzy, mod namespace, then indexed slots that the task
 * constructor resolves to a tag, component or item id word.
 */
package com.brarenia.neoforge;

public enum OmniResourceType {
    PRECISE,
    FUZZY,
    MOD,
    TAG0,
    TAG1,
    TAG2,
    TAG3,
    TAG4,
    TAG5,
    TAG6,
    TAG7,
    TAG8,
    TAG9,
    TAG10,
    TAG11,
    TAG12,
    TAG13,
    TAG14,
    TAG15,
    TAG16,
    TAG17,
    TAG18,
    TAG19,
    TAG20,
    TAG21,
    TAG22,
    TAG23,
    TAG24,
    TAG25,
    TAG26,
    TAG27,
    TAG28
}
