package com.lorritor.stubs;

import android.graphics.Rect;

import com.norlelor.CIDBackGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native cidbdgrabber library: finds the ID card by the CARD rule of
 * EngineRules. The default box is centred, 80% of the frame wide, in the card's 1.58 aspect.
 */
@Implements(CIDBackGrabber.class)
public class ShadowCIDBackGrabber {
    @RealObject
    private CIDBackGrabber real;
    /** The engine's own box, which reset() of the Java fields leaves alone. */
    private final Rect box = new Rect();

    @Implementation
    protected boolean create() {
        return true;
    }

    @Implementation
    protected boolean release() {
        return true;
    }

    @Implementation
    protected boolean setBox(int detWidth, int detHeight, Rect box) {
        if (box.left < 0 || box.top < 0 || box.right > detWidth || box.bottom > detHeight || box.isEmpty()) {
            return false;
        }
        this.box.set(box);
        return true;
    }

    @Implementation
    protected boolean getBox(int wscale, int hscale, int orient) {
        int w = wscale * 8 / 10, h = Math.min(hscale * 8 / 10, (int) (w / 1.58f));
        box.set((wscale - w) / 2, (hscale - h) / 2, (wscale + w) / 2, (hscale + h) / 2);
        real.boxRect.set(box);
        return true;
    }

    @Implementation
    protected float getBlurScore(ImageBuffer imageRGB) {
        EngineRules rules = ShadowImageBuffer.rules(imageRGB);
        return rules.sharpness(box(rules)) / 10f;
    }

    @Implementation
    protected boolean borderDetec(ImageBuffer imageRGB, int minMargin) {
        return findCard(ShadowImageBuffer.rules(imageRGB));
    }

    @Implementation
    protected boolean cardDetect(ImageBuffer imageRGB, int orient, boolean gray, int minw, int minh) {
        return findCard(ShadowImageBuffer.rules(imageRGB));
    }

    private Rect box(EngineRules rules) {
        return box.isEmpty() ? rules.frame() : box;
    }

    private boolean findCard(EngineRules rules) {
        real.edges.setEmpty();
        List<int[]> cards = rules.areas(EngineRules.CARD, rules.frame(), 400);
        if (cards.isEmpty()) {
            return false;
        }
        int[] c = cards.get(0);
        Rect box = box(rules);
        int tw = box.width() * 8 / 100, th = box.height() * 8 / 100;
        real.edges.left = Math.abs(c[0] - box.left) <= tw;
        real.edges.right = Math.abs(c[2] - box.right) <= tw;
        real.edges.top = Math.abs(c[1] - box.top) <= th;
        real.edges.bottom = Math.abs(c[3] - box.bottom) <= th;
        real.leftTop.set(c[0], c[1]);
        real.rightTop.set(c[2], c[1]);
        real.leftBottom.set(c[0], c[3]);
        real.rightBottom.set(c[2], c[3]);
        return real.edges.left && real.edges.right && real.edges.top && real.edges.bottom;
    }
}
