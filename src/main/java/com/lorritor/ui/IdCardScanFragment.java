/*
 * Captures both sides of an ID card. A SurfaceView shows the camera preview, and each frame goes
 * to the FVSdk detector while the autofocus gate is open. The detector's callbacks report a blur
 * score, the card edges and finished crops. A good crop is rotated and handed to CardScanner as
 * the front or the back, depending on scanningFront. The camera is released while the crop
 * uploads. The upload callbacks then update the UI, animate the front image into place, and reopen
 * the camera, end the flow or exit. onCreate must build the scanner, the SDK and the handler
 * before the surface exists, because surfaceCreated opens the camera and the handler starts the
 * first autofocus 1.5 s after the preview starts.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.scan.CardScanner;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.util.CacheUtil;
import com.lorritor.util.PermissionUtil;
import com.lorritor.util.SdkLogger;
import com.evvemex.bsdk.FVSdk;
import com.evvemex.bsdk.util.Utils;
import com.google.gson.Gson;
import com.norlelor.utility.Edges;
import com.norlelor.utility.Size;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardScanFragment extends PermissionFragment {
    /**
     * Cache key for the last camera size config received from the server; onCreate reads it and
     * onConfig writes it.
     */
    private final static String sizeConfigKey = "CAMERE_SIZE_CONFIG";
    private ImageView frontImageView;
    private ImageView floatImageView;
    private TextView backTipText;
    private TextView takeCardTipText;
    private TextView longTimeTipText;
    private FrameLayout previewContainer;

    private View bottomView;
    private View floatView;
    private View frontView;
    private View backView;
    private View frontTextView;
    private View tipsView;
    private View demoView;
    private View detectingView;

    /**
     * Static, so it outlives a single fragment instance; initSdk releases any previous instance
     * before creating a new one that points at this fragment's idCardCallback.
     */
    private static FVSdk faceSdk;
    private Bitmap frontBitmap;
    /**
     * True while the front side is captured; showFrontResult sets it false and resetScan sets it
     * true again. It is passed to detectIdCard and chooses uploadFront or uploadBack in
     * onIdCardFinish.
     */
    private boolean scanningFront = true;

    private Handler uiHandler;
    private Runnable longTimeTask;

    Camera camera;
    Size previewSize;
    int cameraOrientation;
    SurfaceView surfaceView;

    /**
     * Gate for frame detection. The autofocus callback opens it; the blur callback closes it when
     * the image stays blurry, and the preview callback reads it on every frame.
     */
    private volatile boolean detectAllowed;
    private long blurCheckTime;
    /**
     * Time of the last finished autofocus; the blur callback measures the 2000 ms refocus rule
     * from it.
     */
    private long focusTime;

    private GuideOverlayView overlayView;
    private Edges cardEdges;
    private float blurScore;


    /**
     * Adaptive upload threshold. It starts at 12 and, after every 10 rejected crops, is replaced
     * by their mean. Each rejected score is below the current threshold, so the threshold can only
     * fall: ten scores summing to 95 give 9.5.
     */
    private float blurThreshold = 12.0f;
    private int blurSampleCount;
    private float blurScoreSum;

    private int permissionRequestCount = 0;
    private int frontFailCount = 0;
    private boolean cameraRetryAllowed = true;
    AlertDialog dialog = null;
    /**
     * -1 means nothing cached. 0 forces the top-aligned layout and 1 forces the centred one; any
     * other value picks centred on API 19 and above, top-aligned below.
     */
    private int cameraSizeConfig = -1;

    /**
     * The card type is stored under "mode"; onCreate reads it back and passes it to CardScanner.
     */
    public static IdCardScanFragment newInstance(String cardType) {
        IdCardScanFragment fragment = new IdCardScanFragment();
        Bundle args = new Bundle();
        args.putString("mode", cardType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cache lookup uses the current -1 as its default, so a first run parses "-1". The scanner
     * and SDK are set up here, before onCreateView, so both exist by the time surfaceCreated opens
     * the camera.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cardType = getArguments().getString("mode");
        cardScanner = new CardScanner(ocrCallback, activity, cardType);
        cameraSizeConfig = Integer.valueOf(CacheUtil.getCache(activity, sizeConfigKey, String.valueOf(cameraSizeConfig)));
        cardScanner.init();

        initSdk();
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_idcard, container, false);
        bindViews(view);
        setupPreview();
        return view;
    }

    @Override
    public void onDestroy() {
        // Releases the SDK and drops every pending message and runnable on uiHandler: the focus
        // message and the 15 s timeout task.
        faceSdk.release();
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initHandler() {
        // Created in onCreate, so it runs on the main looper. Message 1 is sent by openCamera 1.5
        // s after startPreview; the autofocus it starts is what first opens the detection gate.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // 调用相机对焦
                        if (camera != null) {
                            camera.autoFocus(autoFocusCallback);
                        }
                        break;
                }
            }
        };
    }

    private void initSdk() {
        if (faceSdk != null) {
            faceSdk.release();
            faceSdk = null;
        }

        faceSdk = new FVSdk();
        faceSdk.setIdCardCallback(idCardCallback);
        // A failed init only shows a toast; the fragment carries on without a working detector.
        if (!faceSdk.init(activity, "YOUR_FVSDK_LICENSE_KEY")) {
            Toast.makeText(activity, R.string.super_face_init_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up every view the fragment updates later. The agreement line is built from inline HTML
     * with two coloured spans.
     */
    private void bindViews(View view) {
        previewContainer = (FrameLayout) view.findViewById(R.id.preview);

        backTipText = (TextView) view.findViewById(R.id.tv_front_back_tips);
        takeCardTipText = (TextView) view.findViewById(R.id.tv_take_card_tips);
        frontView = view.findViewById(R.id.v_front);
        backView = view.findViewById(R.id.v_back);
        frontTextView = view.findViewById(R.id.tv_front);
        frontImageView = (ImageView) view.findViewById(R.id.iv_front);
        tipsView = view.findViewById(R.id.v_tips);
        detectingView = view.findViewById(R.id.v_detecting);
        bottomView = view.findViewById(R.id.v_bottom);
        floatView = view.findViewById(R.id.v_float);
        longTimeTipText = (TextView) view.findViewById(R.id.tv_tip_long_time);
        floatImageView = (ImageView) view.findViewById(R.id.iv_float);
        demoView = view.findViewById(R.id.tv_demo);
        TextView textView = (TextView) view.findViewById(R.id.tv_agree);
        textView.setText(Html.fromHtml(
                "<font color='gray' size='20'>使用即同意</font><font color='#12addd' size='15'>《用户协议》</font>"));
    }

    /**
     * The overlay is added after the SurfaceView, so it draws on top. The camera opens only once
     * the surface callback reports a created surface.
     */
    private void setupPreview() {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        previewContainer.addView(surfaceView, surfaceView.getLayoutParams());
        overlayView = new GuideOverlayView(getActivity(), null);
        overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewContainer.addView(overlayView);
        surfaceView.getHolder().addCallback(surfaceCallback);
        takeCardTipText.setText(getString(R.string.super_take_card, getString(R.string.super_id_card)));
        backView.setVisibility(View.VISIBLE);
        // The demo link button appears only when AuthBuilder.link is non-empty; its title falls
        // back to the default demo string when linkName is empty.
        if (!TextUtils.isEmpty(AuthBuilder.link)) {
            demoView.setVisibility(View.VISIBLE);
            final String title = !TextUtils.isEmpty(AuthBuilder.linkName) ? AuthBuilder.linkName : getString(R.string.super_demo);
            ((TextView) demoView).setText(title);
            demoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = WebActivity.createIntent(getActivity(), AuthBuilder.link, title);
                    startActivity(intent);
                }
            });
        }
        // With HANDLE_OCR the right button switches to manual entry for the scanner's current
        // mode; otherwise it is cleared.
        if (AuthBuilder.HANDLE_OCR) {
            activity.setRightButton(getString(R.string.super_card_manual), 0, new SuperActivity.ActionCallback() {
                @Override
                public void onAction() {
                    activity.showIdCardStep(cardScanner.getMode());
                }
            });
        } else {
            activity.setRightButton("", 0, null);
        }
    }

    /**
     * Posted 15 s after an upload starts. It is removed when onUploading(false), resetScan or
     * onDestroy clear the handler, so it fires only if no result arrives in time.
     */
    private Runnable createLongTimeTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    showLongTimeDialog(activity.getString(R.string.super_long_time_tip));
                }
            }
        };
    }

    /**
     * Rescan hides the detecting indicator and reopens the camera; the other button exits with a
     * cancelled result carrying a fixed error JSON. The dialog is kept in the dialog field so a
     * late result can close it through dismissDialog.
     */
    private void showLongTimeDialog(String errInfo) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(errInfo);
        builder.setPositiveButton(getString(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                detectingView.setVisibility(View.INVISIBLE);
                restartPreview();
            }
        });
        builder.setNegativeButton(getString(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.exitWithResult(Activity.RESULT_CANCELED, new BaseResponse("{\"ret_code\":\"900018\",\"ret_msg\":\"网络不通畅,请稍后再试\n\"}").toJson());
            }
        });
        dialog = builder.show();

    }

    /**
     * Called after front and back results so a timeout dialog shown before the result arrived does
     * not stay on screen.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the captured front in the floating view, leaves front mode, and starts the move
     * animation once layout has run.
     */
    private void showFrontResult() {
        floatView.setVisibility(View.VISIBLE);
        floatImageView.setImageBitmap(frontBitmap);
        longTimeTipText.setVisibility(View.GONE);
        scanningFront = false;
        // Posting defers the animation until floatView has been laid out, so the height and width
        // read in animateToResult are non-zero.
        floatView.post(new Runnable() {
            @Override
            public void run() {
                animateToResult(frontImageView);
            }
        });
    }

    private void animateToResult(final ImageView imageView) {

        // Ratio of the target image height to the floating image height; a 200 px target and a 400
        // px float give 0.5.
        float scale = 1.0f * imageView.getHeight() / floatImageView.getHeight();

        // Scaling happens around the centre, so half the width lost to scaling is subtracted to
        // line up the left edges. A 600 px wide float at 0.5 loses 300 px, so 150 px is
        // subtracted.
        float targetX = frontView.getLeft() - floatImageView.getLeft() - (floatImageView.getWidth() * (1.0f - scale)) / 2;

        // Integer sum halved before the float conversion: heights of 800 and 200 give 500.
        float targetY = (floatView.getHeight() + frontView.getHeight()) / 2;

        ViewPropertyAnimator animator = floatView.animate().translationX(targetX)
                .translationY(targetY).scaleX(scale).scaleY(scale);
        animator.setDuration(500);
        // On the end of the animation the bitmap is copied into the target, and the float view is
        // hidden and its transforms reset so it can be reused. If the fragment is still attached,
        // the camera reopens for the back side.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                frontTextView.setVisibility(View.GONE);
                imageView.setImageBitmap(frontBitmap);
                floatImageView.destroyDrawingCache();
                floatView.setVisibility(View.INVISIBLE);
                floatView.setScaleX(1.0f);
                floatView.setScaleY(1.0f);
                floatView.setTranslationX(0);
                floatView.setTranslationY(0);
                if (getActivity() != null) {
                    restartPreview();
                    scheduleLongTimeTip();
                    showBackTip();
                }
            }
        });
        animator.start();
    }

    /**
     * Runs after a successful back result and returns to front mode. Clearing the handler drops
     * the timeout task and any pending focus message, and the scanner is reset.
     */
    private void resetScan() {
        longTimeTipText.setVisibility(View.GONE);
        scanningFront = true;
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        cardScanner.reset();
    }


    /**
     * openCamera releases any open camera first, so this is also how the camera restarts after
     * each upload.
     */
    private void restartPreview() {
        openCamera(surfaceView.getHolder());
    }

    /**
     * Non-cancellable; OK finishes the activity. Used for front error codes that allow no retry.
     */
    private void showFinishDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton(getString(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });

        builder.create().show();
    }

    /**
     * Skipped when the fragment is detached. Scanner state 3 reopens the camera, state 5 finishes
     * the activity, and any other state only closes the dialog.
     */
    private void showRescanErrorDialog(String msg) {
        if (!isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton(getString(R.string.super_rescan_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (cardScanner.getState() == 3) {
                    restartPreview();
                } else if (cardScanner.getState() == 5) {
                    activity.finish();
                }
            }
        });
        builder.show();
    }

    private CardScanner cardScanner;

    private CardScanner.ScanCallback ocrCallback = new CardScanner.ScanCallback() {

        @Override
        public void onUploading(boolean success) {
            if (success) {
                longTimeTask = createLongTimeTask();
                uiHandler.postDelayed(longTimeTask, 15000); // 15s无返回则弹窗提示
                tipsView.setVisibility(View.INVISIBLE);
                detectingView.setVisibility(View.VISIBLE);
            } else {
                uiHandler.removeCallbacksAndMessages(null);
                tipsView.setVisibility(View.VISIBLE);
                detectingView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onConfig(BaseResponse response) {
            try {
                JSONObject jsonObject = new JSONObject(response.toJson());
                String size = jsonObject.getString("configValue");
                if (!TextUtils.isEmpty(size)) {
                    Integer integer = Integer.valueOf(size);
                    if (integer != cameraSizeConfig) { // 重新加载相机
                        cameraSizeConfig = integer;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
                        // The top margin is cleared because only the centred layout recomputes it.
                        params.topMargin = 0;
                        previewContainer.setLayoutParams(params);
                        restartPreview();
                        CacheUtil.putCache(activity, sizeConfigKey, String.valueOf(integer));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(BaseResponse response) {
            showTipTemporarily(response.getRet_msg());
            if (isAdded()) {
                restartPreview();
            }
        }

        @Override
        public void onFrontResult(BaseResponse response) {
            if (isAdded() && isVisible() && scanningFront) {
                try {
                    if (response.isSuccess()) {
                        vibrate();
                        // ocr正面识别成功
                        IDResponse idResp = new Gson().fromJson(response.toJson(), IDResponse.class);
                        // An empty AuthBuilder.ID_NO means no expected number, so any recognised
                        // card is accepted.
                        if (!TextUtils.isEmpty(AuthBuilder.ID_NO)
                                && !AuthBuilder.ID_NO.equals(idResp.id_number)) {
                            showTipTemporarily(getString(R.string.super_tip_unmatched_id_no));
                            restartPreview();
                        } else {
                            activity.hideRightButton();
                            showFrontResult();
                        }
                    } else if ("500008".equals(response.ret_code)
                            || "500009".equals(response.ret_code)
                            || "500010".equals(response.ret_code)) {
                        // 无需重试
                        showFinishDialog(response.getRet_msg());
                    } else {
                        // 其他错误，可重试
                        showTipTemporarily(getString(R.string.super_detect_failed));
                        SdkLogger.logError(response.getRet_msg());
                        restartPreview();
                    }
                    // Closes the timeout dialog if it appeared before this result.
                    dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onBackResult(BaseResponse response) {
            if (response.isSuccess()) {
                vibrate();
                resetScan();
            } else {
                if (cardScanner.getState() == 3) {
                    showRescanErrorDialog(getString(R.string.super_scan_back_pls));
                } else if (cardScanner.getState() == 5) {
                    activity.exitWithResult(Activity.RESULT_CANCELED, new BaseResponse("{\"ret_code\":\"900017\",\"ret_msg\":\"重试次数超限,请确认后再试\n\"}").toJson());
                } else {
                    if (response.getRet_code().equals("410006")) {
                        showTipTemporarily(response.getRet_msg() + "");
                        restartPreview();
                    } else {
                        showTipTemporarily(getString(R.string.super_detect_failed));
                        restartPreview();
                    }
                }
            }
            dismissDialog();
        }

    };


    /**
     * Ties the camera's lifetime to the surface: it is opened when the surface is created and
     * released when it is destroyed. Size changes need no action.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }
    };

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Frames reach the detector only while the gate is open. The two side flags are passed as
        // the inverse and the value of scanningFront.
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (detectAllowed) {
                faceSdk.detectIdCard(data, previewSize, cameraOrientation, !scanningFront, scanningFront, false);
            }
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // The gate opens whether or not focus succeeded, and the timestamp starts the 2 s blur
        // window.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusTime = System.currentTimeMillis();
            detectAllowed = true;
        }
    };

    private FVSdk.FVIdCardCallback idCardCallback = new FVSdk.FVIdCardCallback() {

        // Keeps the score for onIdCardFinish. It returns true, and clears the drawn edges, for a
        // score below 6 or while the gate is closed; otherwise it returns false. With focus at
        // t=0, a blurry frame at 2100 ms closes the gate and refocuses, while one at 1500 ms only
        // clears the edges.
        @Override
        public boolean onIdCardBlurScore(FVSdk fvSdk, float score) {
            blurScore = score;
            if (score < 6 || !detectAllowed) {
                // 对焦后超过2s仍模糊则重新对焦
                if (detectAllowed) {
                    blurCheckTime = System.currentTimeMillis();
                    if (blurCheckTime - focusTime >= 2000) {
                        detectAllowed = false;
                        camera.autoFocus(autoFocusCallback);
                    }
                }

                if (cardEdges != null) {
                    cardEdges.setEmpty();
                    overlayView.setDetectionInfo(cardEdges);
                }

                return true;
            }
            return false;
        }

        @Override
        public void onIdCardRectChanged(FVSdk fvSdk, Edges card) {
            cardEdges = card;
            overlayView.setDetectionInfo(cardEdges);
        }

        @Override
        public void onFaceLocation(FVSdk fvSdk, Rect faceRect, Point leftEye, Point rightEye) {
            Log.e("test", faceRect + " " + leftEye + " " + rightEye);
        }

        // The faceBitmap argument is replaced by the portrait that FVSdk.extractPortrait takes
        // from the crop.
        @Override
        public void onIdCardFinish(FVSdk fvSdk, Bitmap idCard, Bitmap faceBitmap, boolean isBack) {
            faceBitmap = FVSdk.extractPortrait(idCard);

            if (scanningFront && faceBitmap == null) {
                // The counter climbs only while it is 10 or less and stops at 11, so the tip shows
                // exactly once, when it reaches 10.
                if (frontFailCount <= 10) {
                    frontFailCount++;
                }
                if (frontFailCount == 10) {
                    showTipTemporarily(getString(R.string.super_id_scan_front));
                }
                return;
            } else if (blurScore < blurThreshold) {// 清晰度低于阈值的不上传
                blurSampleCount++;
                blurScoreSum = blurScoreSum + blurScore;
                if (blurSampleCount == 10) {
                    blurThreshold = blurScoreSum / 10.0f * 1;
                    blurSampleCount = 0;
                    blurScoreSum = 0.0f;
                }
                return;

            }

            // From here the crop is accepted; the overlay is marked as checked.
            overlayView.setCheck(true);

            Matrix matrix = new Matrix();
            matrix.postScale(1.0f, 1.0f);
            // A scale of 1 leaves the size unchanged; the 90° turn is the only change, and the
            // created bitmap is filtered.
            matrix.postRotate(90);
            Bitmap rotateCardBitmap = Bitmap.createBitmap(idCard, 0, 0, idCard.getWidth(), idCard.getHeight(), matrix, true);

            if (scanningFront) {
                // The previous front bitmap is recycled before it is replaced, so only one is
                // held.
                if (frontBitmap != null && !frontBitmap.isRecycled()) {
                    frontBitmap.recycle();
                }
                frontBitmap = rotateCardBitmap;
                cardScanner.uploadFront(rotateCardBitmap, faceBitmap);
            } else {
                cardScanner.uploadBack(rotateCardBitmap);
            }
            // Releasing the camera stops frames while the upload runs; the scanner callbacks
            // reopen it through restartPreview.
            releaseCamera();
        }
    };

    /**
     * 请求所需权限后打开相机并开始预览
     *
     * @param holder
     */
    void openCamera(SurfaceHolder holder) {
        // The first call also asks for READ_PHONE_STATE; later calls ask only for storage and
        // camera. When requestPermissions returns true the method returns early, and
        // onPermissionGranted reopens the camera.
        if (!isAdded() && !isVisible() ) return;
        if(permissionRequestCount == 0) {
            permissionRequestCount++;
            if (PermissionUtil.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    100
            )) {
                return;
            }
        } else {
            if (PermissionUtil.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    100
            )) {
                return;
            }
        }

        try {
            // Keeps the screen on while the preview shows.
            holder.setKeepScreenOn(true);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // A camera already open, say before a size config reopens it, is released first.
            releaseCamera();
            // The orientation read below is taken from cameraInfo after this call; a null camera
            // goes to the catch block.
            camera = Utils.openCamera(false, cameraInfo);
            if (camera == null) throw new Exception("no camera");
            camera.setPreviewDisplay(holder);
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            int degree = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }
            // Adding 360 keeps the result non-negative before the modulo. A sensor at 90 gives 90
            // at ROTATION_0 and 0 at ROTATION_90; a sensor at 270 at ROTATION_90 gives 180.
            int result = (cameraInfo.orientation - degree + 360) % 360;
            camera.setDisplayOrientation(result);

            if (cameraSizeConfig == 1
                    || Build.VERSION.SDK_INT >= 19 && cameraSizeConfig != 0) {
                layoutPreviewCentered(cameraInfo, rotation);
            } else {
                layoutPreviewTopAligned(cameraInfo, rotation);
            }


            camera.startPreview();
            // Message 1 fires 1.5 s later and starts the autofocus that opens the detection gate.
            uiHandler.sendEmptyMessageDelayed(1, 1500);
        } catch (Exception e) {
            // The first failure shows the base class's permission dialog for the camera. A second
            // failure exits through optionBack with RESULT_OK and an error JSON.
            releaseCamera();
            e.printStackTrace();
            if (cameraRetryAllowed) {
                cameraRetryAllowed = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                Toast.makeText(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT).show();
                Log.e("OCRFragement", "cloase @ opcenCamera");
                BaseResponse result = new BaseResponse("{\"ret_code\":\"900011\",\"ret_msg\":\"获取相机权限失败\"}");
                activity.optionBack(Activity.RESULT_OK, result.toJson());
            }
        }
    }

    /**
     * Sets an NV21 preview of the chosen size and registers the frame callback. It then builds a
     * card rect centred in the frame at 85% of the SDK's size, with width and height swapped. A
     * 1280x720 preview and a 600x400 default rect give 510 and 340, and the rect (470, 105, 810,
     * 615).
     */
    void layoutPreviewCentered(Camera.CameraInfo cameraInfo, int rotation ) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);


        camera.setParameters(parameters);
        previewSize = new Size(size.width, size.height);
        cameraOrientation = cameraInfo.orientation;
        camera.setPreviewCallback(previewCallback);


        int cx = previewSize.width / 2;
        int cy = previewSize.height / 2;
        // The first call, with null, supplies the rect whose size is scaled; the call below passes
        // the computed frame.
        Rect cardFrameOriginal = faceSdk.applyCardRect(previewSize, cameraOrientation, null);
        int cardWidth = (int) (cardFrameOriginal.width() * 0.85f);
        int cardHeight = (int) (cardFrameOriginal.height() * 0.85f);
        Rect cardFrame = new Rect();
        cardFrame.left = cx - cardHeight / 2 ;
        cardFrame.top = cy - cardWidth / 2;
        cardFrame.right = cardFrame.left + cardHeight;
        cardFrame.bottom = cardFrame.top + cardWidth;

        faceSdk.applyCardRect(previewSize, cameraOrientation, cardFrame);

        // adjust preview container
        RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        // The container keeps the surface's current height and is centred in the space above
        // bottomView: a 1500 px bottom top and a 1200 px surface give a 150 px margin.
        previewLayoutParams.height = surfaceView.getHeight();
        previewLayoutParams.topMargin = (bottomView.getTop() - surfaceView.getHeight()) / 2;
        previewContainer.setLayoutParams(previewLayoutParams);

        FrameLayout.LayoutParams surfaceLayoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The surface height matches the preview aspect in portrait: a width of 1080 with a
        // 1280x720 preview gives 1920.
        surfaceLayoutParams.height = surfaceView.getWidth()
                * previewSize.width / previewSize.height;
        surfaceLayoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfaceLayoutParams);

        if (overlayView != null) {
            overlayView.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
            // The guide is centred with a side margin of cy - cardWidth/2 and keeps the card's
            // aspect. With the numbers above: margin 105, width 870, height 580 and, on a 1920 px
            // surface, top 670.
            int left = cy - cardWidth / 2;
            int width = surfaceView.getWidth() - 2 * left;
            int height = width * cardHeight / cardWidth;
            int top = surfaceView.getHeight() / 2 - height / 2;
            overlayView.updateGuideFrame(new Rect(left, top, left + width, top + height), rotation);
        }
    }

    /**
     * Configures the camera like the centred layout. It also grows the surface to the preview
     * aspect, centred horizontally, and shifts both the SDK card frame and the guide to make up
     * for the surface no longer being centred above bottomView.
     */
    void layoutPreviewTopAligned(Camera.CameraInfo cameraInfo, int rotation) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);

        camera.setParameters(parameters);
        previewSize = new Size(size.width, size.height);
        cameraOrientation = cameraInfo.orientation;
        camera.setPreviewCallback(previewCallback);


        int previewWidth, previewHeight;
        // In portrait the preview's width and height are swapped into screen orientation.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            previewWidth = previewSize.height;
            previewHeight = previewSize.width;
        } else {
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
        }

        float scaleX = previewContainer.getWidth() * 1.0f / previewWidth;
        float scaleY = previewContainer.getHeight() * 1.0f / previewHeight;
        float scale = Math.min(scaleX, scaleY);

        // Negative when the surface must grow. Width 1080, height 1600 and a 1280x720 preview need
        // 1920, so top is -320; with bottomView at 1700, offsetY is -(1700 - 1600 - 320)/2 = 110.
        int top = surfaceView.getHeight() - surfaceView.getWidth()
                * previewSize.width / previewSize.height;
        int offsetY = -(bottomView.getTop() - surfaceView.getHeight() + top) / 2;

        FrameLayout.LayoutParams surfaceLayoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        surfaceLayoutParams.height = surfaceView.getWidth()
                * previewSize.width / previewSize.height;
        surfaceLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        surfaceView.setLayoutParams(surfaceLayoutParams);

        RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        // getHeight still returns the pre-layout size here, because setLayoutParams takes effect
        // on the next layout pass.
        previewLayoutParams.height = surfaceView.getHeight();
        previewContainer.setLayoutParams(previewLayoutParams);

        // set preview frame
        int width = previewSize.width / 2;
        int height = previewSize.height / 2;
        Rect cardFrameOriginal = faceSdk.applyCardRect(previewSize, cameraOrientation, null);
        int cardWidth = (int) (cardFrameOriginal.width() * 0.85f);
        int cardHeight = (int) (cardFrameOriginal.height() * 0.85f);
        Rect cardFrame = new Rect();

        // View pixels per preview pixel across the card's short side: (1080 - 2*(360 - 255)) / 510
        // ≈ 1.706.
        float scalev = (surfaceView.getWidth() * 1.0f - 2.0f * (height - cardWidth / 2)) / cardWidth;

        // The offset is converted to preview pixels and moves the frame along x: 470 - 110/1.706 ≈
        // 405.5, truncated to 405.
        cardFrame.left = (int) (width - cardHeight / 2 - offsetY / scalev * 1.0f);
        cardFrame.top = height - cardWidth / 2;
        cardFrame.right = cardFrame.left + cardHeight;
        cardFrame.bottom = cardFrame.top + cardWidth;

        faceSdk.applyCardRect(previewSize, cameraOrientation, cardFrame);

        if (overlayView != null) {
            overlayView.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
            int left = height - cardWidth / 2;
            int w = surfaceView.getWidth() - 2* left;
            int h = w * cardHeight / cardWidth;
            // The guide moves down by half the growth and up by offsetY: 800 - 290 + 160 - 110 =
            // 560 with the numbers above.
            int t = surfaceView.getHeight() / 2 - h / 2 + (-top / 2) + (- offsetY);
            overlayView.updateGuideFrame(new Rect(left, t, left + w, t + h), rotation);
        }
    }

    /**
     * Clearing the preview callback before stopping means no more frames reach the detector. It
     * does nothing when no camera is open. camera is nulled in finally even if release throws, so
     * the next openCamera starts fresh.
     */
    void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            camera = null;
        }
    }

    /**
     * 选择Preview size
     */
    protected Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        // Delegates to Utils.getPreviewSize with fixed arguments; protected so a subclass can
        // choose differently.
        return Utils.getPreviewSize(parameters, 960, 1.5f, 4);
    }

    /**
     * Shows the text 1 s after the call for 1.5 s. Overlapping calls share one TextView, so an
     * earlier hide can cut a later tip short.
     */
    private void showTipTemporarily(final String text) {
        longTimeTipText.postDelayed(new Runnable() {
            @Override
            public void run() {
                longTimeTipText.setText(text);
                longTimeTipText.setVisibility(View.VISIBLE);
                longTimeTipText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longTimeTipText.setVisibility(View.GONE);
                    }
                }, 1500);

            }
        }, 1000);

    }

    /**
     * Posted on the view, not uiHandler, so clearing the handler does not cancel it. The
     * scanningFront check stops it from showing after a reset to front mode.
     */
    private void scheduleLongTimeTip() {
        longTimeTipText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scanningFront && !longTimeTipText.isShown()) {
                    longTimeTipText.setText(R.string.super_tip_long_time);
                    longTimeTipText.setVisibility(View.VISIBLE);
                    longTimeTipText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            longTimeTipText.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        }, 10000);
    }

    private void showBackTip() {
        backTipText.setText(getString(R.string.super_take_back));
    }

    @Override
    public void onPermissionGranted() {
        restartPreview();
    }

    /**
     * Off and on durations in milliseconds: start at once, buzz 70, pause 10, buzz 40. vibrate is
     * called with -1, so it plays once.
     */
    private static final long[] PATTERN = {0, 70, 10, 40};

    private void vibrate() {
        // Any failure, such as a missing activity or vibrator service, is swallowed, so vibration
        // never blocks a result.
        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(PATTERN, -1);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        // The front bitmap is recycled with the view, since the image views that showed it go
        // away.
        if (frontBitmap != null) {
            frontBitmap.recycle();
            frontBitmap = null;
        }

        super.onDestroyView();
    }
}
