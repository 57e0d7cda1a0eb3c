package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Configuration class for third-party Glide library
 *
 */

public class GlideConfiguration implements a {
    @Override
    public final void a (f_2 builder) {
        // Only this one builder field is changed; every other Glide default is left as it is.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
