/*
 * Gives one entry point that loads the native library, keeps one lazily built module per feature
 * and forwards frames to it. The features are liveness checks, multi-face extraction, portrait
 * cropping, ID-card capture and video checks. For each module, the parameter setter or the
 * callback setter, whichever runs first, builds the module and the other updates it, so the two
 * may be called in either order. Liveness, ID-card and video calls throw a RuntimeException while
 * their module is missing, and their frame-based calls also demand an attached callback. release
 * drops every module.
 */
package com.evvemex.bsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.android.snetjob.JobRequest;
import com.android.snetjob.code.JobControl;
import com.norlelor.FaceEyesFeature;
import com.norlelor.utility.Edges;
import com.norlelor.utility.Size;

import java.util.List;

public class FVSdk {
	private ModuleVideo videoModule;
	private ModuleLiving livingModule;
	private ModuleIdCard idCardModule;
	private ModuleExtract2 extractModule2;
	private ModuleExtract extractModule;

	private boolean isInited;

	static {
		// Runs once when the class is first used, so the native loadAppInfo is bound before init
		// can call it.
		System.loadLibrary("facebsdk");
	}

	private static FVSdk instance;
	/**
	 * Lazily creates the shared instance on the first call; later calls return that same object
	 * until destory clears it.
	 */
	public static FVSdk getDefault() {
		if (instance == null) {
			instance = new FVSdk();
		}
		return instance;
	}
	/**
	 * Releases every module of the shared instance and clears it, so the next getDefault builds a
	 * fresh SDK with no modules.
	 */
	public static void destory() {
		if (instance!=null) {
			instance.release();
		}
		instance = null;
	}

	public String getVersion() {
		return "4.6";
	}

	private native boolean loadAppInfo(String appinfo);

	/**
	 * Returns early when isInited is set; otherwise it rejects a null or empty appinfo with a
	 * RuntimeException and hands the string to native code. The native result is not consulted, so
	 * any call that gets past the check returns true.
	 */
	public boolean init(Context context, String appinfo) {
		if (isInited) {
			return true;
		}
		if (TextUtils.isEmpty(appinfo)) {
			throw new RuntimeException("the param appinfo is empty.");
		}
		loadAppInfo(appinfo);
		return true;
	}

	/**
	 * Default JPEG quality for portrait crops, read by extractPortrait and extractPortrait2 on
	 * each call, so a change applies from the next frame. No range check is made here;
	 * ModuleExtract passes it to YuvImage.compressToJpeg, which takes 0 to 100.
	 */
	int jpgQuality = 70;
	public void setJpgQuality(int jpgQuality){
		this.jpgQuality = jpgQuality;
	}


	public void setLivingParams(FVSafeMode safeMode) {
		// Shorthand that uses a timeout of 5000, a delay of 1000 and the advanced living mode.
		setLivingParams(safeMode, 5000, 1000, FVLivingMode.FVLivingAdvancedMode);
	}

	public void setLivingParams(FVSafeMode safeMode,
			long timeout,
			long delay,
			FVLivingMode livingMode) {
		// Builds the liveness module without a callback if setLivingCallback has not run; a later
		// setLivingCallback then attaches one.
		if (livingModule == null) {
			livingModule = new ModuleLiving(this, null);
		}

		livingModule.setParam(timeout, delay, livingMode, safeMode);
	}

	public interface FVLivingCallback {
		void onFaceLocation(FVSdk sdk, Rect rect, Point pleft, Point pright);
		void onBeginLiving(FVSdk sdk, FVLivingType type, boolean backlighting);
		void onEndLiving(FVSdk sdk, FVLivingType type, FVLivingType nexttype, boolean backlighting, byte[] photo);
		void onFinishLiving(FVSdk sdk, FVLivingResult result, byte[] bestface);
		void onBacklighting(FVSdk sdk, boolean backlighting);
		void onBacklightingBC(FVSdk sdk, int ambientBrightness, Rect rect);
	}

	public interface FVLoginCallback {
		void onFaceScanning(FVSdk sdk, byte[] facephoto);
	}

	public enum FVLivingMode {
		FVLivingFastMode,
		FVLivingBaseMode,
		FVLivingStandardMode,
		FVLivingAdvancedMode,
		FVLivingCustomedMode
	}

	public enum FVLivingType {
		FVLivingBlink,
		FVLivingSmile,
		FVLivingFaceToLeft,
		FVLivingFaceToRight,
		FVLivingRollToLeft,
		FVLivingRollToRight,
		FVLivingShake
	}

	public enum FVLivingResult {
		FVLivingSucceed,
		FVLivingFailure,
		FVLivingException,
		FVLivingNoPermission,
		FVLivingNotFoundFace,
		FVLivingTimeout;
	}

