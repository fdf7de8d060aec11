package com.lorritor.stubs;

import android.graphics.Bitmap;

import com.norlelor.utility.ImageBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the native imagebuffer library: holds the frame's real pixels as ARGB, converted
 * from and to NV21, NV12, I420, BGR24 and B8G8R8A8 bytes or a Bitmap. Attaching keeps the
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

    @Implementation
    protected static ImageBuffer FromByteArray(byte[] buffer, int width, int height, int pitch, int align, int format) {
        ImageBuffer image = new ImageBuffer();
        of(image).decode(buffer, format, width, height);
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
    protected int GetFormat() {
        return format;
    }

    @Implementation
    protected int GetWidth() {
        return width;
    }

    @Implementation
    protected int GetHeight() {
        return height;
    }

    @Implementation
    protected int GetStride(int planeIndex) {
        if (format == ImageBuffer.HVII_BGR24) {
            return width * 3;
        }
        if (format == ImageBuffer.HVII_B8G8R8A8) {
            return width * 4;
        }
        return planeIndex > 0 && format != ImageBuffer.HVII_NV21 && format != ImageBuffer.HVII_NV12 ? width / 2 : width;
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
        argb = decode(data, format, width, height, new int[width * height]);
    }

    static int[] decode(byte[] data, int format, int width, int height, int[] argb) {
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (format == ImageBuffer.HVII_BGR24) {
                    argb[i] = 0xff000000 | (data[i * 3 + 2] & 0xff) << 16 | (data[i * 3 + 1] & 0xff) << 8 | (data[i * 3] & 0xff);
                } else if (format == ImageBuffer.HVII_B8G8R8A8) {
                    argb[i] = (data[i * 4 + 3] & 0xff) << 24 | (data[i * 4 + 2] & 0xff) << 16 | (data[i * 4 + 1] & 0xff) << 8 | (data[i * 4] & 0xff);
                } else {
                    int u, v;
                    if (format == ImageBuffer.HVII_I420) {
                        int c = (y / 2) * (width / 2) + x / 2;
                        u = data[frame + c] & 0xff;
                        v = data[frame + frame / 4 + c] & 0xff;
                    } else {
                        int c = frame + (y / 2) * width + (x & ~1);
                        boolean nv21 = format != ImageBuffer.HVII_NV12;
                        v = data[nv21 ? c : c + 1] & 0xff;
                        u = data[nv21 ? c + 1 : c] & 0xff;
                    }
                    argb[i] = yuvToArgb(data[i] & 0xff, u - 128, v - 128);
                }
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
     * ARGB pixels as NV21, NV12 or I420 (any other format) bytes, chroma taken from the top-left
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
                    if (format == ImageBuffer.HVII_NV21 || format == ImageBuffer.HVII_NV12) {
                        int c = frame + (y / 2) * width + x;
                        boolean nv21 = format == ImageBuffer.HVII_NV21;
                        out[c] = (byte) (nv21 ? v : u);
                        out[c + 1] = (byte) (nv21 ? u : v);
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
