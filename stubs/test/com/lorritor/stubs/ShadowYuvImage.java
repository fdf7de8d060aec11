package com.lorritor.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the host's JPEG encoder behind YuvImage, which Robolectric lacks: the NV21 frame is
 * converted to pixels, cut to the rectangle and compressed by Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        Rect frame = new Rect(0, 0, real.getWidth(), real.getHeight());
        if (!frame.contains(rectangle) || rectangle.isEmpty()) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        int[] argb = ShadowImageBuffer.decode(real.getYuvData(), real.getWidth(), real.getHeight(),
                new int[real.getWidth() * real.getHeight()]);
        Bitmap bmp = Bitmap.createBitmap(argb, real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap cut = Bitmap.createBitmap(bmp, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return cut.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
