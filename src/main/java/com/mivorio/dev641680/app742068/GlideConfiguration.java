package com.mivorio.dev641680.app742068;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 takes 4 bytes per pixel, twice RGB_565.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode images with full ARGB_8888 colour quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
