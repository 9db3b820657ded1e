package mivevo.instapicaso;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A plain stand-in for the GPU, which Robolectric doesn't have (no OpenGL ES, no EGL): GPUImage
 * is made without any GL check, records the filter it is given and does no filtering, so a
 * "filtered" bitmap is an unchanged copy of its source.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {

    /** The filter last set on any GPUImage, for tests to check. */
    static GPUImageFilter lastFilter;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
        lastFilter = filter;
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), false);
    }
}
