/*
 * Registers the app's Glide module and returns cross-fade transitions built from one lazily
 * created factory with cross-fading enabled.
 */
package com.tordavan.angellive;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    private static DrawableCrossFadeFactory sCrossFadeFactory;

    public static DrawableTransitionOptions getCrossFadeTransition() {
        if (sCrossFadeFactory == null) {
            sCrossFadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        }
        return DrawableTransitionOptions.withCrossFade(sCrossFadeFactory);
    }
}
