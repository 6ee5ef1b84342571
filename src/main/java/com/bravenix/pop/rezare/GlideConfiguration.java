package com.bravenix.pop.rezare;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
	public final void a(f_2 builder) {
		// Prefer full-quality ARGB_8888 bitmaps, which use four bytes per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
