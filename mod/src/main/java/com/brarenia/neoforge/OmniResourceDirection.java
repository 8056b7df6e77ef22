/*
 * Task directions by ordinal; the task constructor maps six of them to world directions.
 */
package com.brarenia.neoforge;

public enum OmniResourceDirection {
    NONE,
    UNUSED,
    UP,
    PLAYER,
    LEFT,
    FRONT,
    RIGHT,
    DOWN,
    BACK
}
