/*
 * Runs a camera-based face liveness check inside a fragment, driving a shared static FVSdk
 * instance with front-camera NV21 preview frames and reacting to its callbacks with step
 * indicators, tips and voice prompts. After the start button and a three-second countdown, preview
 * frames are analysed against a randomized sequence of one or three actions. Each passed action
 * can upload a frame, and a fully passed sequence uploads the final photo and then submits an auth
 * request that carries timing logs and uploaded file names. Repeated failures, timeouts or lost
 * faces end the flow through activity.optionBack with an error response instead.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.module.Action;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.SuperSingleLiveBean;
import com.lorritor.net.HttpRequester;
import com.lorritor.net.TaskManager;
import com.lorritor.util.CacheUtil;
import com.lorritor.util.DeviceInfo;
import com.lorritor.util.PermissionUtil;
import com.lorritor.util.SdkLogger;
import com.evvemex.bsdk.FVSdk;
import com.google.gson.Gson;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity field, onPermissionGranted and showPermissionDeniedDialog used below come from
 * PermissionFragment or its ancestors.
 */
public class LivenessFragment2 extends PermissionFragment {

    private View tipView;
    private View focusView;
    private TextView tipText;
    private TextView tipLongText;
    private TextView timerText;
    private TextView passButton;
    private TextView agreeText;
    private ImageView tipIcon;
    private ImageView maskImage;
    private SurfaceView surfaceView;
    private TextView[] stepTexts;
    /**
     * Index of the last passed step: -1 means none passed, and 0 to 2 select an entry of
     * stepTexts. Each successful onEndLiving advances it and each failure resets it to -1.
     */
    private int currentStep = -1;
    private String mode;
    /**
     * Preview frames are skipped until the clock passes this time. 0 means no frame has been seen
     * yet, so the first frame sets it three seconds ahead, and each finished sequence sets it one
     * second ahead.
     */
    private long lastActionTime = 0;
    private long startTime;
    private int timerCount = 0;
    /**
     * False until detectLivingFaceData reports a face. While false, frames go to face detection;
     * afterwards they go to detectLiving.
     */
    boolean faceDetected = false;
    private ArrayList<Action> actions = new ArrayList<>();

    /**
     * Action ordinals of the current attempt are appended with no separator. On finish, both logs
     * are wrapped in an Action and then emptied.
     */
    private StringBuilder livingTypeLog = new StringBuilder();
    /**
     * Milliseconds spent on each ended step, comma-separated, for example "4200,3100".
     */
    private StringBuilder livingTimeLog = new StringBuilder();
    private boolean succeeded = false;
    private boolean firstTip = true;
    private boolean cameraOpened = false;
    /**
     * Maps an action ordinal, as a string, to the file name returned by its uploaded frame. It is
     * replaced by an empty object whenever a step fails, and it is sent as photo_active.
     */
    private JSONObject photoActive = new JSONObject();
    /**
     * Ordinal of the action now shown, or one of two markers used by updateTimeoutTip: 11 stops
     * all checks, and 10 means the long tip is already showing.
     */
    private int livingType = 11;
    private long stepStartTime;
    private Camera camera;
    private SoundPool soundPool;
    private int soundLeft, soundRight, soundShake, soundStart, soundRestart, soundSmile, soundLast, soundBlink, soundGood, soundSuccess;
    private int currentStreamId;
    private Size previewSize;
    private Handler handler;
    private boolean started;
    private SurfaceHolder holder;
    private int currentSoundId;
    /**
     * Set when a retry is scheduled, so the SDK's next immediate onBeginLiving is ignored.
     * nextStepRunnable shows the first step itself.
     */
    private boolean skipNextStep;
    private ArrayList<FVSdk.FVLivingType> livingTypes;
    boolean isLivingStarted = false;
    /**
     * Failed steps in the current run. It is reset on the start click and at each startLiving, and
     * the flow ends once it reaches maxFailTimes.
     */
    private int failCount = 0;
    public static int maxFailTimes = AuthBuilder.MAX_FAIL_TIMES;
    /**
     * The first camera-open failure shows the permission dialog; a later failure ends the flow
     * with code 900011.
     */
    private boolean cameraPermissionAsked = true;
    /**
     * These counters are static, so they are shared by all instances of the fragment; the start
     * click and each passed step reset them to zero.
     */
    public static int timeoutCount = 0;
    public static int maxTimeoutCount = 5;
    public static int noFaceCount = 0;
    public static int maxNoFaceCount = 5;
    /**
     * Set after each finished sequence, so the next processed frame calls detectLivingRestart
     * before analysing it.
     */
    boolean needRestartLiving = false;
    /**
     * The order id comes from checkOrderParams and the photo name from uploadBitmap. Both are sent
     * in submitAuth and stay null when not provided.
     */
    private String authorizedPhoto, authorizedOrderId;
    private int photoType;

