package com.mivorio.dev872461.app1007508;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed; other builder settings stay as they are.
     */
    @Override
    public final void a(f_2 builder) {
        // Use the higher quality bitmap format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
