/*
 * Configures Glide when it loads this module, asking it to decode images as ARGB_8888 bitmaps and
 * registering no extra components.
 */
package com.mivorio.dev641680.app742068;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Decode images with full ARGB_8888 colour quality
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
