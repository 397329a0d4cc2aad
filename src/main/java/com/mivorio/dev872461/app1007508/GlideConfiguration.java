/*
 * Configures Glide through its module hook: images are decoded preferring ARGB_8888 bitmaps at 4
 * bytes per pixel, and no extra components are registered.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Use the higher quality bitmap format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its built-in loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
