package com.evvemex.bsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.norlelor.FaceEyesFeature;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Helpers shared by the face modules. The image tag appended to a JPEG is TAG_MAGIC followed by
 * the eight ints of createImgCoords: face left, top, right, bottom, left eye x, y, right eye x, y, in
 * the coordinates of the image after it is rotated by orient.
 */
class PrivateUtil {
    static final byte[] TAG_MAGIC = {'F', 'V', 'T', 'G'};

    /**
     * Face orientation code (FaceEyesFeature.HVPE_FOC_*) to degrees; unknown codes give 0.
     */
    static int faceorient2orientation(int faceorient) {
        switch (faceorient) {
            case FaceEyesFeature.HVPE_FOC_90: return 90;
            case FaceEyesFeature.HVPE_FOC_270: return 270;
            case FaceEyesFeature.HVPE_FOC_180: return 180;
            case FaceEyesFeature.HVPE_FOC_30: return 30;
            case FaceEyesFeature.HVPE_FOC_60: return 60;
            case FaceEyesFeature.HVPE_FOC_120: return 120;
            case FaceEyesFeature.HVPE_FOC_150: return 150;
            case FaceEyesFeature.HVPE_FOC_210: return 210;
            case FaceEyesFeature.HVPE_FOC_240: return 240;
            case FaceEyesFeature.HVPE_FOC_300: return 300;
            case FaceEyesFeature.HVPE_FOC_330: return 330;
            default: return 0;
        }
    }

    static byte[] createImgTag(FaceEyesFeature face, Size size, int orient) {
        return createImgTag(face.facert, face.lefteye, face.righteye, size.width, size.height, orient);
    }

    static byte[] createImgTag(Rect face, Point left, Point right, int width, int height, int orient) {
        int[] coords = createImgCoords(face, left, right, width, height, orient);
        ByteBuffer tag = ByteBuffer.allocate(TAG_MAGIC.length + coords.length * 4).put(TAG_MAGIC);
        for (int v : coords) {
            tag.putInt(v);
        }
        return tag.array();
    }

    /**
     * Maps the face and eyes of a width x height image into the image rotated by orient degrees
     * clockwise, as extractJpegData rotates it.
     */
    static int[] createImgCoords(Rect face, Point left, Point right, int width, int height, int orient) {
        Matrix m = new Matrix();
        m.setRotate(orient);
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        m.postTranslate(-bounds.left, -bounds.top);
        float[] pts = {face.left, face.top, face.right, face.bottom, left.x, left.y, right.x, right.y};
        m.mapPoints(pts);
        int[] coords = new int[8];
        coords[0] = Math.round(Math.min(pts[0], pts[2]));
        coords[1] = Math.round(Math.min(pts[1], pts[3]));
        coords[2] = Math.round(Math.max(pts[0], pts[2]));
        coords[3] = Math.round(Math.max(pts[1], pts[3]));
        for (int i = 4; i < 8; i++) {
            coords[i] = Math.round(pts[i]);
        }
        return coords;
    }

    /**
     * Rotates by a positive rotation, encodes as JPEG at quality 100 and appends other when given.
     */
    static byte[] extractJpegData(Bitmap bm, int rotation, byte[] other, boolean release) {
        if (rotation > 0) {
            Bitmap rotated = rotateImg(bm, rotation);
            bm.recycle();
            bm = rotated;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        if (other != null && other.length > 0) {
            stream.write(other, 0, other.length);
        }
        if (release) {
            bm.recycle();
        }
        return stream.toByteArray();
    }

    static boolean invalidEye(FaceEyesFeature face) {
        return face.lefteye.x <= 0 || face.lefteye.y <= 0 || face.righteye.x <= 0 || face.righteye.y <= 0;
    }

    /**
     * The safe mode as the grade 2.2.25 reports: high 3, medium 2, low 1.
     */
    static int getGrade(FVSdk.FVSafeMode mode) {
        return FVSdk.FVSafeMode.values().length - mode.ordinal();
    }

    /**
     * The action as the step 2.2.25 reports, from 1 for blink.
     */
    static int getStep(FVSdk.FVLivingType type) {
        return type.ordinal() + 1;
    }

    static byte[] copyOf(byte[] data) {
        return Arrays.copyOf(data, data.length);
    }

    static Bitmap rotateImg(Bitmap bmp, int degrees) {
        if (degrees == 0) {
            return bmp;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    /**
     * Blacks out the margins of the crop that lie outside the card. border holds, for the corners
     * left-top, right-top, left-bottom and right-bottom, their distances to the crop's sides; a
     * side's margin is its smallest distance less width.
     */
    static Bitmap ocrBlackBorder(Bitmap bmp, int[] border, int width) {
        Bitmap result = bmp.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth(), h = result.getHeight();
        int left = Math.max(0, Math.min(border[0], border[4]) - width);
        int top = Math.max(0, Math.min(border[1], border[3]) - width);
        int right = Math.max(0, Math.min(border[2], border[6]) - width);
        int bottom = Math.max(0, Math.min(border[5], border[7]) - width);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, h - bottom, w, h, paint);
        canvas.drawRect(0, 0, left, h, paint);
        canvas.drawRect(w - right, 0, w, h, paint);
        return result;
    }
}
