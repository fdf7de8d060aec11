/*
 * Base of the liveness actions built by makeList from a list of types, each driven frame by frame
 * through the states ready, doing, delay and end by calls to start, delay and end. isTimeout and
 * isDelay are polled as time passes. On a frame, preExecute may run the engine first and set
 * isPretreat, so that the following execute reuses that result; execute clears the flag again.
 * Subclasses supply the type and the reset, pre-execute and execute hooks. callFPS keeps a run of
 * matching frames in fpsData for subclasses that allocate it.
 */
package com.evvemex.bsdk.pose;

import com.evvemex.bsdk.FVSdk;
import com.evvemex.bsdk.ModuleLiving;
import com.evvemex.bsdk.util.LogUtils;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.List;
import java.util.Vector;

/**
 * 动作检测基类
 */
public abstract class BasePose {
    protected static final String TAG = "FacePose";
    /**
     * Number of matching frames in a row that a subclass using fpsData needs, as RollPose in high
     * mode.
     */
    protected static final int MIN_FPS_POSE = 3;
    private static final long DEFAULT_DELAY = 1000L;
    private static final long DEFAULT_TIMEOUT = 5000L;
    private static final int STATE_READY = 0, STATE_DOING = 1, STATE_DELAY = 2, STATE_END = 3;
    protected FVSdk.FVSafeMode safeMode;
    protected Vector<Integer> fpsData;
    protected boolean isPretreat;
    /**
     * All in milliseconds. timeout and delay are lengths; timeoutTime and scheduleTime are
     * absolute deadlines, and a timeoutTime of 0 means no deadline is set. countdown is the last
     * remaining time computed by start, delay, isDelay or isTimeout.
     */
    protected long timeout, timeoutTime, delay, scheduleTime, countdown;
    protected boolean gammaRunning;
    protected int state;

    /**
     * 构造方法
     *
     * @param mode 安全模式
     */
    protected BasePose(FVSdk.FVSafeMode mode) {
        safeMode = mode;
        state = STATE_READY;
        delay = DEFAULT_DELAY;
        timeout = DEFAULT_TIMEOUT;
    }

    /**
     * 创建动作列表
     *
     * @param types 动作类型列表
     * @param mode  安全模式
     * @param one   公共时间参数(如果为null，则使用默认时间)
     * @return 返回受检测动作
     */
    public static BasePose[] makeList(List<FVSdk.FVLivingType> types, FVSdk.FVSafeMode mode, BasePose one) {
        // Only timeout and delay are copied from the template; its state and its other fields are
        // ignored.
        BasePose[] list = makeList(types, mode, null, null);
        if (one != null) {
            for (BasePose item : list) {
                item.timeout = one.timeout;
                item.delay = one.delay;
            }
        }
        return list;
    }

    /**
     * 创建动作列表
     *
     * @param types   动作类型列表
     * @param mode    安全模式
     * @param timeout 超时时间(与delay均为-1则使用默认值)
     * @param delay   预留时间(与timeout均为-1则使用默认值)
     * @return 返回受检测动作
     */
    public static BasePose[] makeList(List<FVSdk.FVLivingType> types, FVSdk.FVSafeMode mode, long timeout, long delay) {
        BasePose[] poses = makeList(types, mode, null, null);
        // Both values are applied when either is above -1. Example: (8000, -1) gives timeout 8000
        // and delay -1.
        if (timeout > -1 || delay > -1) {
            for (BasePose item : poses) {
                item.timeout = timeout;
                item.delay = delay;
            }
        }
        return poses;
    }

    /**
     * 创建动作列表
     *
     * @param types    动作类型列表
     * @param mode     安全模式
     * @param timeouts 超时时间(为null则使用默认值)
     * @param delays   预留时间(为null则使用默认值)
     * @return 返回受检测动作
     */
    public static BasePose[] makeList(List<FVSdk.FVLivingType> types, FVSdk.FVSafeMode mode, List<Long> timeouts, List<Long> delays) {
        // timeouts and delays are read at the same index as types. A type that matches no branch
        // below leaves its slot null.
        BasePose[] list = new BasePose[types.size()];
        FVSdk.FVLivingType type;
        for (int i = 0; i < list.length; i++) {
            type = types.get(i);
            if (type == FVSdk.FVLivingType.FVLivingBlink) {
                list[i] = new BlinkPose(mode);
            } else if (type == FVSdk.FVLivingType.FVLivingFaceToLeft) {
                list[i] = new YawPose(mode, true);
            } else if (type == FVSdk.FVLivingType.FVLivingFaceToRight) {
                list[i] = new YawPose(mode, false);
            } else if (type == FVSdk.FVLivingType.FVLivingRollToLeft) {
                list[i] = new RollPose(mode, true);
            } else if (type == FVSdk.FVLivingType.FVLivingRollToRight) {
                list[i] = new RollPose(mode, false);
            } else if (type == FVSdk.FVLivingType.FVLivingShake) {
                list[i] = new ShakePose(mode);
            } else if (type == FVSdk.FVLivingType.FVLivingSmile) {
                list[i] = new SmilePose(mode);
            }
            if (timeouts != null) {
                list[i].timeout = timeouts.get(i);
            }
            if (delays != null) {
                list[i].delay = delays.get(i);
            }
        }
        return list;
    }

