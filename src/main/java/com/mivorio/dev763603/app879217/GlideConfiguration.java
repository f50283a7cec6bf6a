package com.mivorio.dev763603.app879217;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to decode bitmaps as 32-bit ARGB instead of its default format where
        // possible.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
