package com.welleVio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefers ARGB_8888 bitmaps, which keep alpha and full colour depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