    /**
     * @return 该检测的类型
     */
    public abstract FVSdk.FVLivingType getType();

    /**
     * 重置
     */
    public final void reset() {
        // fpsData may be null here, since only some subclasses allocate it.
        if (fpsData != null) {
            fpsData.removeAllElements();
        }
        state = STATE_READY;
        isPretreat = false;
        // With timeoutTime cleared, the next isTimeout call sets a fresh deadline instead of
        // comparing against the old one.
        scheduleTime = timeoutTime = 0;
        onReset();
    }

    /**
     * 开始检测前执行算法检测，以便在检测期间引用这一次结果，该算法支持在子类中实现
     */
    public final void preExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData) {
        onPreExecute(faceGrabber, imageBuffer, eyesData);
        // The flag makes the next execute reuse what onPreExecute stored instead of calling the
        // engine again.
        isPretreat = true;
    }

    /**
     * 执行动作检测
     *
     * @param module      活体检测管理器
     * @param faceGrabber 算法引擎
     * @param imageBuffer 需要检测的图片数据
     * @param eyesData    人脸特征
     * @return true 匹配该动作方向, false不匹配
     */
    public final boolean execute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation) {
        boolean result = onExecute(module, faceGrabber, imageBuffer, eyesData, screenOrientation);
        // Cleared after every execute, so a stored pre-result serves one frame only.
        isPretreat = false;
        return result;
    }

    /**
     * 设置时间参数
     *
     * @param timeout 最晚截止时间
     * @param delay   预留时间
     */
    public void setTime(long timeout, long delay) {
        this.timeout = timeout;
        this.delay = delay;
    }

    /**
     * 闪光灯启动
     */
    public void setGammaRunning(boolean gammaRunning) {
        this.gammaRunning = gammaRunning;
    }

    /**
     * @return 当前状态
     */
    public int getState() {
        return state;
    }

    /**
     * @return 是否已经重置、待用状态(当前活体未进入检测即是该状态)
     */
    public boolean isReady() {
        return state == STATE_READY;
    }

    /**
     * @return 是否已经进入检测状态(该状态下动作检测是有效的)
     */
    public boolean isStart() {
        return state == STATE_DOING;
    }

    /**
     * @return 是否已经结束了检测状态，只有为true时才能获取到结果值
     */
    public boolean isEnd() {
        return state == STATE_END;
    }

    /**
     * @return 是否已经处于延迟状态(即已经检测到某个动作个，等待一段时间后才返回结果，用户可以在这等待时间做一些事情)
     */
    public boolean isDelay() {
        if (state == STATE_DELAY) {
            // countdown goes negative once scheduleTime has passed, and the method then returns
            // false.
            countdown = scheduleTime - System.currentTimeMillis();
            return System.currentTimeMillis() < scheduleTime;
        }
        return false;
    }

    /**
     * @return 是否已经达到超时时间
     */
    public boolean isTimeout() {
        // The first call after reset sets the deadline to timeout ms from now and returns false.
        // Example: timeout 5000 first polled at t=1000 gives a deadline of 6000, and a poll at
        // 6001 returns true with countdown -1.
        if (timeoutTime == 0) {
            timeoutTime = System.currentTimeMillis() + timeout;
            return false;
        }
        countdown = timeoutTime - System.currentTimeMillis();
        LogUtils.debug(TAG, "timeout=%d", timeout);
        return System.currentTimeMillis() > timeoutTime;
    }

    /**
     * @return 在开始检测后的倒计时
     */
    public long getCountDown() {
        return countdown;
    }

    /**
     * 开始检测的动作主程序
     */
    public void start() {
        state = STATE_DOING;
        countdown = timeout;
        // start and delay both set a new deadline, so the timeout counts from the later of the two
        // calls.
        timeoutTime = System.currentTimeMillis() + timeout;
    }

    /**
     * 结束动作检测(结束后才能获取该动作的检测结果)
     */
    public void end() {
        state = STATE_END;
    }

    /**
     * 延迟一段时间后结束动作检测
     */
    public void delay() {
        state = STATE_DELAY;
        countdown = delay;
        // Example with the defaults: delay() at t=0 sets scheduleTime 1000 and timeoutTime 5000,
        // and isDelay stays true until t=1000.
        scheduleTime = System.currentTimeMillis() + delay;
        timeoutTime = System.currentTimeMillis() + timeout;
    }

    /**
     * 统计指定数据的出现次数
     *
     * @param data    指定的数据
     * @param isSaved 是否需要保存
     */
    protected void callFPS(int data, boolean isSaved) {
        // A match appends and a miss clears the run, so fpsData.size() counts consecutive matches
        // since the last miss; fpsData must already be allocated.
        if (isSaved) {
            fpsData.addElement(data);
        } else if (!fpsData.isEmpty()) {
            fpsData.removeAllElements();
        }
    }

    /**
     * 重置方法
     */
    protected abstract void onReset();

    /**
     * 开始检测前执行算法检测
     */
    protected abstract void onPreExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData);

    /**
     * 执行动作检测方法
     */
    protected abstract boolean onExecute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation);
}
