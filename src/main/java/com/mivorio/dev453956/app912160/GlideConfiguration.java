package com.mivorio.dev453956.app912160;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * This class provides a single location from which to configure Glide for this application.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Sets the ARGB_8888 decode preference on the given builder.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
