/*
 * Kinds of player; STREAM is the only one defined.
 */
package com.mivorio.dev455392.app963495;

public enum PlayerType {
    STREAM
}