	public enum FVSafeMode {
		FVSafeHighMode,
		FVSafeMediumMode,
		FVSafeLowMode;
	}

	public void setLivingCallback(FVLivingCallback callback) {
		if (livingModule == null) {
			livingModule = new ModuleLiving(this, callback);
		} else {
			livingModule.setCallback(callback);
		}
	}

	public void setLoginCallback(FVLoginCallback callback){
		livingModule.setLoginCallback(callback);
	}

	public void setLivingTypeCustomize(List<FVLivingType> type/*活体动作类型*/,
									   List<Long> timeout/*限定时间*/,
									   List<Long> delay/*截图时间*/) {
		// setLivingCallback also builds the module, so either setter satisfies this check despite
		// the message.
		if (livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}

		// A null timeout or delay list skips its length check; a non-null one must hold one entry
		// per action type, so three types need three timeouts.
		if (timeout!=null && timeout.size()!=type.size()) {
			throw new RuntimeException("参数type和timeout的长度不一致");
		}

		if (delay!=null && delay.size()!=type.size()) {
			throw new RuntimeException("参数type和delay的长度不一致");
		}

		livingModule.setCustomedLivingTypes(type, timeout, delay);
	}

	public void setLivingTimes(FVLivingType type/*活体动作类型*/,
							   long timeout/*限制时间*/,
							   long delay/*拍照时间*/) {
		if (livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}
		livingModule.setLivingTimes(type, timeout, delay);
	}

	public interface FVExtract2Callback {
		void onFaceLocation(FVSdk sdk, FaceEyesFeature[] eyes);
		void onFaceResult(FVSdk sdk, int trackId, byte[] bestface, int[] faceCoords);
	}

	public enum FVExtract2OutputMode {
		FVOnlyMaxScore,
		FVOnlyBigFace,
		FVOnlyCenterFace
	}

	public enum FVExtract2OutputFDMode {
		FVNoFaceData,
		FVIntegrateFaceData,
		FVSeparateFaceData
	}

	public void setExtract2Params(
			FVExtract2OutputMode outputMode,       //图片输出原则
			FVExtract2OutputFDMode outputFaceDataMode,  //脸部特征数据输出
			int maxDetectNumber/*做多能检测的人脸数量*/,
			long interval/*间隔时间*/) {

		if (extractModule2 == null) {
			extractModule2 = new ModuleExtract2(this, null);
		}
		extractModule2.setParam(outputMode, outputFaceDataMode, maxDetectNumber, interval);
	}

	public void setExtract2Callback(FVExtract2Callback callback) {
		if (extractModule2 == null) {
			extractModule2 = new ModuleExtract2(this, callback);
		} else {
			extractModule2.setCallback(callback);
		}
	}

	public enum FVVideoFilter {
		FVVideoNoFilter,
		FVVideoSucc,
		FVVideoFail
	}

	public interface FVVideoCallback {
		FVVideoFilter onVideoScore(FVSdk sdk, float score);
		void onVideoResult(FVSdk sdk, Bitmap avgFace, int softPoint, int limitPoint, int frameCount);
	}

	public void setVideoParams(String path, int space) {
		if (videoModule == null) {
			videoModule = new ModuleVideo(this, null);
		}
		videoModule.setParam(path, space);
	}

	public void setVideoCallback(FVVideoCallback callback) {
		if (videoModule == null) {
			videoModule = new ModuleVideo(this, callback);
		} else {
			videoModule.setCallback(callback);
		}
	}

	/**
	 * Each module gets its own release before its reference is dropped. Afterwards liveness,
	 * ID-card and video calls throw until their setters run again, while the portrait methods
	 * rebuild their modules on demand.
	 */
	public void release() {
		if (livingModule!=null) {
			livingModule.release();
		}
		if (extractModule!=null) {
			extractModule.release();
		}
		if (idCardModule!=null) {
			idCardModule.release();
		}
		if (extractModule2 != null) {
			extractModule2.release();
		}
		if (videoModule != null) {
			videoModule.release();
		}

		livingModule = null;
		extractModule = null;
		idCardModule = null;
		extractModule2 = null;
		videoModule = null;
	}

	public void detectLiving(byte[] frame, Size size, int orientation, boolean restart) {
		if (livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}

		// With restart set, the module is reset and the callback check is skipped; otherwise a
		// callback must already be attached. In both cases the frame then goes to the module.
		if (restart) {
			livingModule.reset();
		} else if (!livingModule.isSetCallBack()) {
			throw new RuntimeException("please call setCallback method");
		}

		livingModule.execute(frame, size, orientation);
	}

	/**
	 * Resets the liveness state without feeding a frame.
	 */
	public void detectLivingRestart(){
		if (livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}
		livingModule.reset();
	}

