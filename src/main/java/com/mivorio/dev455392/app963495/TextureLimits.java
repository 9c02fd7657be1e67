package com.mivorio.dev455392.app963495;

// The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout records it.
public class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
