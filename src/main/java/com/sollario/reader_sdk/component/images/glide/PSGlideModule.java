package com.sollario.reader_sdk.component.images.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's one AppGlideModule: Glide's annotation processor generates GlideApp, GlideRequests
 * and GlideRequest in this package from it.
 */
@GlideModule
public final class PSGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
