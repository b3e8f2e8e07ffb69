/*
 * Blurs a bitmap in place with two passes of a native iterative box blur at a caller-chosen
 * radius. It also gives the image pipeline a cache key built lazily from those two values, so
 * instances with the same radius yield equal key strings.
 */
package image.blur;

import android.graphics.Bitmap;

import cache.ImageCacheKey;

import cache.StringImageCacheKey;

import com.facebook.imagepipeline.nativecode.NativeBlurFilter;

import postprocess.ImagePostprocessor;

import text.KeyFormat;

public final class BlurPostprocessor extends ImagePostprocessor {

    public final  int        iterations;
    public final int        radius;

    public   StringImageCacheKey      cacheKey;

    /**
     * A radius of zero or less throws IllegalArgumentException; the pass count is fixed at 2.
     */
    public BlurPostprocessor(int radius) {
        if (radius <= 0) {
            throw new IllegalArgumentException();
        }
        this.iterations = 2;
        this.radius = radius;
    }

    @Override
    public final ImageCacheKey getPostprocessorCacheKey() {
        if (this.cacheKey == null) {
            String key = KeyFormat.join("i", "r", this.iterations, this.radius);
            this.cacheKey = new StringImageCacheKey(key);
        }
        return this.cacheKey;
    }

    @Override
    public final void process(Bitmap bitmap) {
        NativeBlurFilter.iterativeBoxBlur(bitmap, this.iterations, this.radius);
    }

}
