/*
 * Draws 640 by 480 ARGB frames in the colours EngineRules defines, for tests to feed to cameras
 * and HTTP calls. Face is a chained builder; face() paints a background and draws each Face as a
 * skin square with two eye squares and an optional mouth bar. card() draws a card rectangle with
 * text bars and, on the front, a small face. blurred() softens a frame by scaling it down and up.
 * nv21() and jpeg() turn any frame into the bytes the camera callbacks and uploads take.
 */
package com.lorritor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.norlelor.utility.ImageBuffer;

import java.io.ByteArrayOutputStream;

/**
 * Draws frames by the engine stand-in's rules (EngineRules): faces, eyes, mouths and ID cards.
 */
public class Frames {
    /**
     * All frames are W by H; GREY is the default background and the colour card() paints around
     * the card.
     */
    public static final int W = 640, H = 480, GREY = 0xFF404040, WHITE = 0xFFFFFFFF;

    /**
     * One face: centre, size, eye-line angle, yaw shift (in face sizes), closed eyes, mouth width
     * (in face sizes), background.
     */
    public static class Face {
        /**
         * Defaults to a 200-pixel face centred in the frame with its eye line level.
         */
        public int cx = W / 2, cy = H / 2, size = 200, angle;
        /**
         * yaw and mouth are fractions of size; a mouth of 0 draws no mouth.
         */
        public float yaw, mouth;
        public boolean closed;
        public int background = GREY;

        public static Face front() {
            return new Face();
        }

        public Face angle(int a) { angle = a; return this; }
        public Face yaw(float y) { yaw = y; return this; }
        public Face closed() { closed = true; return this; }
        public Face mouth(float m) { mouth = m; return this; }
        public Face at(int x, int y, int s) { cx = x; cy = y; size = s; return this; }
        public Face on(int colour) { background = colour; return this; }
    }

    /**
     * Only the first face's background is used; with no faces the frame is plain grey and
     * faceless, and later faces are drawn over earlier ones.
     */
    public static Bitmap face(Face... faces) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(faces.length == 0 ? GREY : faces[0].background);
        for (Face f : faces) {
            draw(canvas, f);
        }
        return bmp;
    }

    /**
     * The skin square is drawn before the rotation, so only the eyes and mouth turn about the
     * centre; save and restore keep the rotation from reaching later drawing on the same canvas.
     */
    static void draw(Canvas canvas, Face f) {
        Paint paint = new Paint();
        float h = f.size / 2f;
        paint.setColor(EngineRules.SKIN);
        canvas.drawRect(f.cx - h, f.cy - h, f.cx + h, f.cy + h, paint);
        canvas.save();
        canvas.rotate(f.angle, f.cx, f.cy);
        // For the default face at (320, 240) with size 200: eyes are 20-pixel squares centred 40
        // pixels either side and 30 pixels up, at (280, 210) and (360, 210); a yaw of 0.2 moves
        // both 40 pixels right.
        float eye = f.size * 0.05f, shift = f.yaw * f.size, up = f.size * 0.15f, apart = f.size * 0.2f;
        paint.setColor(f.closed ? EngineRules.EYE_CLOSED : EngineRules.EYE_OPEN);
        for (float side : new float[]{-apart, apart}) {
            float ex = f.cx + shift + side, ey = f.cy - up;
            canvas.drawRect(ex - eye, ey - eye, ex + eye, ey + eye, paint);
        }
        // The mouth sits 1.5 times the eye offset below centre and is 6% of size tall: a mouth of
        // 0.6 on size 200 spans x 260 to 380 and y 285 to 297, without the yaw shift.
        if (f.mouth > 0) {
            paint.setColor(EngineRules.MOUTH);
            float mw = f.mouth * f.size / 2;
            canvas.drawRect(f.cx - mw, f.cy + up * 1.5f, f.cx + mw, f.cy + up * 1.5f + f.size * 0.06f, paint);
        }
        canvas.restore();
    }

    /**
     * An ID card filling the rect, with text bars, and the holder's face on the front side.
     */
    public static Bitmap card(Rect rect, boolean front) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(GREY);
        Paint paint = new Paint();
        paint.setColor(EngineRules.CARD);
        canvas.drawRect(rect, paint);
        paint.setColor(0xFF000000);
        for (int i = 1; i <= 3; i++) {
            // Three black bars 6 pixels tall, at 40, 80 and 120 pixels below the card's top, from
            // 20 pixels in to the card's middle.
            canvas.drawRect(rect.left + 20, rect.top + i * 40, rect.left + rect.width() / 2, rect.top + i * 40 + 6, paint);
        }
        if (front) {
            // The portrait is a third of the card's height and centred at its right edge minus
            // that size: for FlowsTest.BOX that is 145 pixels, centred at (313, 240).
            int size = rect.height() / 3;
            draw(canvas, Face.front().at(rect.right - size, rect.centerY(), size));
        }
        return bmp;
    }

    /**
     * Smears every edge over about eight pixels.
     */
    public static Bitmap blurred(Bitmap bmp) {
        // Integer division gives an 80 by 60 copy for a full frame, and filtering on both scalings
        // smears the edges.
        Bitmap small = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 8, bmp.getHeight() / 8, true);
        return Bitmap.createScaledBitmap(small, bmp.getWidth(), bmp.getHeight(), true);
    }

    public static byte[] nv21(Bitmap bmp) {
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        // The row stride equals the width, so argb holds the pixels row by row with no padding.
        bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // The pixels are encoded by ShadowImageBuffer using ImageBuffer's HVII_NV21 format
        // constant.
        return ShadowImageBuffer.encode(argb, bmp.getWidth(), bmp.getHeight(), ImageBuffer.HVII_NV21);
    }

    public static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the drawn colours close to their values after compression.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
