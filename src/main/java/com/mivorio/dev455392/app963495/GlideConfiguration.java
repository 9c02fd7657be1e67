package com.mivorio.dev455392.app963495;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Nothing in these files references this class; the annotation silences the unused warning.
 */
@SuppressWarnings("unused")
public class GlideConfiguration implements a
{
    @Override
    public void a(GlideBuilder builder)
    {
        // decode images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
