package com.mivorio.dev455392.app963495;

/**
 * The screen of Audio523613$16..$19: Audio523477's screen, whose track-info members they call.
 */
public class Audio523613 extends Audio523477 {
}
