package com.lorritor.stubs;

import android.graphics.Point;
import android.graphics.Rect;

import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native facegrabber library: every answer is read from the frame's pixels by
 * the rules of EngineRules.
 */
@Implements(FaceGrabber.class)
public class ShadowFaceGrabber {

    @Implementation
    protected boolean Create(int mode, String path) {
        return true;
    }

    @Implementation
    protected boolean Release() {
        return true;
    }

    @Implementation
    protected boolean SetGrabberParam(int mode, int tmpltw, int tmplth) {
        return true;
    }

    /**
     * Fills at most the array's length, largest faces first, and returns how many it filled.
     */
    @Implementation
    protected int FaceDetection(ImageBuffer image, FaceEyesFeature[] faceeyeArr, int maxface) {
        EngineRules rules = ShadowImageBuffer.rules(image);
        List<Rect> faces = rules.faces();
        int found = Math.min(faces.size(), faceeyeArr.length);
        for (int i = 0; i < found; i++) {
            FaceEyesFeature face = faceeyeArr[i];
            face.facert.set(faces.get(i));
            int[][] eyes = rules.eyes(face.facert);
            face.faceorient = eyes == null ? FaceEyesFeature.HVPE_FOC_0
                    : EngineRules.focCode(EngineRules.orientDegrees(
                    EngineRules.eyeAngle(EngineRules.centre(eyes[0]), EngineRules.centre(eyes[1]))));
        }
        return found;
    }

    @Implementation
    protected boolean EyeDetection(ImageBuffer image, FaceEyesFeature faceeyes) {
        int[][] eyes = ShadowImageBuffer.rules(image).eyes(faceeyes.facert);
        if (eyes == null) {
            return false;
        }
        faceeyes.lefteye.set(EngineRules.centre(eyes[0]).x, EngineRules.centre(eyes[0]).y);
        faceeyes.righteye.set(EngineRules.centre(eyes[1]).x, EngineRules.centre(eyes[1]).y);
        return true;
    }

    @Implementation
    protected boolean PoseEstimation(ImageBuffer image, FaceEyesFeature faceeyes) {
        int[][] eyes = ShadowImageBuffer.rules(image).eyes(faceeyes.facert);
        if (eyes == null) {
            return false;
        }
        Point l = EngineRules.centre(eyes[0]), r = EngineRules.centre(eyes[1]);
        double angle = EngineRules.eyeAngle(l, r);
        int orient = EngineRules.orientDegrees(angle);
        faceeyes.faceroll = EngineRules.focCode((int) Math.round(angle / 30) * 30);
        faceeyes.faceyaw = EngineRules.yawCode(EngineRules.yawOffset(faceeyes.facert, l, r, orient));
        return true;
    }

    @Implementation
    protected int BlinkDetection(ImageBuffer image, FaceEyesFeature eyes) {
        int[][] found = ShadowImageBuffer.rules(image).eyes(eyes.facert);
        if (found == null) {
            return -1;
        }
        return found[0][7] * 2 > found[0][4] || found[1][7] * 2 > found[1][4] ? 0 : 1;
    }

    @Implementation
    protected int SmileDetection(ImageBuffer image, FaceEyesFeature eyes) {
        EngineRules rules = ShadowImageBuffer.rules(image);
        Rect in = new Rect(eyes.facert);
        if (!in.intersect(rules.frame())) {
            return 0;
        }
        List<int[]> mouths = rules.areas(EngineRules.MOUTH, in, 4);
        return mouths.isEmpty() ? 0 : Math.min(100, 200 * (mouths.get(0)[2] - mouths.get(0)[0]) / eyes.facert.width());
    }

    @Implementation
    protected byte[] ExtractFaceData(ImageBuffer image, FaceEyesFeature faceeyes) {
        EngineRules rules = ShadowImageBuffer.rules(image);
        Rect face = new Rect(faceeyes.facert);
        if (!face.intersect(rules.frame())) {
            return null;
        }
        byte[] data = new byte[256];
        for (int i = 0; i < 256; i++) {
            int x = face.left + (i % 16) * face.width() / 16, y = face.top + (i / 16) * face.height() / 16;
            data[i] = (byte) EngineRules.luma(rules.argb[y * rules.width + x]);
        }
        return data;
    }

    @Implementation
    protected float GetFrontalScore(ImageBuffer image, FaceEyesFeature faceeyes) {
        int[][] eyes = ShadowImageBuffer.rules(image).eyes(faceeyes.facert);
        return eyes == null ? 0 : (float) EngineRules.frontal(faceeyes.facert, EngineRules.centre(eyes[0]), EngineRules.centre(eyes[1]));
    }

    @Implementation
    protected int GetBlurScore(ImageBuffer image, FaceEyesFeature faceeyes) {
        return ShadowImageBuffer.rules(image).sharpness(faceeyes.facert) * 100;
    }

    @Implementation
    protected float IsQualifiedFace(float frontalscore, float blurscore, float lightscore) {
        return frontalscore * Math.min(1f, blurscore / 10000f) * (lightscore < 0 ? 0.5f : 1f);
    }

    @Implementation
    protected boolean IsBacklighting(ImageBuffer image, FaceEyesFeature faceeyes) {
        EngineRules rules = ShadowImageBuffer.rules(image);
        Rect face = faceeyes.facert;
        return !face.isEmpty() && rules.meanLuma(face, false) - rules.meanLuma(face, true) > 60;
    }
}
