package com.lorritor.stubs;

import android.graphics.Bitmap;

import com.norlelor.utility.ImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the native imagebuffer library: holds the frame's real pixels as ARGB, converted
 * from NV21 bytes or a Bitmap and to NV21 or I420 bytes or a Bitmap. Attaching keeps the
 * caller's bytes, which ToByteArray gives back for the whole frame.
 */
@Implements(ImageBuffer.class)
public class ShadowImageBuffer {
    int width, height, format;
    int[] argb;
    private int[] beforeGamma;
    private byte[] attached;
    private EngineRules rules;

    static EngineRules rules(ImageBuffer image) {
        ShadowImageBuffer shadow = of(image);
        if (shadow.rules == null || shadow.rules.argb != shadow.argb) {
            shadow.rules = new EngineRules(shadow.argb, shadow.width, shadow.height);
        }
        return shadow.rules;
    }

    static ShadowImageBuffer of(ImageBuffer image) {
        return Shadow.extract(image);
    }

    @Implementation
    protected static ImageBuffer FromBitmap(Bitmap bitmap, int format) {
        ImageBuffer image = new ImageBuffer();
        ShadowImageBuffer shadow = of(image);
        shadow.width = bitmap.getWidth();
        shadow.height = bitmap.getHeight();
        shadow.format = format;
        shadow.argb = new int[shadow.width * shadow.height];
        bitmap.getPixels(shadow.argb, 0, shadow.width, 0, 0, shadow.width, shadow.height);
        return image;
    }

    /**
     * Every caller passes (bytes, format, width, height, pitch).
     */
    @Implementation
    protected boolean AttachByteArray(byte[] buffer, int format, int width, int height, int pitch) {
        decode(buffer, format, width, height);
        attached = buffer;
        return true;
    }

    @Implementation
    protected boolean DetachByteArray(byte[] buffer) {
        if (attached == buffer) {
            attached = null;
        }
        return true;
    }

    @Implementation
    protected Bitmap ToBitmap() {
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected byte[] ToByteArray() {
        if (attached != null && format == ImageBuffer.HVII_NV21) {
            return attached;
        }
        return encode(argb, width, height, format);
    }

    /**
     * Brightens the frame with a gamma of 0.5 until CancelGamma restores it.
     */
    @Implementation
    protected boolean ApplyGamma() {
        beforeGamma = argb;
        argb = new int[beforeGamma.length];
        for (int i = 0; i < argb.length; i++) {
            int p = beforeGamma[i];
            argb[i] = (p & 0xff000000) | gamma(p >> 16) << 16 | gamma(p >> 8) << 8 | gamma(p);
        }
        return true;
    }

    @Implementation
    protected boolean CancelGamma() {
        if (beforeGamma != null) {
            argb = beforeGamma;
            beforeGamma = null;
        }
        return true;
    }

    @Implementation
    protected boolean Release() {
        argb = null;
        attached = null;
        return true;
    }

    private static int gamma(int c) {
        return (int) Math.round(255 * Math.sqrt((c & 0xff) / 255.0));
    }

    private void decode(byte[] data, int format, int width, int height) {
        this.width = width;
        this.height = height;
        this.format = format;
        argb = decode(data, width, height, new int[width * height]);
    }

    /**
     * NV21 bytes as ARGB pixels.
     */
    static int[] decode(byte[] data, int width, int height, int[] argb) {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int c = frame + (y / 2) * width + (x & ~1);
                argb[i] = yuvToArgb(data[i] & 0xff, (data[c + 1] & 0xff) - 128, (data[c] & 0xff) - 128);
            }
        }
        return argb;
    }

    private static int yuvToArgb(int y, int u, int v) {
        int r = clamp(y + 1.402 * v);
        int g = clamp(y - 0.344 * u - 0.714 * v);
        int b = clamp(y + 1.772 * u);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }

    /**
     * ARGB pixels as NV21 or I420 (any other format) bytes, chroma taken from the top-left
     * pixel of each 2x2 block.
     */
    public static byte[] encode(int[] argb, int width, int height, int format) {
        int frame = width * height;
        byte[] out = new byte[frame * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int u = clamp(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                    int v = clamp(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    if (format == ImageBuffer.HVII_NV21) {
                        int c = frame + (y / 2) * width + x;
                        out[c] = (byte) v;
                        out[c + 1] = (byte) u;
                    } else {
                        int c = (y / 2) * (width / 2) + x / 2;
                        out[frame + c] = (byte) u;
                        out[frame + frame / 4 + c] = (byte) v;
                    }
                }
            }
        }
        return out;
    }
}