	public void detectLiving(byte[] frame, Size size, int orientation) {
		if (livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}

		if (!livingModule.isSetCallBack()) {
			throw new RuntimeException("please call setCallback method");
		}

		livingModule.execute(frame, size, orientation);
	}

	/**
	 * Unlike detectLiving, this needs no callback and returns whatever the module's face-data
	 * extraction reports for this one frame.
	 */
	public boolean detectLivingFaceData(byte[] frame, Size size, int orientation) {
		if (livingModule == null) {
			throw new RuntimeException("please call setLivingParams method first");
		}
		return livingModule.extractionFaceData(frame, size, orientation);
	}


	/**
	 * Keeps one ModuleExtract for the life of this SDK, so its detector and buffer are reused
	 * across frames; null means no single large enough face was found.
	 */
	public Bitmap extractPortrait(byte[] frame, Size size, int orientation) {
		if (extractModule == null) {
			extractModule = new ModuleExtract();
		}
		return extractModule.execute(frame, size, orientation, jpgQuality);
	}
	/**
	 * Static variant that builds and releases its own detector on each call, so it needs neither
	 * an instance nor init.
	 */
	public static Bitmap extractPortrait(Bitmap bmp) {
		return ModuleExtract.extractPortrait(bmp);
	}

	/**
	 * A newly built module is not reset even when restart is set; restart only resets one that
	 * already exists. The one-argument constructor attaches no callback.
	 */
	public void extractPortrait2(int frameId, byte[] frame, Size size, int orientation, boolean restart) {
		if (extractModule2 == null) {
			extractModule2 = new ModuleExtract2(this);
		} else if (restart) {
			extractModule2.reset();
		}

		extractModule2.execute(frameId, frame, size, orientation, jpgQuality);
	}


	public enum FVOcrMode {
		FVOcrQuality,
		FVOcrSpeed
	}

	public interface FVIdCardCallback {
		void onFaceLocation(FVSdk sdk, Rect faceRect, Point pLeft, Point pRight);
		void onIdCardRectChanged(FVSdk sdk, Edges edges);
		boolean onIdCardBlurScore(FVSdk sdk, float sharpness);
		void onIdCardFinish(FVSdk sdk, Bitmap front, Bitmap back, boolean invalid);
	}

	public void setOcrParams(
			FVOcrMode mode/*图象识别模式*/,
			boolean needBlackEdgeDetector/*是否检测黑边*/) {
		if (idCardModule == null) {
			idCardModule = new ModuleIdCard(this, null);
		}

		idCardModule.setParam(mode, needBlackEdgeDetector);
	}

	public void setIdCardCallback(FVIdCardCallback callback) {
		if (idCardModule == null) {
			idCardModule = new ModuleIdCard(this, callback);
		} else {
			idCardModule.setCallback(callback);
		}
	}

	/**
	 * Builds the ID-card module without a callback if needed, so this can run before
	 * setIdCardCallback.
	 */
	public Rect applyCardRect(Size size, int degree, Rect viewRect) {
		if (idCardModule == null) {
			idCardModule = new ModuleIdCard(this, null);
		}

		return idCardModule.applyBox(size, degree, viewRect);
	}

	/**
	 * The Bitmap path checks only that the module exists, not that a callback is attached.
	 */
	public void detectIdCard(Bitmap bmp, int orient, boolean restart) {
		if (idCardModule == null) {
			throw new RuntimeException("please call setIdCardCallback method first");
		}

		if (restart) {
			idCardModule.reset();
		}

		idCardModule.execute(bmp, orient);
	}

	/**
	 * Requires the video module, which either video setter builds, and an attached callback before
	 * the module's check runs.
	 */
	public void checkVideo() {
		if(videoModule==null){
			throw new RuntimeException("please call setVideoParams method first");
		}
		if(videoModule!=null && !videoModule.isSetCallBack()){
			throw new RuntimeException("please call setVideoCallback method");
		}
		videoModule.checkVideo();
	}

	public void detectIdCard(byte[] frame, Size size, int orientation,
							 boolean detectSideA, boolean detectSideB, boolean restart) {

		if (idCardModule == null) {
			throw new RuntimeException("please call setIdCardCallback method first");
		}

		// As in detectLiving, restart resets and skips the callback check; the two side flags are
		// passed through unchanged.
		if (restart) {
			idCardModule.reset();
		} else if (!idCardModule.isSetCallBack()) {
			throw new RuntimeException("please call setCallback method");
		}

		idCardModule.execute(frame, size, orientation, detectSideA, detectSideB);
	}

	/**
	 * Appends the request to the tail of the shared JobControl queue; nothing here waits for it.
	 */
	public void sendRequest(JobRequest req) {
		JobControl control = JobControl.instance();
		control.addJobToTail(req);
	}

}
