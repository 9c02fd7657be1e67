package com.mivorio.dev455392.app963495;

/**
 * The screen of Audio523452$16..$19: Audio523472's screen, whose track-info members they call.
 */
public class Audio523452 extends Audio523472 {
}
