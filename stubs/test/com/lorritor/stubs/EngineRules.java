package com.lorritor.stubs;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules by which the engine stand-in reads a frame. Each pixel is classed by the nearest of
 * these colours, within a distance of 60; any other colour is background:
 * <ul>
 * <li>SKIN: each connected skin area of at least 400 pixels is a face, its bounds the face rect;
 * faces are reported largest first.</li>
 * <li>EYE_OPEN, EYE_CLOSED: the two largest eye areas (9 pixels or more) inside a face rect are its
 * eyes, the left eye the one with the smaller x (then y). Both open: blink 1; one closed: 0; no
 * two eyes: -1.</li>
 * <li>Eye line: its angle gives the face orientation (nearest of 0, 90, 180, 270) and the roll (the
 * nearest 30 degrees), as HVPE_FOC_* codes. The eyes' midpoint, measured from the face centre
 * along the eye line, in face sizes, gives the yaw: below -0.15 HVPE_YAW_45 (left), below -0.07
 * HVPE_YAW_25, below 0.07 HVPE_YAW_0 (front), below 0.15 HVPE_YAW_N25, else HVPE_YAW_N45 (right).
 * Frontal score: 1 - 3 * |yaw offset| - |roll off the orientation| / 90, at least 0.</li>
 * <li>MOUTH: smile score is 200 * mouth width / face width, at most 100.</li>
 * <li>Sharpness: the largest luma step between neighbouring pixels in the face rect, times 100
 * (blur score); in the card box, divided by 10 (card blur score).</li>
 * <li>Quality: frontal * min(1, blur / 10000), halved when no eyes were seen (blink -1).</li>
 * <li>Backlit: the mean luma outside the face rect exceeds the face's by more than 60.</li>
 * <li>CARD: the largest card area is the ID card; an edge of it is found when it lies within 8% of
 * the box's size from the same edge of the box (the whole frame when no box is set).</li>
 * </ul>
 */
public class EngineRules {
    public static final int SKIN = 0xFFFFA040, EYE_OPEN = 0xFF000000, EYE_CLOSED = 0xFF804000,
            MOUTH = 0xFFFF0000, CARD = 0xFFA0D2FF;
    static final int[] PALETTE = {SKIN, EYE_OPEN, EYE_CLOSED, MOUTH, CARD};
    static final int OTHER = 0;

    final int width, height;
    final int[] argb;
    final int[] cls;

