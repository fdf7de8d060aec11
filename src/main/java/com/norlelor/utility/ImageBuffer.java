/*
 * Declares a Java handle over native image code: static factories build an instance from a Bitmap
 * or a raw byte array in a chosen pixel format, and instance methods report size and per-plane
 * stride, convert back, adjust gamma and release.
 */
package com.norlelor.utility;

import android.graphics.Bitmap;

public class ImageBuffer {

    /**
     * Pixel format codes for the format arguments of FromBitmap and FromByteArray.
     */
    public static int HVII_DEFAULT = -1;
    public static int HVII_BGR24 = 0;
    public static int HVII_I420 = 1;
    public static int HVII_YUV422P = 2;
    public static int HVII_NV21 = 3;
    public static int HVII_B8G8R8A8 = 4;
    public static int HVII_NV12 = 5;

    /**
     * These start at zero; no Java code in this class reads or writes them.
     */
    private long m_NativePointer = 0;
    private long m_NativePointer2 = 0;
    private long m_NativePointer3 = 0;
    private long m_NativePointer4 = 0;

    static {
        System.loadLibrary("imagebuffer");
    }

    public static native ImageBuffer FromBitmap(Bitmap bitmap, int format);

    public static native ImageBuffer FromByteArray(byte[] buffer, int width, int height, int pitch,
                                                   int align, int format);

    public native boolean AttachByteArray(byte[] buffer, int width, int height, int pitch,
                                          int align);

    public native boolean DetachByteArray(byte[] buffer);

    public native int GetFormat();

    public native int GetWidth();

    public native int GetHeight();

    public native int GetStride(int planeIndex);

    public native Bitmap ToBitmap();

    public native byte[] ToByteArray();

    public native boolean ApplyGamma();

    public native boolean CancelGamma();

    public native boolean Release();


}
