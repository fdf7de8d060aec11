/*
 * Runs a face liveness check inside a fragment: it opens the front camera, passes preview frames
 * to the face SDK, and guides the user through three randomly chosen actions using text, icons and
 * sounds. The SDK's callbacks drive the flow. onBeginLiving shows an action, onEndLiving advances
 * or resets the three step indicators and uploads a per-action photo, and onFinishLiving records
 * the action history and then either submits the final photo or schedules another run. Retries,
 * timeouts and lost-face runs are counted, and reaching a limit returns a failure JSON to the
 * activity. A successful run uploads the face photo and then posts an auth request built from the
 * photo file name, elapsed time, fail count, action history and action photos.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.Action;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.SuperBean;
import com.lorritor.net.HttpRequester;
import com.lorritor.net.TaskManager;
import com.lorritor.util.CacheUtil;
import com.lorritor.util.DeviceInfo;
import com.lorritor.util.IdCardUtil;
import com.lorritor.util.PermissionUtil;
import com.lorritor.util.SdkLogger;
import com.evvemex.bsdk.FVSdk;
import com.google.gson.Gson;
import com.norlelor.utility.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessFragment extends PermissionFragment {
    /**
     * Set by the start button. Preview frames are dropped while it is false, and retryCount,
     * noFaceCount and timeoutCount grow only while it is true. It is cleared after a successful
     * run is submitted.
     */
    boolean livingStarted = false;
    private Handler handler;
    /**
     * Makes sure the start sound is posted once, even though onResume runs again on each resume
     * and is also called from onPermissionGranted.
     */
    private boolean startScheduled;
    /**
     * The three action types handed to the SDK by randomizeLivingSequence and rebuilt after every
     * finished run. Element 0 is the action that nextActionRunnable shows when a new run is
     * scheduled.
     */
    private ArrayList<FVSdk.FVLivingType> livingSequence;
    /**
     * Holds one Action per finished run. It is serialized into action_history by buildRequestJson
     * and cleared when the auth response arrives.
     */
    private ArrayList<Action> actionHistory = new ArrayList<>();
    /**
     * Action ordinals appended with no separator (for example "031"). Both builders are emptied
     * after each run is handed to a new Action.
     */
    private StringBuilder actionTypes = new StringBuilder();
    /**
     * Comma-separated milliseconds each action took, appended in onEndLiving.
     */
    private StringBuilder actionTimes = new StringBuilder();
    private int failCount = 0;
    private SoundPool soundPool;
    private ImageView tipImage;
    private ImageView maskImage;
    private boolean finished = false;
    private TextView timerText;
    private TextView agreeText;
    private TextView authPassText;
    /**
     * Three step indicators. An indicator is selected as its step succeeds, and all are deselected
     * by setCurrentStep(-1).
     */
    private TextView[] stepTexts;
    private View tipView;
    private View focusView;
    /**
     * Index of the last step that succeeded. -1 means none, so the first success moves it to 0.
     */
    private int currentStep = -1;
    private TextView tipText;
    private TextView tipLongText;
    /**
     * Cleared by the first showTip call, which swaps the focus hint for the tip panel and mask.
     */
    private boolean firstTip = true;
    private int soundLeft;
    private int soundRight;
    private int soundShake;
    private int soundStart;
    private int soundRestart;
    private int soundSmile;
    private int soundLast;
    private int soundBlink;
    private SurfaceView surfaceView;
    /**
     * Set when the fragment schedules nextActionRunnable itself, so the SDK's next non-delayed
     * onBeginLiving is consumed and the same action is not shown twice.
     */
    private boolean skipNextBegin;
    /**
     * 0 means detection is not armed yet. The first frame after start pushes it 3 s ahead, each
     * finished run pushes it 1 s ahead, and frames before it are ignored.
     */
    private long detectStartTime = 0;
    /**
     * Chosen on the first successful openCamera and reused afterwards, because the selection runs
     * only while it is null.
     */
    private Size previewSize;
    /**
     * currentSoundId and currentStreamId track the last played sample and its stream, so playSound
     * can stop it and the voice toggle can silence it.
     */
    private int currentSoundId;
    private int soundGood;
    private int soundSuccess;
    private int currentStreamId;
    /**
     * Failed actions in the current start session. It is reset on start and in startLiving, and
     * compared against maxFailTimes.
     */
    private int retryCount = 0;
    private Camera camera;
    /**
     * Taken when the start button is pressed. submitAuth reports the whole seconds elapsed since
     * then.
     */
    private long startTime;
    private String mode;
    /**
     * Maps action-type ordinal (as a string) to the uploaded file name. It is replaced with an
     * empty object when an action fails and sent as action_photo.
     */
    private JSONObject photoMap = new JSONObject();
    // 11: no action running, 10: long tip already shown, otherwise the ordinal of the running action
    private int currentActionType = 11;
    private long actionStartTime;
    private String idNo;
    private String idName;
    /**
     * Raised after a run finishes. The next processed frame calls detectLivingRestart and clears
     * faceDetected before detecting again.
     */
    boolean needDetectRestart = false;

    private SurfaceHolder surfaceHolder;
    /**
     * Failed-action limit, taken from AuthBuilder. Reaching it ends the flow with code 900014.
     */
    public static int maxFailTimes = AuthBuilder.MAX_FAIL_TIMES;

    /**
     * Guards openCamera against opening a second camera. releaseCamera clears it.
     */
    private boolean cameraStarted = false;

    /**
     * Until the SDK reports a face in detectLivingFaceData, frames go to that call. After that
     * they go to detectLiving.
     */
    boolean faceDetected = false;

    /**
     * Stores the mode in the arguments. initViews reads it back, and the modes "liveness_compare"
     * and "MODE_OCR_LIVENESS" trigger ID validation.
     */
    public static LivenessFragment newInstance(String mode) {
        LivenessFragment fragment = new LivenessFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_live, container, false);
        initViews(view);
        return view;
    }

    /**
     * Opens the camera when the preview surface exists and releases it when the surface goes away.
     * Once finished is set, a recreated surface no longer reopens the camera.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (finished)
                return;
            SdkLogger.logError("surfaceCreated");
            // Keeps the display awake while the preview surface is alive.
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
        View tipStartView = view.findViewById(R.id.tv_tip_start);
        View startView = view.findViewById(R.id.v_start);
        timerText = view.findViewById(R.id.tv_timer);
        agreeText = view.findViewById(R.id.tv_agree);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // noFaceCount and timeoutCount are static, so they are reset here to clear values
                // left by an earlier session. Setting livingStarted lets preview frames reach the
                // SDK.
                noFaceCount = 0;
                timeoutCount = 0;
                retryCount = 0;
                livingStarted = true;

                startView.setVisibility(View.GONE);
                tipStartView.setVisibility(View.GONE);
                startTime = System.currentTimeMillis();
                agreeText.setVisibility(View.GONE);

                // The countdown is only visual. Detection is held back separately, by the 3 s that
                // the first processed frame adds to detectStartTime.
                startCountdown(timerText);
            }
        });

        stepTexts = new TextView[3];
        stepTexts[0] = view.findViewById(R.id.tv_step_1);
        stepTexts[1] = view.findViewById(R.id.tv_step_2);
        stepTexts[2] = view.findViewById(R.id.tv_step_3);

        tipView = view.findViewById(R.id.v_tip);
        focusView = view.findViewById(R.id.tv_focus);
        authPassText = view.findViewById(R.id.btn_auth_pass);
        tipImage = view.findViewById(R.id.iv_tip);
        maskImage = view.findViewById(R.id.iv_mask);
        tipText = view.findViewById(R.id.tv_tip);
        tipLongText = view.findViewById(R.id.tv_tip_long);
        surfaceView = view.findViewById(R.id.surface);

        // Relies on the arguments set in newInstance. A fragment created another way has none
        // here.
        mode = getArguments().getString("mode");

        if ("liveness_compare".equals(mode)) {
            idName = AuthBuilder.ID_NAME;
            idNo = AuthBuilder.ID_NO;

            // Validation runs only when both name and number are present. If either is empty,
            // nothing is checked and the flow continues.
            if (!TextUtils.isEmpty(idName) && !TextUtils.isEmpty(idNo)) {
                boolean validate = validateParams();
                if (!validate) {
                    activity.finish();
                }
            }

            TextView agree = view.findViewById(R.id.tv_agree);
            agree.setText(Html.fromHtml("<font color='gray' size='20'>使用即同意</font><font color='#12addd' size='15'>《用户协议》</font>"));
        } else if ("MODE_OCR_LIVENESS".equals(mode)) {
            idName = AuthBuilder.ID_NAME;
            idNo = AuthBuilder.ID_NO;

            if (!TextUtils.isEmpty(idName) && !TextUtils.isEmpty(idNo)) {
                boolean validate = validateParams();
                if (!validate) {
                    activity.finish();
                }
            }
        }

        // Toggles the global voice flag and swaps the icon. When muting, the playing stream is
        // stopped, and later prompts stay silent because playSound checks the same flag.
        activity.setRightButton(null, AuthBuilder.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable.super_voice_disable,
                new SuperActivity.ActionCallback() {
                    @Override
                    public void onAction() {
                        AuthBuilder.isVoiceEnable = !AuthBuilder.isVoiceEnable;
                        activity.setRightText(null, AuthBuilder.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable.super_voice_disable);
                        if (!AuthBuilder.isVoiceEnable && soundPool != null) {
                            soundPool.stop(currentStreamId);
                        }
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created on attach, so it posts to the main looper. It carries the start sound and
        // nextActionRunnable.
        handler = new Handler();

        // Pool of up to ten simultaneous streams on the ring stream. Each load returns the sample
        // ID that playSound later plays.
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

        // Fires once for each completed sample load, so startLiving runs after each of the ten
        // loads. Every call rebuilds the SDK and its callbacks through initFaceSdk.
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

        surfaceView.getHolder().addCallback(surfaceCallback);

        // The start prompt is delayed by one second, and startScheduled keeps later resumes from
        // posting it again.
        if (!startScheduled) {
            startScheduled = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSound(soundStart, 1, 1, 1, 0, 1);
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending next action so it does not fire while paused. The start-sound runnable
        // is not removed here.
        handler.removeCallbacks(nextActionRunnable);
    }

    @Override
    public void onPermissionGranted() {
        // Retries the camera that openCamera gave up on while permissions were pending, then
        // reruns the resume steps.
        openCamera(surfaceView.getHolder());
        onResume();
    }

    /**
     * Plays nothing while voice is disabled. The previous stream is stopped, except when it was
     * the restart prompt, so that prompt can keep playing under the next sound.
     */
    private void playSound(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        if (AuthBuilder.isVoiceEnable) {
            if (currentSoundId != soundRestart)
                soundPool.stop(currentStreamId);
            currentSoundId = soundId;
            currentStreamId = soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
        }
    }

    /**
     * Static lock guarding creation of the static SDK instance, which is shared by all instances
     * of this fragment and by releaseSdk.
     */
    static Object lock = new Object();
    private static FVSdk faceSdk;

    /**
     * Releases any previous SDK, then creates and initializes a new one. If init throws, the
     * exception is logged, a GC is requested and init is tried once more. A second failure
     * propagates to the caller.
     */
    private void initFaceSdk() {
        releaseSdk();
        synchronized (lock) {
            faceSdk = new FVSdk();
            try {
                faceSdk.init(activity, "YOUR_FVSDK_LICENSE_KEY");
            } catch (Exception e) {
                Log.e("LivenessFragment", String.valueOf(e.getMessage()));
                Runtime.getRuntime().gc();
                faceSdk.init(activity, "YOUR_FVSDK_LICENSE_KEY");
            }
        }
    }

    /**
     * Order matters: initFaceSdk must come before randomizeLivingSequence, because that method
     * pushes the sequence into faceSdk. The 20 s and 2 s values match the per-action timeouts and
     * intervals set there.
     */
    private void startLiving() {

        retryCount = 0;
        FVSdk.FVSafeMode safeMode = FVSdk.FVSafeMode.FVSafeHighMode;
        initFaceSdk();

        String cacheDir = CacheUtil.getCacheDirPath(activity);
        String.format("%s%s", cacheDir, "/facevisa/living/");
        faceSdk.setLivingParams(safeMode, 20 * 1000L, 2 * 1000L, FVSdk.FVLivingMode.FVLivingCustomedMode);
        randomizeLivingSequence();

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

            // Delayed begins are ignored. For the rest, a pending skipNextBegin absorbs one begin;
            // otherwise the action prompt is shown.
            @Override
            public void onBeginLiving(FVSdk fvSdk, FVSdk.FVLivingType type, boolean delay) {
                SdkLogger.logError("onBeginLiving:" + type.toString()+" delay: " + delay);

                if (delay) {
                    return;
                }

                if (skipNextBegin) {
                    skipNextBegin = false;
                } else {
                    showAction(type);
                }
            }

            @Override
            public void onEndLiving(FVSdk fvSdk, FVSdk.FVLivingType type, FVSdk.FVLivingType nextType, boolean succeed, byte[] resultBitmap) {
                SdkLogger.logError("onEndLiving:" + type.toString()+" succeed : "+succeed);

                // Builds the comma-separated timing list. For example, actions taking 3200 ms and
                // 4100 ms give "3200,4100".
                if (actionTimes.length() != 0) {
                    actionTimes.append(",");
                }
                actionTimes.append(System.currentTimeMillis() - actionStartTime);

                // Posting queues the long-tip reset on the view's UI thread, and setting 11 stops
                // checkActionTimeout for the finished action.
                tipLongText.post(new Runnable() {
                    @Override
                    public void run() {
                        tipLongText.setVisibility(View.GONE);
                        currentActionType = 11;
                    }
                });

                if (succeed) {
                    noFaceCount = 0;
                    timeoutCount = 0;

                    // currentStep after the increment chooses the feedback. The first success goes
                    // from -1 to 0 and plays the good sound, the second plays the last-step sound,
                    // and the third plays success.
                    setCurrentStep(currentStep + 1);

                    if (currentStep == 0) {
                        playSound(soundGood, 1, 1, 1, 0, 1);
                        tipText.setText(R.string.super_tip_step_1_succeed);
                    } else if (currentStep == 1) {
                        playSound(soundLast, 1, 1, 1, 0, 1);
                        tipText.setText(R.string.super_tip_step_2_succeed);
                    } else {
                        playSound(soundSuccess, 1, 1, 1, 0, 1);
                        tipText.setText(R.string.super_tip_step_3_succeed);
                    }

                    tipImage.setImageResource(R.drawable.super_ic_right);

                    // Per-action photos are uploaded as each step succeeds. uploadActionPhoto
                    // limits them to one per action type.
                    uploadActionPhoto(type, resultBitmap);
                } else {
                    playSound(soundRestart, 1, 1, 1, 0, 1);

                    // Chosen by the index of the last succeeded step. With -1 (nothing passed) the
                    // step-1 failure text is shown, with 0 the step-2 text, and with 1 the step-3
                    // text.
                    if (currentStep == 0) {
                        tipText.setText(R.string.super_tip_step_2_failed);
                    } else if (currentStep == 1) {
                        tipText.setText(R.string.super_tip_step_3_failed);
                    } else {
                        tipText.setText(R.string.super_tip_step_1_failed);
                    }

                    // Discards the photo names collected for earlier steps, so action_photo holds
                    // photos from the current attempt.
                    photoMap = new JSONObject();

                    if (livingStarted) {
                        retryCount++;
                    }

                    if (retryCount % 8 == 0) {
                    }

                    // Counts failed actions across runs of one session. For example, with a limit
                    // of 3, the third failure returns 900014 and stops.
                    if (retryCount >= maxFailTimes) {
                        BaseResponse fail = new BaseResponse("{\"ret_code\":\"900014\",\"ret_msg\":\"人脸检测频繁失败，请重新操作\"}");
                        finishWithResult(fail.toJson());
                        return;
                    }

                    // Deselects all step indicators and shows the wrong-answer icon, ready for the
                    // retried sequence.
                    setCurrentStep(-1);
                    tipImage.setImageResource(R.drawable.super_ic_wrong);
                    tipImage.setBackgroundResource(R.drawable.super_oval_bright);
                }
            }

            @Override
            public void onFinishLiving(FVSdk fvSdk, FVSdk.FVLivingResult result, byte[] resultBitmap) {
                SdkLogger.logError("onFinishLiving:" + result.toString());
                // Counts every failed run. Its value is sent as fail_times.
                if (result != FVSdk.FVLivingResult.FVLivingSucceed)
                    failCount++;

                // Holds back frame processing for one second after each run.
                detectStartTime = System.currentTimeMillis() + 1000;

                actionHistory.add(new Action(actionTypes, actionTimes));

                actionTypes.delete(0, actionTypes.length());
                actionTimes.delete(0, actionTimes.length());

                byte[] facePhoto = null;

                if (facePhoto == null)
                    facePhoto = resultBitmap;

                // A fresh random sequence is prepared for the next run, even after a success.
                randomizeLivingSequence();

                // Success uploads the face photo, releases the camera and stops frame handling.
                // Lost-face and timeout results are counted only while a session is running.
                if (result == FVSdk.FVLivingResult.FVLivingSucceed && facePhoto != null) {
                    submitFacePhoto(facePhoto);
                    releaseCamera();
                    livingStarted = false;
                } else if (result == FVSdk.FVLivingResult.FVLivingNotFoundFace && livingStarted) {
                    noFaceCount++;
                    SdkLogger.logError("人脸丢失，活体失败");
                } else if (result == FVSdk.FVLivingResult.FVLivingTimeout && livingStarted) {
                    timeoutCount++;
                    SdkLogger.logError("动作超时，活体失败");
                }

                // Five runs with a lost face (code 900013) or five timed-out runs (code 900012)
                // end the flow with a failure result.
                if (noFaceCount >= maxNoFace) {
                    BaseResponse fail = new BaseResponse("{\"ret_code\":\"900013\",\"ret_msg\":\"检测不到人脸，请重新操作\"}");

                    finishWithResult(fail.toJson());
                    return;
                }

                if (timeoutCount >= maxTimeouts) {
                    BaseResponse fail = new BaseResponse("{\"ret_code\":\"900012\",\"ret_msg\":\"人脸检测超时，请重新操作\"}");

                    finishWithResult(fail.toJson());
                    return;
                }

                // The next processed frame restarts SDK detection before new frames are fed.
                needDetectRestart = true;

                // Unless the tip shows the third-step success text, the next action is shown by
                // the fragment after 2 s, and skipNextBegin suppresses the SDK's own begin. Any
                // earlier pending post is removed, so only one is queued.
                if (!tipText.getText().equals(getString(R.string.super_tip_step_3_succeed))) {
                    skipNextBegin = true;
                    handler.removeCallbacks(nextActionRunnable);
                    handler.postDelayed(nextActionRunnable, 2000);
                }
            }
        });
    }

    /**
     * Shows the first action of the current sequence. It is posted two seconds after a run ends
     * without full success.
     */
    private Runnable nextActionRunnable = new Runnable() {
        @Override
        public void run() {
            showAction(livingSequence.get(0));
        }
    };

    /**
     * Records the ordinal and start time used by checkActionTimeout and the action history, then
     * plays the matching voice prompt and tip for each of the five types.
     */
    private void showAction(FVSdk.FVLivingType type) {
        currentActionType = type.ordinal();
        actionStartTime = System.currentTimeMillis();
        actionTypes.append(type.ordinal());

        if(type == FVSdk.FVLivingType.FVLivingBlink) {
            showTip(getString(R.string.super_face_blink), R.drawable.super_ic_live_blink);
            playSound(soundBlink, 1, 1, 1, 0, 1);
        }else if(type == FVSdk.FVLivingType.FVLivingSmile) {
            playSound(soundSmile, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_face_smile), R.drawable.super_ic_live_smile);
        }else if(type == FVSdk.FVLivingType.FVLivingShake){
            playSound(soundShake, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_shake), R.drawable.super_ic_live_shake);
        }else if(type == FVSdk.FVLivingType.FVLivingFaceToLeft){
            playSound(soundLeft, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_face_left), R.drawable.super_ic_live_left);
        }else if(type == FVSdk.FVLivingType.FVLivingFaceToRight) {
            playSound(soundRight, 1, 1, 1, 0, 1);
            showTip(getString(R.string.super_face_right), R.drawable.super_ic_live_right);
        }
    }

    /**
     * The first call reveals the tip panel and mask. Any text containing "45" has its characters
     * at indices 4 to 6 enlarged 1.5 times, so such text must be at least seven characters long.
     */
    private void showTip(String text, int icon) {
        if(firstTip) {
            firstTip = false;

            tipView.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.GONE);
            maskImage.setImageResource(R.drawable.super_mask);
        }

        if (text.contains("45")) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.setSpan(new RelativeSizeSpan(1.5f), 4, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipText.setText(ssb);
        } else {
            tipText.setText(text);
        }
        tipImage.setImageResource(icon);
        tipImage.setBackgroundResource(R.drawable.super_oval_light);

        Drawable drawable = tipImage.getDrawable();
        // Animated tip icons are started here. Static drawables are shown as they are.
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) drawable;
            ad.start();
        }
    }

    /**
     * Picks one of blink or smile first, then a second action from the other of that pair plus
     * left, right and shake (four choices), then a third from the three remaining. The result is
     * three distinct actions, at least one of them blink or smile.
     */
    private void randomizeLivingSequence() {
        ArrayList<FVSdk.FVLivingType> candidateTypes = new ArrayList<>(5);
        candidateTypes.add(FVSdk.FVLivingType.FVLivingBlink);
        candidateTypes.add(FVSdk.FVLivingType.FVLivingSmile);

        Random random = new Random();
        livingSequence = new ArrayList<>(3);

        int index = random.nextInt(2);
        livingSequence.add(candidateTypes.get(index));

        candidateTypes.remove(index);

        candidateTypes.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
        candidateTypes.add(FVSdk.FVLivingType.FVLivingFaceToRight);
        candidateTypes.add(FVSdk.FVLivingType.FVLivingShake);

        int secondIndex = random.nextInt(4);
        livingSequence.add(candidateTypes.get(secondIndex));

        candidateTypes.remove(secondIndex);

        int thirdIndex = random.nextInt(3);
        livingSequence.add(candidateTypes.get(thirdIndex));

        // After the shuffle, shake followed directly by a head turn is rearranged. For example,
        // [Shake, Left, Blink] becomes [Shake, Blink, Left], and [Blink, Shake, Right] becomes
        // [Right, Shake, Blink].
        Collections.shuffle(livingSequence);

        if (livingSequence.get(0) == FVSdk.FVLivingType.FVLivingShake && (livingSequence.get(1) ==
                FVSdk.FVLivingType.FVLivingFaceToLeft || livingSequence.get(1) == FVSdk.FVLivingType.FVLivingFaceToRight)) {
            FVSdk.FVLivingType tmp = livingSequence.get(1);
            livingSequence.set(1, livingSequence.get(2));
            livingSequence.set(2, tmp);
        } else if (livingSequence.get(1) == FVSdk.FVLivingType.FVLivingShake && (livingSequence.get(2) ==
                FVSdk.FVLivingType.FVLivingFaceToLeft || livingSequence.get(2) == FVSdk.FVLivingType.FVLivingFaceToRight)) {
            FVSdk.FVLivingType tmp = livingSequence.get(0);
            livingSequence.set(0, livingSequence.get(2));
            livingSequence.set(2, tmp);
        }

        // Each action gets 20 s. The first starts immediately, and the next two start after 2 s
        // pauses.
        List<Long> timeout = new ArrayList<>();
        timeout.add(20 * 1000L);
        timeout.add(20 * 1000L);
        timeout.add(20 * 1000L);

        List<Long> timeinterval = new ArrayList<>();
        timeinterval.add(0L);
        timeinterval.add(2 * 1000L);
        timeinterval.add(2 * 1000L);

        faceSdk.setLivingTypeCustomize(livingSequence, timeout, timeinterval);
    }


    /**
     * Scales the timer text from 1x to 3x over one second. Each new animator starts again from 1x.
     */
    private AnimatorSet createCountdownAnimation(final TextView timerView) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerView, View.SCALE_X, 1f, 3f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerView, View.SCALE_Y, 1f, 3f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(1000);

        return animatorSet;
    }


    /**
     * Chains three one-second animations showing 3, 2 and 1, then hides the timer, about three
     * seconds in all.
     */
    private void startCountdown(final TextView timerView) {
        timerView.setText("3");
        final AnimatorSet secondAnim = createCountdownAnimation(timerView);
        secondAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                timerView.setText("2");
                AnimatorSet firstAnim = createCountdownAnimation(timerView);
                firstAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        timerView.setText("1");
                        AnimatorSet startAnim = createCountdownAnimation(timerView);
                        startAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                timerView.setVisibility(View.GONE);
                            }
                        });
                        startAnim.start();
                    }
                });
                firstAnim.start();
            }
        });

        secondAnim.start();
    }

    /**
     * Clears cameraStarted first so a later openCamera can reopen. Errors from stopping the camera
     * are ignored, and the field is nulled in any case.
     */
    private void releaseCamera() {
        cameraStarted = false;
        if(camera != null) {
            try {
                surfaceHolder.removeCallback(surfaceCallback);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
            } finally {
                camera = null;
            }
        }
    }

    /**
     * Accepts -1 or an index from 0 to 2. -1 deselects all three indicators, while a step index
     * selects only that indicator and leaves earlier ones selected.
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
     * The first openCamera call also requests READ_PHONE_STATE. Later calls ask only for storage
     * and camera.
     */
    private int permissionRequestCount = 0;

    private void openCamera(SurfaceHolder holder) {
        if (!isAdded() && !isVisible()) {
            return;
        }

        if (permissionRequestCount == 0) {
            permissionRequestCount++;
            boolean isDenied = PermissionUtil.requestPermissions(this, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
            }, 100);
            // While permissions are pending, opening stops here. onPermissionGranted calls
            // openCamera again.
            if (isDenied)
                return;
        } else {
            boolean isDenied = PermissionUtil.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
            }, 100);
            if (isDenied)
                return;
        }

        this.surfaceHolder = holder;

        // The holder is stored first so releaseCamera can unregister the callback, even when the
        // camera is already running.
        if (cameraStarted) {
            return;
        }

        Camera camera = null;

        try {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // Uses the first front-facing camera. cameraInfo ends up describing the last camera
            // checked, and that orientation is the one the fallback to camera 0 uses.
            for (int cameraId = 0; cameraId < cameraCount; cameraId ++) {
                Camera.getCameraInfo(cameraId, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(cameraId);
                    break;
                }
            }

            if (camera == null) {
                camera = Camera.open(0);
                camera.setDisplayOrientation(cameraInfo.orientation);
            } else {
                // For the front camera the display is rotated by 360 minus the sensor orientation.
                // For example, 270 gives 90.
                camera.setDisplayOrientation(360 - cameraInfo.orientation);
            }

            camera.setPreviewDisplay(holder);

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

            // Sizes are sorted by ascending width, so the loop picks the smallest 4:3 size at
            // least 640 wide. For example, 640x480 qualifies because 640*3 equals 480*4.
            Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size a, Camera.Size b) {
                    return a.width - b.width;
                }
            });

            for (Camera.Size size : supportedPreviewSizes) {
                if (size.width >= 640 && size.width * 3 == size.height * 4) {
                    previewSize = new Size(size.width, size.height);
                    break;
                }
            }

            // Falls back to the camera's current preview size when no 4:3 size qualifies.
            if (previewSize == null) {
                Camera.Size defaultSize = parameters.getPreviewSize();
                previewSize = new Size(defaultSize.width, defaultSize.height);
            }

            // The camera's width runs along the view's height, so height = view width × preview
            // width / preview height. For example, a 720 px wide view with 640x480 gives 960 px.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.height = (int) (surfaceView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
            surfaceView.setLayoutParams(lp);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Frames passed to the SDK are NV21, along with previewSize and the raw sensor
            // orientation.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.startPreview();

            cameraStarted = true;

            final int rotation = cameraInfo.orientation;

            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Frames wait for the start button, then for detectStartTime. The first frame
                    // only arms the 3 s delay.
                    if (!livingStarted)
                        return;

                    if (detectStartTime == 0) {
                        detectStartTime = System.currentTimeMillis() + 3000;
                        return;
                    }

                    if (System.currentTimeMillis() - detectStartTime < 0) {
                        return;
                    }

                    try {
                        // After a finished run, SDK detection is restarted and face finding begins
                        // again before action detection resumes.
                        if(needDetectRestart) {
                            faceSdk.detectLivingRestart();
                            needDetectRestart = false;
                            faceDetected = false;
                        }
                        if (!faceDetected)
                            faceDetected = faceSdk.detectLivingFaceData(data, previewSize, rotation);
                        else {
                            faceSdk.detectLiving(data, previewSize, rotation, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs on every processed frame, so frame delivery drives the long-tip timing.
                    checkActionTimeout();
                }
            });

            // The field is set only after setup succeeds, so releaseCamera never sees a
            // half-configured camera.
            this.camera = camera;
        } catch (Exception e) {
            Log.e("cameraE:", e.getMessage() + "");
            e.printStackTrace();

            // The locally opened camera is released. The first failure shows the permission
            // dialog, and any later failure returns code 900011 to the activity.
            if (camera != null) {
                camera.release();
            }
            if (firstCameraError) {
                firstCameraError = false;

                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                Log.e("faceAuthSimple", "cloase @ opcenCamera");
                BaseResponse failResult = new BaseResponse("{\"ret_code\":\"900011\",\"ret_msg\":\"获取相机权限失败\"}");
                activity.optionBack(Activity.RESULT_OK, failResult.toJson());
            }
        }
    }

    /**
     * Uses currentActionType as a small state machine. After 10 s on an action, the long tip
     * appears: the smile text for smile, the blink text for any other action. The state then
     * becomes 10 and the tip is hidden once 13 s have passed. For example, an action started at t
     * shows the tip at about t+10 s and hides it at about t+13 s.
     */
    private void checkActionTimeout() {
        if (currentActionType == 11) {
            return;
        }

        if(currentActionType == 10 && System.currentTimeMillis() - actionStartTime > 13000) {
            tipLongText.setVisibility(View.GONE);
            currentActionType = 11;
        } else if (System.currentTimeMillis() - actionStartTime > 10000) {
            if (tipLongText.isShown())
                return;
            tipLongText.setVisibility(View.VISIBLE);

            if(currentActionType == FVSdk.FVLivingType.FVLivingSmile.ordinal()) {
                tipLongText.setText(R.string.super_tip_smile);
                currentActionType = 10;
            }else if(currentActionType != 10) {
                tipLongText.setText(R.string.super_tip_blink);
                currentActionType = 10;
            }
        }
    }

    /**
     * Skips the upload if three photos are already stored or this action type already has one.
     * Otherwise it uploads in the background, and on success stores the returned file name under
     * the type's ordinal. Failed uploads leave photoMap unchanged.
     */
    public void uploadActionPhoto(final FVSdk.FVLivingType type, final byte[] bitmap) {
        if (photoMap.length() > 2 || photoMap.has(String.valueOf(type.ordinal()))) {
            return;
        }

        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Registers the task with TaskManager in onPreExecute.
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return doRequest(voids);
            }

            protected BaseResponse doRequest(Void... voids) {
                Map<String, String> textParams = new HashMap<>();
                textParams.put("public_key", AuthBuilder.PUB_KEY);
                textParams.put("partner_order_number", AuthBuilder.PARTNER_ORDER_NUMBER);
                textParams.put("sign_time", AuthBuilder.SIGN_TIME);
                textParams.put("sign", AuthBuilder.SIGN);
                // Adds the device fields to the same parameter map as the signing values.
                DeviceInfo.INSTANCE.fillDeviceParams(textParams, activity);

                return HttpRequester.INSTANCE.uploadFiles(bitmap, textParams);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                handleResponse(response);
            }

            protected void handleResponse(BaseResponse response) {
                super.onPostExecute(response);

                if (!response.isSuccess())
                    return;

                Gson gson = new Gson();
                SendFileResponse sendResponse = gson.fromJson(response.toJson(), SendFileResponse.class);

                try {
                    photoMap.put(String.valueOf(type.ordinal()), sendResponse.filename);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Shows a loading state, then uploads the final face photo. A successful upload chains into
     * submitAuth with the returned file name, and a failed one clears the loading state and
     * finishes with the upload response.
     */
    public void submitFacePhoto(final byte[] bitmap) {
        activity.setLoading(true);
        activity.setProgress(getString(R.string.super_deal_loading));

        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return doRequest(voids);
            }

            protected BaseResponse doRequest(Void... voids) {
                Map<String, String> textParams = new HashMap<>();
                textParams.put("public_key", AuthBuilder.PUB_KEY);
                textParams.put("partner_order_number", AuthBuilder.PARTNER_ORDER_NUMBER);
                textParams.put("sign_time", AuthBuilder.SIGN_TIME);
                textParams.put("sign", AuthBuilder.SIGN);

                DeviceInfo.INSTANCE.fillDeviceParams(textParams, activity);

                return HttpRequester.INSTANCE.uploadFiles(bitmap, textParams);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                handleResponse(response);
            }

            protected void handleResponse(BaseResponse response) {
                super.onPostExecute(response);

                if (response.isSuccess()) {
                    Gson gson = new Gson();
                    SendFileResponse sendResponse = gson.fromJson(response.toJson(), SendFileResponse.class);

                    submitAuth(sendResponse.filename);
                } else {
                    activity.setProgress("");
                    activity.setLoading(false);
                    finishWithResult(response.toJson());
                }
            }
        }.execute();
    }

    /**
     * Sends the liveness request built from the uploaded photo name, the elapsed seconds and
     * failCount. For example, 47,800 ms since start becomes expend_time "47".
     */
    public void submitAuth(final String livingPhoto) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return doRequest(voids);
            }

            protected BaseResponse doRequest(Void... voids) {
                SuperBean bean = new SuperBean();
                bean.living_photo = livingPhoto;

                long endTime = System.currentTimeMillis();
                bean.expend_time = String.valueOf((int) ((endTime - startTime) / 1000));
                bean.fail_times = String.valueOf(failCount);

                return HttpRequester.INSTANCE.liveness(activity, buildRequestJson(bean));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                handleResponse(response);
            }

            // Both outcomes return the response to the activity with result code 2. A success also
            // sets finished, which keeps surfaceCreated from reopening the camera.
            protected void handleResponse(BaseResponse response) {
                SdkLogger.logError("superAuth response:" + response.toJson());
                super.onPostExecute(response);
                activity.setLoading(false);
                activity.setProgress("");
                actionHistory.clear();

                if (response.isSuccess()) {
                    finished = true;
                    activity.optionBack(2, response.toJson());
                } else {
                    activity.optionBack(2, response.toJson());
                }
            }
        }.execute();
    }

    /**
     * Lets the first camera-open failure show the permission dialog. Any later failure ends the
     * flow instead.
     */
    private boolean firstCameraError = true;

    /**
     * Serializes the bean with Gson, then reparses it as a JSONObject to add action_history (the
     * Gson form of the history list) and action_photo. If that step throws JSONException, the
     * bean-only JSON is returned.
     */
    private String buildRequestJson(SuperBean bean) {
        Gson gson = new Gson();
        String json = gson.toJson(bean);
        try {
            JSONObject object = new JSONObject(json);

            String action_history = gson.toJson(actionHistory);
            object.put("action_history", new JSONArray(action_history));
            object.put("action_photo", photoMap);
            json = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns a result string with RESULT_OK. The callers pass failure JSON here.
     */
    private void finishWithResult(String result) {
        activity.optionBack(Activity.RESULT_OK, result);
    }

    /**
     * These counters are static, so they are shared by all instances. They are reset on start and
     * after each successful action, and compared with their max values in onFinishLiving.
     */
    public static int timeoutCount = 0;
    public static int maxTimeouts = 5;
    public static int noFaceCount = 0;
    public static int maxNoFace = 5;

    /**
     * Checks the ID number before the name, so only the first failing check shows its toast. For
     * example, a bad number and a bad name together produce only the number message.
     */
    public boolean validateParams() {
        boolean result = true;

        if (!IdCardUtil.isValidIdCard(idNo)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_no_params, Toast.LENGTH_LONG).show();
            result = false;
        }else if (!IdCardUtil.isChineseName(idName)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_name_params, Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * Static, because the SDK instance is static. initFaceSdk calls it before creating a new one.
     */
    public static void releaseSdk() {
        if (faceSdk != null) {
            faceSdk.release();
            faceSdk = null;
        }
    }

    /**
     * Releases the camera and sound pool. The static SDK stays alive until releaseSdk or the next
     * initFaceSdk.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseCamera();
        soundPool.release();
    }
}