    EngineRules(int[] argb, int width, int height) {
        this.argb = argb;
        this.width = width;
        this.height = height;
        cls = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            cls[i] = classify(argb[i]);
        }
    }

    static int classify(int p) {
        for (int c : PALETTE) {
            int dr = ((p >> 16) & 0xff) - ((c >> 16) & 0xff);
            int dg = ((p >> 8) & 0xff) - ((c >> 8) & 0xff);
            int db = (p & 0xff) - (c & 0xff);
            if (dr * dr + dg * dg + db * db <= 3600) {
                return c;
            }
        }
        return OTHER;
    }

    static int luma(int p) {
        return (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
    }

    private boolean isEye(int c) {
        return c == EYE_OPEN || c == EYE_CLOSED;
    }

    /**
     * Connected areas of one colour class (both eye colours count as one) inside the rect, with
     * at least minArea pixels, largest first. Each is {left, top, right, bottom, area, x sum, y sum,
     * count of closed-eye pixels}.
     */
    List<int[]> areas(int colour, Rect in, int minArea) {
        boolean eye = colour == EYE_OPEN;
        boolean[] seen = new boolean[cls.length];
        List<int[]> found = new ArrayList<>();
        int[] queue = new int[cls.length];
        for (int y = in.top; y < in.bottom; y++) {
            for (int x = in.left; x < in.right; x++) {
                int start = y * width + x;
                if (seen[start] || !(eye ? isEye(cls[start]) : cls[start] == colour)) {
                    continue;
                }
                int[] a = {x, y, x + 1, y + 1, 0, 0, 0, 0};
                int head = 0, tail = 0;
                queue[tail++] = start;
                seen[start] = true;
                while (head < tail) {
                    int i = queue[head++];
                    int px = i % width, py = i / width;
                    a[0] = Math.min(a[0], px);
                    a[1] = Math.min(a[1], py);
                    a[2] = Math.max(a[2], px + 1);
                    a[3] = Math.max(a[3], py + 1);
                    a[4]++;
                    a[5] += px;
                    a[6] += py;
                    if (cls[i] == EYE_CLOSED) {
                        a[7]++;
                    }
                    int[] next = {px > in.left ? i - 1 : -1, px + 1 < in.right ? i + 1 : -1,
                            py > in.top ? i - width : -1, py + 1 < in.bottom ? i + width : -1};
                    for (int n : next) {
                        if (n >= 0 && !seen[n] && (eye ? isEye(cls[n]) : cls[n] == colour)) {
                            seen[n] = true;
                            queue[tail++] = n;
                        }
                    }
                }
                if (a[4] >= minArea) {
                    found.add(a);
                }
            }
        }
        found.sort((p, q) -> q[4] - p[4]);
        return found;
    }

    Rect frame() {
        return new Rect(0, 0, width, height);
    }

    List<Rect> faces() {
        List<Rect> faces = new ArrayList<>();
        for (int[] a : areas(SKIN, frame(), 400)) {
            faces.add(new Rect(a[0], a[1], a[2], a[3]));
        }
        return faces;
    }

    /**
     * The two eyes of the face, left first, or null.
     */
    int[][] eyes(Rect face) {
        Rect in = new Rect(face);
        if (!in.intersect(frame())) {
            return null;
        }
        List<int[]> eyes = areas(EYE_OPEN, in, 9);
        if (eyes.size() < 2) {
            return null;
        }
        int[] a = eyes.get(0), b = eyes.get(1);
        int ax = a[5] / a[4], ay = a[6] / a[4], bx = b[5] / b[4], by = b[6] / b[4];
        return ax < bx || (ax == bx && ay <= by) ? new int[][]{a, b} : new int[][]{b, a};
    }

    static Point centre(int[] eye) {
        return new Point(eye[5] / eye[4], eye[6] / eye[4]);
    }

    static double eyeAngle(Point l, Point r) {
        double a = Math.toDegrees(Math.atan2(r.y - l.y, r.x - l.x));
        return a < 0 ? a + 360 : a;
    }

    static int orientDegrees(double angle) {
        return (int) (Math.round(angle / 90) % 4) * 90;
    }

    /**
     * HVPE_FOC_* code of a multiple of 30 degrees.
     */
    static int focCode(int degrees) {
        int[] codes = {1, 5, 6, 2, 7, 8, 4, 9, 10, 3, 11, 12};
        return codes[((degrees / 30) % 12 + 12) % 12];
    }

    static double yawOffset(Rect face, Point l, Point r, int orient) {
        double ux = Math.cos(Math.toRadians(orient)), uy = Math.sin(Math.toRadians(orient));
        double mx = (l.x + r.x) / 2.0 - face.exactCenterX(), my = (l.y + r.y) / 2.0 - face.exactCenterY();
        return (mx * ux + my * uy) / (orient % 180 == 0 ? face.width() : face.height());
    }

    static int yawCode(double offset) {
        return offset < -0.15 ? 3 : offset < -0.07 ? 2 : offset < 0.07 ? 1 : offset < 0.15 ? 5 : 6;
    }

    static double frontal(Rect face, Point l, Point r) {
        double angle = eyeAngle(l, r);
        int orient = orientDegrees(angle);
        double roll = Math.abs(((angle - orient) % 360 + 540) % 360 - 180);
        return Math.max(0, 1 - 3 * Math.abs(yawOffset(face, l, r, orient)) - roll / 90);
    }

    int sharpness(Rect in) {
        Rect r = new Rect(in);
        if (!r.intersect(frame())) {
            return 0;
        }
        int max = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int l = luma(argb[y * width + x]);
                if (x + 1 < r.right) {
                    max = Math.max(max, Math.abs(l - luma(argb[y * width + x + 1])));
                }
                if (y + 1 < r.bottom) {
                    max = Math.max(max, Math.abs(l - luma(argb[(y + 1) * width + x])));
                }
            }
        }
        return max;
    }

    /**
     * Mean luma inside (inside true) or outside the rect.
     */
    int meanLuma(Rect rect, boolean inside) {
        long sum = 0;
        int n = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (rect.contains(x, y) == inside) {
                    sum += luma(argb[y * width + x]);
                    n++;
                }
            }
        }
        return n == 0 ? 0 : (int) (sum / n);
    }
}
