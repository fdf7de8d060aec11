/*
 * Detects a head roll toward the side chosen at construction, using the engine's pose estimate and
 * ModuleLiving.getRollDirection. A roll toward the other side throws PoseException to break off
 * the check. In high safe mode the match must also hold over consecutive frames, which callFPS
 * tracks.
 */
package com.evvemex.bsdk.pose;

import com.evvemex.bsdk.FVSdk;
import com.evvemex.bsdk.ModuleLiving;
import com.evvemex.bsdk.exception.PoseException;
import com.evvemex.bsdk.util.LogUtils;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.Vector;

/**
 * 歪头检测(头部朝左或者朝右倾斜)
 */
public class RollPose extends BasePose {
    private final FVSdk.FVLivingType type;
    private final int direction;

    protected RollPose(FVSdk.FVSafeMode mode, boolean toLeft) {
        super(mode);
        if (toLeft) {
            type = FVSdk.FVLivingType.FVLivingRollToLeft;
            direction = ModuleLiving.DIRECTION_LEFT;
        } else {
            type = FVSdk.FVLivingType.FVLivingRollToRight;
            direction = ModuleLiving.DIRECTION_RIGHT;
        }
        // Only high mode allocates fpsData, and onExecute uses it only in that mode.
        if (mode == FVSdk.FVSafeMode.FVSafeHighMode) {
            fpsData = new Vector<>(MIN_FPS_POSE);
        }
    }

    @Override
    public FVSdk.FVLivingType getType() {
        return type;
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected void onPreExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData) {
        // The boolean result is not checked here; with isPretreat set, onExecute skips its own
        // estimate and reads eyesData as it is.
        faceGrabber.PoseEstimation(imageBuffer, eyesData);
    }

    @Override
    protected boolean onExecute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation) {
        if (!isPretreat) {
            if (!faceGrabber.PoseEstimation(imageBuffer, eyesData)) {
                return false;
            }
        }
        int dir = ModuleLiving.getRollDirection(eyesData, screenOrientation, safeMode);
        LogUtils.debug(TAG, "roll dir:%d", dir);
        // Only the opposite side throws; a dir that is neither left nor right just gives false.
        boolean result = dir == direction;
        // 检测到反方向歪头则中断
        if (!result && (dir == ModuleLiving.DIRECTION_LEFT || dir == ModuleLiving.DIRECTION_RIGHT)) {
            LogUtils.debug(TAG, "roll=%d,direction=%d,orientation=%d", eyesData.faceroll, direction, screenOrientation);
            throw new PoseException("Interrupted for roll direction");
        }
        if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
            callFPS(dir, result);
            // Example with MIN_FPS_POSE 3: three matches in a row return true on the third. A
            // fourth match in a row makes the size 4 and returns false, and a miss restarts the
            // count.
            result = fpsData.size() == MIN_FPS_POSE;
        }
        return result;
    }
}