    /**
     * The mode is stored in the arguments and read back in initViews. The value "mode_identify"
     * changes the first success prompt when single-action mode is on.
     */
    public static LivenessFragment2 newInstance(String mode) {
        LivenessFragment2 fragment = new LivenessFragment2();

        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_live, container, false);
        initViews(view);
        return view;
    }

    /**
     * surfaceCreated opens the camera and surfaceDestroyed releases it, so the camera's lifetime
     * follows the preview surface.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Once the auth request has succeeded, a recreated surface does not reopen the camera.
            if (succeeded) {
                return;
            }
            SdkLogger.logError("surfaceCreated");
            holder.setKeepScreenOn(true);
            openCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            SdkLogger.logError("surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SdkLogger.logError("surfaceDestroyed");
            releaseCamera();
        }
    };

    private void initViews(View view) {
        View startButton = view.findViewById(R.id.tv_start);
        View startMask = view.findViewById(R.id.v_start);
        timerText = (TextView) view.findViewById(R.id.tv_timer);
        agreeText = (TextView) view.findViewById(R.id.tv_agree);

        // Starting resets the static counters and sets isLivingStarted, which the preview callback
        // requires before it analyses any frame.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noFaceCount = 0;
                timeoutCount = 0;
                failCount = 0;
                isLivingStarted = true;
                startMask.setVisibility(View.GONE);
                startTime = System.currentTimeMillis();
                agreeText.setVisibility(View.GONE);
                // The countdown takes three 1000 ms animations. This roughly matches the
                // three-second delay the first analysed frame sets through lastActionTime.
                startCountdown(timerText);
            }
        });
        // Three indicators are indexed by currentStep; in single-action mode setLivingTypes hides
        // them all.
        stepTexts = new TextView[3];
        stepTexts[0] = (TextView) view.findViewById(R.id.tv_step_1);
        stepTexts[1] = (TextView) view.findViewById(R.id.tv_step_2);
        stepTexts[2] = (TextView) view.findViewById(R.id.tv_step_3);
        tipView = view.findViewById(R.id.v_tip);
        focusView = view.findViewById(R.id.tv_focus);
        passButton = (TextView) view.findViewById(R.id.btn_auth_pass);
        tipIcon = (ImageView) view.findViewById(R.id.iv_tip);
        maskImage = (ImageView) view.findViewById(R.id.iv_mask);
        tipText = (TextView) view.findViewById(R.id.tv_tip);
        tipLongText = (TextView) view.findViewById(R.id.tv_tip_long);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface);
        surfaceView.getHolder().addCallback(surfaceCallback);
        mode = getArguments().getString("mode");
        // Toggles the global voice flag that playSound checks, and stops the current stream at
        // once when voice is turned off.
        activity.setRightButton(null, AuthBuilder.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable.super_voice_disable, new SuperActivity.ActionCallback() {
            @Override
            public void onAction() {
                AuthBuilder.isVoiceEnable = !AuthBuilder.isVoiceEnable;
                activity.setRightText(null, AuthBuilder.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable.super_voice_disable);
                if (!AuthBuilder.isVoiceEnable && soundPool != null) {
                    soundPool.stop(currentStreamId);
                }
            }
        });
        checkOrderParams();
    }

    /**
     * A link order id takes precedence, and the customer bitmap is uploaded only when no order id
     * is given. If VideoParameter reports null, the flow ends with code 7 and the parameter's
     * error message.
     */
    private void checkOrderParams() {
        VideoParameter params = VideoParameter.getInstance();
        if (!VideoParameter.isNull()) {
            if (params.getLinkOrderid() != null) {
                authorizedOrderId = params.getLinkOrderid();
            } else if (params.getCustomerBitmap() != null) {
                uploadBitmap(params.getCustomerBitmap());
            }
            photoType = params.getPhoteType().getType();
        } else {
            activity.optionBack(7, new BaseResponse(params.getErrorMsg()).toJson());
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The handler posts the delayed start sound and the retry runnable on the thread that
        // attached the fragment.
        handler = new Handler();
        // The pool allows up to ten simultaneous streams on the ring audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_RING, 5);
        soundStart = soundPool.load(getActivity(), R.raw.face_mp3_start, 1);
        soundLeft = soundPool.load(getActivity(), R.raw.face_mp3_zuozhuantou, 1);
        soundRight = soundPool.load(getActivity(), R.raw.face_mp3_youzhuantou, 1);
        soundShake = soundPool.load(getActivity(), R.raw.face_mp3_yaoyaotou, 1);
        soundRestart = soundPool.load(getActivity(), R.raw.face_mp3_restart, 1);
        soundSmile = soundPool.load(getActivity(), R.raw.face_mp3_weixiao, 1);
        soundLast = soundPool.load(getActivity(), R.raw.face_mp3_last, 1);
        soundBlink = soundPool.load(getActivity(), R.raw.face_mp3_zhayan, 1);
        soundGood = soundPool.load(getActivity(), R.raw.face_mp3_good, 1);
        soundSuccess = soundPool.load(getActivity(), R.raw.face_mp3_success, 1);
        // startLiving runs on each load completion reported after this listener is set. Each run
        // releases and re-creates the SDK through initFaceSdk and draws a fresh action sequence.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                startLiving();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // releaseCamera removes this callback, so it is added again here on every resume.
        surfaceView.getHolder().addCallback(surfaceCallback);

        // The start sound is scheduled only on the first resume, one second after it.
        if (!started) {
            started = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(soundStart, 1, 1, 1, 0, 1f);
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending retry of the first step while the fragment is paused.
        handler.removeCallbacks(nextStepRunnable);
    }

    @Override
    public void onPermissionGranted() {
        // Opens the camera with the view's current holder, then repeats the resume steps.
        openCamera(surfaceView.getHolder());
        onResume();
    }

    /**
     * Does nothing while voice is disabled. Otherwise the previous stream is stopped first, unless
     * the previous sound was the restart prompt, which is left to finish while the new sound
     * plays.
     */
    private void playSound(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        if (AuthBuilder.isVoiceEnable) {
            if (currentSoundId != soundRestart) {
                soundPool.stop(currentStreamId);
            }
            currentSoundId = soundId;
            currentStreamId = soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
        }
    }

    /**
     * One SDK instance is held statically and is shared by every fragment instance; releaseSdk
     * frees it.
     */
    private static FVSdk faceSdk;
    static Object lock = new Object();

    /**
     * Any earlier instance is released before a new one is created under the lock. If init throws,
     * a garbage collection is requested and init is tried once more, and a second failure
     * propagates to the caller.
     */
    private void initFaceSdk() {
        releaseSdk();
        synchronized (lock) {
            faceSdk = new FVSdk();
            String key = "YOUR_FVSDK_LICENSE_KEY";
            try {
                faceSdk.init(activity, key);
            } catch (Exception e) {
                Log.e("LivenessFragment", String.valueOf(e.getMessage()));
                Runtime.getRuntime().gc();
                //尝试重载sdk
                faceSdk.init(activity, key);
            }
        }

    }

    /**
     * Configures the SDK in customized mode, so the actual action list, per-action timeouts and
     * pauses come from setLivingTypes. The callback installed here drives the whole step flow.
     */
    private void startLiving() {
        failCount = 0;
        FVSdk.FVSafeMode fvSafeMode;
        fvSafeMode = AuthBuilder.FV_SAFE_MODE;
        initFaceSdk();

        String cacheDir = CacheUtil.getCacheDirPath(activity);
        String cacheImagePath = String.format("%s%s", cacheDir, "/facevisa/living/");
        //设置安全等级
        faceSdk.setLivingParams(fvSafeMode, 20000L, 2000L, FVSdk.FVLivingMode.FVLivingCustomedMode);
        setLivingTypes();
        faceSdk.setLivingCallback(new FVSdk.FVLivingCallback() {
            @Override
            public void onFaceLocation(FVSdk fvSdk, Rect faceRect, Point leftEye, Point rightEye) {
            }

            @Override
            public void onBacklighting(FVSdk fvSdk, boolean enable) {
            }

            @Override
            public void onBacklightingBC(FVSdk fvSdk, int count, Rect rect) {
            }

            @Override
            public void onBeginLiving(FVSdk fvSdk, FVSdk.FVLivingType type, boolean delayed) {
                SdkLogger.logError("onBeginLiving:" + type.toString() + " delay: " + delayed);
                // Only immediate begin notifications drive the UI.
                if (delayed) {
                    return;
                }
                //延迟性回调
                if (skipNextStep) {
                    skipNextStep = false;
                    return;
                }

                // Records the step's start time and ordinal before showing its tip and sound.
                showLivingStep(type);

            }

            @Override
            public void onEndLiving(FVSdk fvSdk, FVSdk.FVLivingType type, FVSdk.FVLivingType nextType, boolean succeed, byte[] bytes) {
                SdkLogger.logError("onEndLiving:" + type.toString() + " succeed : " + succeed);

                //加入时间
                if (livingTimeLog.length() != 0) {
                    livingTimeLog.append(",");
                }
                // For example, a step begun at t and ended at t+4200 appends 4200; entries after
                // the first are preceded by a comma.
                livingTimeLog.append(System.currentTimeMillis() - stepStartTime);

                // Hiding the long tip and resetting livingType to 11 are posted to the view's
                // thread.
                tipLongText.post(new Runnable() {
                    @Override
                    public void run() {
                        tipLongText.setVisibility(View.GONE);
                        livingType = 11;
                    }
                });

                if (succeed) {
                    noFaceCount = 0;
                    timeoutCount = 0;
                    // For example, the first pass moves currentStep from -1 to 0, the second to 1
                    // and the third to 2, and each choice below picks the matching prompt.
                    setCurrentStep(currentStep + 1);
                    if (currentStep == 0) {
                        // In single-action identify mode the only step already gets the
                        // final-success text, which onFinishLiving compares against to skip the
                        // retry.
                        if (AuthBuilder.LIVING_SINGLE && "mode_identify".equals(mode)) {
                            playSound(soundSuccess, 1, 1, 1, 0, 1f);
                            tipText.setText(R.string.super_tip_step_3_succeed);
                        } else {
                            playSound(soundGood, 1, 1, 1, 0, 1f);
                            tipText.setText(R.string.super_tip_step_1_succeed);
                        }
                    } else if (currentStep == 1) {
                        playSound(soundLast, 1, 1, 1, 0, 1f);
                        tipText.setText(R.string.super_tip_step_2_succeed);
                    } else {
                        playSound(soundSuccess, 1, 1, 1, 0, 1f);
                        tipText.setText(R.string.super_tip_step_3_succeed);
                    }

                    tipIcon.setImageResource(R.drawable.super_ic_right);
                    // Passes the SDK frame to uploadLivingPhoto, which uploads it only under its
                    // size and duplicate limits.
                    uploadLivingPhoto((type), bytes);


                } else {
                    playSound(soundRestart, 1, 1, 1, 0, 1f);

                    // currentStep still holds the count of passed steps minus one here, so it
                    // selects the failure text before being reset below.
                    if (currentStep == 0) {
                        tipText.setText(R.string.super_tip_step_2_failed);
                    } else if (currentStep == 1) {
                        tipText.setText(R.string.super_tip_step_3_failed);
                    } else {
                        tipText.setText(R.string.super_tip_step_1_failed);
                    }
                    // Frames uploaded for earlier steps of the failed attempt are discarded.
                    photoActive = new JSONObject();
                    if (isLivingStarted) {
                        failCount = failCount + 1;
                    }
                    if (failCount % 8 == 0) {
                    }
                    // The check runs before the reset, so when the limit is hit the indicators
                    // keep their state as the flow ends with code 900014.
                    if (failCount >= maxFailTimes) {
                        callBackResult(new BaseResponse("{\"ret_code\":\"900014\",\"ret_msg\":\"人脸检测频繁失败，请重新操作\"}").toJson());
                        return;
                    }
                    setCurrentStep(-1);
                    tipIcon.setImageResource(R.drawable.super_ic_wrong);
                    tipIcon.setBackgroundResource(R.drawable.super_oval_bright);
                }
            }

            @Override
            public void onFinishLiving(FVSdk fvSdk, FVSdk.FVLivingResult fvLivingResult, byte[] bytes) {
                SdkLogger.logError("onFinishLiving:" + fvLivingResult.toString());
                // Counts finished sequences; the count is sent as timer_living and reset in
                // submitAuth.
                timerCount++;
                // Pauses frame analysis for one second after each sequence.
                lastActionTime = System.currentTimeMillis() + 1000;
                actions.add(new Action(livingTypeLog, livingTimeLog));
                livingTypeLog.delete(0, livingTypeLog.length());
                livingTimeLog.delete(0, livingTimeLog.length());
                setLivingTypes();
                // A passed sequence with a photo goes to submission. Releasing the camera stops
                // further frames, and clearing isLivingStarted stops failures from being counted.
                if (fvLivingResult == FVSdk.FVLivingResult.FVLivingSucceed && bytes != null) {
                    submitLiving(bytes);
                    releaseCamera();
                    isLivingStarted = false;
                } else if (fvLivingResult == FVSdk.FVLivingResult.FVLivingNotFoundFace && isLivingStarted)
                {
                    noFaceCount++;
                    SdkLogger.logError("人脸丢失，活体失败");
                }
                else if (fvLivingResult == FVSdk.FVLivingResult.FVLivingTimeout && isLivingStarted)
                {
                    timeoutCount++;
                    SdkLogger.logError("动作超时，活体失败");
                }

                // Five lost-face or five timeout results in a row, with no passed step between
                // them, end the flow with codes 900013 or 900012.
                if (noFaceCount >= maxNoFaceCount)
                {
                    callBackResult(new BaseResponse("{\"ret_code\":\"900013\",\"ret_msg\":\"检测不到人脸，请重新操作\"}").toJson());

                    return;
                }

                if (timeoutCount >= maxTimeoutCount)
                {
                    callBackResult(new BaseResponse("{\"ret_code\":\"900012\",\"ret_msg\":\"人脸检测超时，请重新操作\"}").toJson());

                    return;
                }

                // The restart flag is consumed by the next processed frame, which calls
                // detectLivingRestart.
                needRestartLiving = true;
                // A retry is scheduled unless the last step showed the final-success text.
                // skipNextStep hides the SDK's own begin notification, and two seconds later the
                // first action of the new sequence is shown.
                if (!tipText.getText().equals(getString(R.string.super_tip_step_3_succeed))) {
                    skipNextStep = true;
                    //未完成活体，进行重试
                    handler.removeCallbacks(nextStepRunnable);
                    handler.postDelayed(nextStepRunnable, 2000);

                }
            }
        });

    }

    /**
     * Shows the first action of livingTypes, which setLivingTypes has already re-randomized in
     * onFinishLiving.
     */
    private Runnable nextStepRunnable = new Runnable() {
        @Override
        public void run() {
            showLivingStep(livingTypes.get(0));
        }
    };

    /**
     * Any type other than the five handled below only updates livingType, the start time and the
     * type log.
     */
    private void showLivingStep(FVSdk.FVLivingType type) {
        livingType = type.ordinal();
        stepStartTime = System.currentTimeMillis();
        livingTypeLog.append(type.ordinal());
        if (type == FVSdk.FVLivingType.FVLivingBlink) {
            showTip(getString(R.string.super_face_blink), R.drawable.super_ic_live_blink);
            playSound(soundBlink, 1, 1, 1, 0, 1f);
        } else if (type == FVSdk.FVLivingType.FVLivingSmile) {
            playSound(soundSmile, 1, 1, 1, 0, 1f);
            showTip(getString(R.string.super_face_smile), R.drawable.super_ic_live_smile);
        } else if (type == FVSdk.FVLivingType.FVLivingShake) {
            playSound(soundShake, 1, 1, 1, 0, 1f);
            showTip(getString(R.string.super_shake), R.drawable.super_ic_live_shake);
        } else if (type == FVSdk.FVLivingType.FVLivingFaceToLeft) {
            playSound(soundLeft, 1, 1, 1, 0, 1f);

            showTip(getString(R.string.super_face_left), R.drawable.super_ic_live_left);

        } else if (type == FVSdk.FVLivingType.FVLivingFaceToRight) {
            playSound(soundRight, 1, 1, 1, 0, 1f);

            showTip(getString(R.string.super_face_right), R.drawable.super_ic_live_right);

        }
    }

    private void showTip(String text, int iconRes) {
        // Only the first tip swaps the focus view for the tip view and sets the mask image.
        if (firstTip) {
            firstTip = false;
            tipView.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.GONE);
            maskImage.setImageResource(R.drawable.super_mask);
        }
        // Text containing "45" has characters 4 to 6 enlarged to 1.5 times their size; such text
        // must be at least seven characters long for setSpan to accept the range.
        if (text.contains("45")) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
            builder.setSpan(sizeSpan, 4, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipText.setText(builder);
        } else {
            tipText.setText(text);
        }

        tipIcon.setImageResource(iconRes);
        tipIcon.setBackgroundResource(R.drawable.super_oval_light);
        Drawable drawable = tipIcon.getDrawable();
        // Animated tip icons are started so their frames play.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * Draws a new action list and hands it to the SDK. The same list is also read by
     * nextStepRunnable.
     */
    private void setLivingTypes() {
        if (AuthBuilder.LIVING_SINGLE) {
            // Single-action mode uses only blink, with a 20000 ms timeout and no pause, and hides
            // the step indicators.
            livingTypes = new ArrayList<>(1);
            livingTypes.add(FVSdk.FVLivingType.FVLivingBlink);
            List<Long> durations = new ArrayList<>();
            durations.add(20000L);
            List<Long> intervals = new ArrayList<>();
            intervals.add(0L);
            for (TextView stepView : stepTexts) {
                stepView.setVisibility(View.GONE);
            }
            faceSdk.setLivingTypeCustomize(livingTypes, durations, intervals);
        } else {
            ArrayList<FVSdk.FVLivingType> list = new ArrayList<>(5);
            list.add(FVSdk.FVLivingType.FVLivingBlink);
            list.add(FVSdk.FVLivingType.FVLivingSmile);
            Random random = new Random();
            livingTypes = new ArrayList<>(3);
            // Draws one of blink or smile first. The other one joins left, right and shake as a
            // pool of four; one is drawn from it and removed, then one of the remaining three is
            // drawn. The three actions are always distinct. For example, indices 1, 3, 1 give
            // smile, shake, right, and the list is then shuffled.
            int index = random.nextInt(2);
            livingTypes.add(list.get(index));
            list.remove(index);
            list.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
            list.add(FVSdk.FVLivingType.FVLivingFaceToRight);
            list.add(FVSdk.FVLivingType.FVLivingShake);
            index = random.nextInt(4);
            livingTypes.add(list.get(index));
            list.remove(index);
            index = random.nextInt(3);
            livingTypes.add(list.get(index));
            Collections.shuffle(livingTypes);
            //摇头之后不能紧接左右转头
            if (livingTypes.get(0) == FVSdk.FVLivingType.FVLivingShake
                    && (livingTypes.get(1) == FVSdk.FVLivingType.FVLivingFaceToLeft
                    || livingTypes.get(1) == FVSdk.FVLivingType.FVLivingFaceToRight)) {
                FVSdk.FVLivingType type = livingTypes.get(1);
                livingTypes.set(1, livingTypes.get(2));
                livingTypes.set(2, type);
            } else if (livingTypes.get(1) == FVSdk.FVLivingType.FVLivingShake
                    && (livingTypes.get(2) == FVSdk.FVLivingType.FVLivingFaceToLeft
                    || livingTypes.get(2) == FVSdk.FVLivingType.FVLivingFaceToRight)) {
                FVSdk.FVLivingType type = livingTypes.get(0);
                livingTypes.set(0, livingTypes.get(2));
                livingTypes.set(2, type);
            }

            //自定义活体检测动作, 参数包括动作类型，超时时间，休息时间
            List<Long> durations = new ArrayList<>();
            // Each of the three actions may take 20000 ms. The first starts with no pause, and the
            // next two follow 2000 ms pauses.
            durations.add(20000L);
            durations.add(20000L);
            durations.add(20000L);
            List<Long> intervals = new ArrayList<>();
            intervals.add(0L);
            intervals.add(2000L);
            intervals.add(2000L);
            faceSdk.setLivingTypeCustomize(livingTypes, durations, intervals);
        }
    }

    /**
     * The explicit start value of 1 resets the scale for each digit, even though the previous
     * animation ended at 3.
     */
    private AnimatorSet createCountdownAnimator(TextView animatedView) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(animatedView,
                View.SCALE_X, 1f, 3f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(animatedView,
                View.SCALE_Y, 1f, 3f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(1000);
        return animatorSet;
    }

    /**
     * Chains three one-second animations showing 3, 2 and 1, each started from the previous one's
     * end, and then hides the view.
     */
    private void startCountdown(final TextView animatedView) {
        animatedView.setText("3");
        final AnimatorSet animatorSet = createCountdownAnimator(animatedView);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatedView.setText("2");
                AnimatorSet animator2 = createCountdownAnimator(animatedView);
                animator2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animatedView.setText("1");
                        AnimatorSet animator3 = createCountdownAnimator(animatedView);
                        animator3.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animatedView.setVisibility(View.GONE);
                            }
                        });
                        animator3.start();
                    }
                });
                animator2.start();
            }
        });
        animatorSet.start();
    }

    private void releaseCamera() {
        // Cleared even when no camera is held, so the next openCamera call proceeds.
        cameraOpened = false;
        if (camera != null) {
            // The callback is removed until the next onResume. The preview callback is cleared
            // before stopping, so no frame reaches the SDK afterwards.
            // A non-null camera implies openCamera has set holder.
            holder.removeCallback(surfaceCallback);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Step must be -1 to 2. A value of -1 deselects all indicators; any other value selects that
     * indicator and leaves the earlier ones selected.
     */
    private void setCurrentStep(int step) {
        currentStep = step;
        if (currentStep == -1) {
            for (int i = 0; i < 3; i++) {
                stepTexts[i].setSelected(false);
            }
        } else {
            stepTexts[currentStep].setSelected(true);
        }
    }

    /**
     * The first openCamera call also requests phone-state permission; later calls ask only for
     * storage and camera.
     */
    private int permissionRequestCount = 0;

    private void openCamera(SurfaceHolder holder) {
        if (!isAdded() && !isVisible()) {
            return;
        }
        if (permissionRequestCount == 0) {
            permissionRequestCount += 1;
            boolean hasPermission = PermissionUtil.requestPermissions(this, new String[]
                    {Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 100);
            // When requestPermissions returns true, the method returns before touching the holder
            // or camera.
            if (hasPermission) {
                return;
            }
        } else {
            boolean hasPermission = PermissionUtil.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, 100);

            if (hasPermission) {
                return;
            }
        }
        // The holder is stored before the opened check, so releaseCamera can always remove the
        // callback from it.
        this.holder = holder;
        if (cameraOpened) {
            return;
        }
        Camera camera = null;
        try {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The first front-facing camera is used. If none exists, camera 0 is opened with the
            // orientation of the last camera inspected.
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    break;
                }
            }
            if (camera == null) {
                camera = Camera.open(0);
                camera.setDisplayOrientation(cameraInfo.orientation);
            } else {
                // Front camera example: a sensor orientation of 270 gives a display rotation of
                // 90.
                camera.setDisplayOrientation(360 - cameraInfo.orientation);
            }
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> list = parameters.getSupportedPreviewSizes();
            // Sizes are sorted by ascending width, so the smallest 4:3 size at least 640 wide is
            // chosen. For example, 640x480 passes because 640*3 == 480*4, while 720x480 fails the
            // ratio check.
            Collections.sort(list, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size size1, Camera.Size size2) {
                    return size1.width - size2.width;
                }
            });
            for (Camera.Size size : list) {
                if (size.width >= 640 && size.width * 3 == size.height * 4) {
                    previewSize = new Size(size.width, size.height);
                    break;
                }
            }
            // Falls back to the camera's current preview size when no size matches.
            if (previewSize == null) {
                Camera.Size size = parameters.getPreviewSize();
                previewSize = new Size(size.width, size.height);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            // The height is scaled from the surface width using the preview's width-to-height
            // ratio. For example, a surface 1080 wide with a 640x480 preview gets a height of
            // 1440.
            layoutParams.height = (int) (surfaceView.getWidth() * (previewSize.width / (1.0 * previewSize.height)));
            surfaceView.setLayoutParams(layoutParams);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // NV21 frames are passed to the SDK unchanged, together with previewSize and the
            // sensor orientation.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.startPreview();
            cameraOpened = true;
            final int orientation = cameraInfo.orientation;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Frames arrive from the moment preview starts but are ignored until the start
                    // button sets isLivingStarted.
                    if (!isLivingStarted) {
                        return;
                    }
                    // For example, a first frame at time t sets lastActionTime to t+3000, and
                    // every frame before then returns here.
                    if (lastActionTime == 0) {
                        lastActionTime = System.currentTimeMillis() + 3000;
                        return;
                    } else if (System.currentTimeMillis() - lastActionTime < 0) {
                        return;
                    }
                    try {
                        if (needRestartLiving)
                        {
                            faceSdk.detectLivingRestart();
                            needRestartLiving = false;
                            faceDetected = false;
                        }
                        if (!faceDetected) {
                            faceDetected = faceSdk.detectLivingFaceData(data, previewSize, orientation);

                        } else {
                            faceSdk.detectLiving(data, previewSize, orientation, false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Checked on every frame, so the long tip reacts within one frame interval.
                    updateTimeoutTip();
                }
            });
            // The field is set only after setup succeeds; on failure, the local camera is released
            // instead.
            this.camera = camera;
        } catch (Exception e) {
            Log.e("cameraE:", e.getMessage() + "");
            e.printStackTrace();
            if (camera != null) {
                camera.release();
            }
            if (cameraPermissionAsked) {
                cameraPermissionAsked = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                Log.e("faceAuthSimple", "cloase @ opcenCamera");
                BaseResponse result = new BaseResponse("{\"ret_code\":\"900011\",\"ret_msg\":\"获取相机权限失败\"}");
                activity.optionBack(7, result.toJson());
            }
        }
    }

    /**
     * For example, 10 s into a step the long tip appears, with smile text for smile and blink text
     * for any other action, and livingType becomes 10. After 13 s it is hidden and livingType
     * becomes 11, which stops these checks until the next step begins.
     */
    private void updateTimeoutTip() {
        if (livingType == 11) {
            return;
        }
        if (livingType == 10
                && System.currentTimeMillis() - stepStartTime > 13000) {
            tipLongText.setVisibility(View.GONE);
            livingType = 11;
        } else if (System.currentTimeMillis() - stepStartTime > 10000) {
            if (tipLongText.isShown()) {
                return;
            }
            tipLongText.setVisibility(View.VISIBLE);
            if (livingType == FVSdk.FVLivingType.FVLivingSmile.ordinal()) {
                tipLongText.setText(R.string.super_tip_smile);
                livingType = 10;
            } else if (livingType != 10) {
                tipLongText.setText(R.string.super_tip_blink);
                livingType = 10;
            }
        }
    }

    public void uploadLivingPhoto(final FVSdk.FVLivingType type, final byte[] data) {
        // Uploads only while photoActive has at most two entries and none for this ordinal.
        // Entries are added only when an upload returns, so the check sees only finished uploads.
        // Failed uploads leave no entry.
        if (photoActive.length() <= 2 && !photoActive.has(String.valueOf(type.ordinal()))) {
            new AsyncTask<Void, Void, BaseResponse>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    TaskManager.getInstance().addTask(this);
                }

                @Override
                protected BaseResponse doInBackground(Void... params) {
                    HashMap headers = new HashMap<>();
                    DeviceInfo.INSTANCE.fillDeviceParams(headers, activity);
                    return HttpRequester.INSTANCE.uploadFiles(data, headers);
                }

                @Override
                protected void onPostExecute(BaseResponse result) {
                    super.onPostExecute(result);
                    if (!result.isSuccess()) {
                        return;
                    }
                    Gson gson = new Gson();
                    SendFileResponse response = gson.fromJson(result.toJson(), SendFileResponse.class);
                    try {
                        // For example, an action with ordinal 2 is stored under the key "2".
                        photoActive.put(String.valueOf(type.ordinal()), response.filename);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    private void uploadBitmap(final Bitmap bitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);//压缩位图

        // Decodes only the bounds first, then decodes a subsampled copy and uploads it. On failure
        // the flow ends with code 7; on success the returned name becomes authorizedPhoto.
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                HashMap headers = new HashMap<>();
                DeviceInfo.INSTANCE.fillDeviceParams(headers, activity);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                byte[] bytes = CacheUtil.bitmapToJpeg(bitmap);
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                int scale = 1;
                // images smaller than 500px on both sides would otherwise give a scale of 0
                scale = Math.max(1, Math.max(imageHeight / 500, imageWidth / 500));

                options.inJustDecodeBounds = false;
                options.outHeight = imageHeight / scale;
                options.outWidth = imageWidth / scale;
                // BitmapFactory rounds inSampleSize down to a power of two, so a scale of 6 decodes
                // as 4.
                options.inSampleSize = scale;

                Bitmap compressedBitmap = BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.length, options);
                byte[] data = CacheUtil.bitmapToJpeg(compressedBitmap);

                return HttpRequester.INSTANCE.uploadFiles(data, headers);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                super.onPostExecute(result);
                SdkLogger.logDebug("LivenessFragment:" + result.toJson());
                if (result.isSuccess()) {
                    Gson gson = new Gson();
                    SendFileResponse response = gson.fromJson(result.toJson(), SendFileResponse.class);
                    authorizedPhoto = response.filename;
                } else {
                    activity.optionBack(7, result.toJson());
                }
            }
        }.execute();
    }

    public void submitLiving(final byte[] photoLiving) {
        // The three progress texts change at one-second steps, and each step is skipped once the
        // fragment is no longer visible.
        activity.setLoading(true);
        activity.setProgress(getString(R.string.super_tip_process_0));
        tipLongText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                activity.setProgress(getString(R.string.super_tip_process_1));
                tipLongText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isVisible()) {
                            return;
                        }
                        activity.setProgress(getString(R.string.super_tip_process_2));
                    }
                }, 1000);
            }
        }, 1000);

        // Uploads the final photo. If the upload fails, the loading state is cleared and the flow
        // ends with the upload's response; if it succeeds, the returned file name is passed to
        // submitAuth.
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                HashMap headers = new HashMap<>();
                DeviceInfo.INSTANCE.fillDeviceParams(headers, activity);
                return HttpRequester.INSTANCE.uploadFiles(photoLiving, headers);
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                super.onPostExecute(result);
                if (!result.isSuccess()) {
                    activity.setProgress("");
                    activity.setLoading(false);
                    callBackResult(result.toJson());
                    return;
                }
                Gson gson = new Gson();
                SendFileResponse response = gson.fromJson(result.toJson(), SendFileResponse.class);
                submitAuth(response.filename);
            }

        }.execute();
    }

    /**
     * Builds the auth request from global AuthBuilder settings, the activity token, uploaded file
     * names and timing data, then reports the server's response through optionBack in either case.
     */
    public void submitAuth(final String photoLiving) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                SuperSingleLiveBean bean = new SuperSingleLiveBean();
                bean.user_id = AuthBuilder.USER_ID;
                bean.token = activity.extraText;
                bean.photo_living = photoLiving;
                bean.id_no = AuthBuilder.ID_NO;
                bean.id_name = AuthBuilder.ID_NAME;
                bean.info_order = AuthBuilder.INFO_ORDER;
                // Whole seconds since the start click, for example 47350 ms gives "47".
                bean.second_living = String.valueOf((int) ((System.currentTimeMillis() - startTime) / 1000));
                bean.timer_living = String.valueOf(timerCount);
                timerCount = 0;
                bean.url_notify = AuthBuilder.URL_NOTIFY;
                bean.no_order = AuthBuilder.PARTNER_ORDER_NUMBER;
                bean.authorized_partner_order_id = authorizedOrderId;
                bean.authorized_photo = authorizedPhoto;
                bean.authorized_photo_type = photoType;
                return HttpRequester.INSTANCE.livingFaceRealAuth(activity, toJsonWithExtras(bean));
            }

            @Override
            protected void onPostExecute(BaseResponse result) {
                super.onPostExecute(result);
                activity.setLoading(false);
                activity.setProgress("");
                SdkLogger.logError("superAuth response:" + result.toJson());
                actions.clear();
                if (result.isSuccess()) {
                    // succeeded stops surfaceCreated from reopening the camera after a successful
                    // auth.
                    succeeded = true;
                    activity.optionBack(7, result.toJson());
                } else {
                    activity.optionBack(7, result.toJson());
                }
            }
        }.execute();
    }

    /**
     * Serialises the bean with Gson, then adds the collected Actions as timer_active and the
     * uploaded frame names as photo_active. If JSON handling fails, the bean's JSON is returned
     * without these extras.
     */
    private String toJsonWithExtras(SuperSingleLiveBean bean) {
        Gson gson = new Gson();
        String json = gson.toJson(bean);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String actionJson = gson.toJson(actions);
            jsonObject.put("timer_active", new JSONArray(actionJson));
            jsonObject.put("photo_active", photoActive);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Every error path reports through result code 7, the same code used for normal completion.
     */
    private void callBackResult(String response) {
        activity.optionBack(7, response);
    }

    /**
     * The static SDK is not released here; it lives on until releaseSdk runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
        soundPool.release();
    }

    /**
     * Public and static, so the host can free the shared SDK. initFaceSdk also calls it before
     * each re-creation.
     */
    public static void releaseSdk() {
        if (faceSdk != null) {
            faceSdk.release();
            faceSdk = null;
        }
    }
}
