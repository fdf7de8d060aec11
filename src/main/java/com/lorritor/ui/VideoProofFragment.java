/*
 * Records a short front-camera video while the user reads a prompt, looks for a face in frames
 * sampled from it, uploads one face frame, optionally has the server compare that frame against an
 * authorized order or customer photo, and finally uploads the video as Base64 and hands the merged
 * JSON result to the host activity. One record button drives the flow, and what a click does
 * depends on the recording, idle, playbackMode and canUpload fields. A surface callback switches
 * the same VideoView between live camera preview and looping playback of the recorded file.
 * Background work runs in AsyncTasks registered with TaskManager, each onPostExecute starting the
 * next step: scanFaces, uploadFrame, onVideoUploaded, verifyFace, and uploadVideo on a later
 * click.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.VideoFaceAuthBean;
import com.lorritor.module.VideoFaceAuthResponse;
import com.lorritor.module.VideoProofReturnResponse;
import com.lorritor.module.VideoUploadBean;
import com.lorritor.net.HttpRequester;
import com.lorritor.net.TaskManager;
import com.lorritor.util.CacheUtil;
import com.lorritor.util.DeviceInfo;
import com.lorritor.util.PermissionUtil;
import com.evvemex.bsdk.FVSdk;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * onPermissionGranted is the path back into camera setup after openCamera has had to ask for
 * permissions and returned no camera.
 */
public class VideoProofFragment extends PermissionFragment {

    /**
     * True from mediaRecorder.start() until stopRecording; it makes a button click finish the
     * recording, and onPause stop it.
     */
    private boolean recording = false;
    private VideoView videoView;
    private View startView;
    private TextView hintText;
    private TextView recordButton;
    private View progressView;
    /**
     * Default and minimum recording length; updateRecordDuration can only raise it, and the
     * progress animation runs for exactly this long.
     */
    private long recordDurationMs = 2000L;
    /**
     * False only while recording; together with playbackMode it selects whether a click starts
     * recording or uploads.
     */
    private boolean idle = true;//表示初始化和结束后的状态
    private ProgressBar progressBar;
    private Camera camera;
    private String videoPath;
    private MediaRecorder mediaRecorder;
    private View maskAvatar;
    private Camera.CameraInfo cameraInfo;
    /**
     * Recording resolution chosen by video level in setupCameraPreview; prepareRecorder and
     * playReview both read it, so it must be set before either runs.
     */
    private Camera.Size videoSize;
    /**
     * Camera preview resolution, picked independently of videoSize and used to size the VideoView
     * during preview.
     */
    private Camera.Size previewSize;
    private ValueAnimator animator;

    /**
     * startTime and stopTime bound the recording; their difference sets how far into the file
     * scanFaces samples, and startTime also gates the 2-second checks.
     */
    private long startTime;
    private long stopTime;
    /**
     * Server-side name of the uploaded face frame, sent as photo_living to both verifyFace and
     * uploadVideo.
     */
    private String uploadedFileName;
    /**
     * Set from a successful face comparison and reset to null when no comparison is made;
     * uploadVideo sends it as is.
     */
    private String idsafeOrderId;
    /**
     * True once a recording has been stopped and is being reviewed; surfaceCreated then plays the
     * file instead of opening the camera.
     */
    private boolean playbackMode;
    /**
     * Set only after a face frame has uploaded and any required comparison has passed; the click
     * handler uploads the video only when this is true.
     */
    private boolean canUpload;
    /**
     * Fraction of sampled frames in which a face was found, written on the background thread and
     * read in onPostExecute.
     */
    private double facePassPercent;
    /**
     * Result of the face comparison; stays null when no comparison is run, and uploadVideo then
     * omits its fields.
     */
    private VideoFaceAuthResponse faceAuthResponse;// 人脸

    //授权比对时的相关参数
    private String authorizedPhotoName;
    /**
     * Filled by loadParameters either directly from the link order id or, for authorizedPhotoName,
     * after the customer photo upload finishes; verifyFace sends both, one of which may be null.
     */
    private String authorizedOrderId;

    public VideoProofFragment() {
        // Required empty public constructor
    }

    public static VideoProofFragment newInstance(String mode) {
        VideoProofFragment fragment = new VideoProofFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);
        // Cleared here so a new fragment never starts with a comparison result from elsewhere.
        fragment.faceAuthResponse = null;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so every field above, across configuration changes instead of
        // rebuilding it from the arguments.
        setRetainInstance(true);
        // Runs before the view exists so the animation started later already uses the length based
        // on the prompt text.
        updateRecordDuration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.super_fragment_video_proof, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        videoView = (VideoView) view.findViewById(R.id.video_view);
        hintText = (TextView) view.findViewById(R.id.tv_text_for_video_proof);
        hintText.setText(AuthBuilder.textForVideoProof);
        progressView = view.findViewById(R.id.v_progress);
        // The surface is the only place the camera is opened or playback started, so both wait
        // until it exists; when it is destroyed the camera is released so it is not held while the
        // view is gone.
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setKeepScreenOn(true);
                if (!playbackMode) {
                    setupCameraPreview(holder);
                } else {
                    playReview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                releaseCamera();
            }
        });
        maskAvatar = view.findViewById(R.id.iv_mask_avatar);
        startView = view.findViewById(R.id.tv_start);
        recordButton = (TextView) view.findViewById(R.id.tv_record);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: not recording and idle in preview mode starts a recording; idle in
                // playback mode uploads the video, but only once canUpload is set and no upload is
                // already in progress (the progress bar doubles as that guard); recording finishes
                // it, subject to the 2-second minimum.
                if (recording == false && idle == true && !playbackMode) {
                    startRecording();
                } else if (idle && playbackMode) {
                    if (canUpload && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        uploadVideo();
                    }
                } else if (recording) {
                    finishRecording();
                }
            }
        });
        // Starts any customer photo upload now so its file name is ready by the time verifyFace
        // needs it.
        loadParameters();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the recorder but does not start scanning, so leaving the screen mid-recording
        // discards the face check.
        if (recording) {
            stopRecording();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public void onPermissionGranted() {
        setupCameraPreview(videoView.getHolder());
    }

    /**
     * Opens the first front-facing camera, picks the preview and recording sizes, stretches the
     * VideoView to the preview's aspect ratio and starts preview on the given surface; it returns
     * without a preview when there is no front camera or permissions are still being requested.
     */
    private void setupCameraPreview(SurfaceHolder holder) {
        int count = Camera.getNumberOfCameras();
        cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = openCamera(i);
                break;
            }
        }
        if (camera == null) {
            return;
        }
        // For a sensor orientation of 270 this gives 90, turning the preview upright for display.
        camera.setDisplayOrientation(360 - cameraInfo.orientation);
        // Settings are written through this object; parameters2 below is a separate copy that is
        // only read for sizes.
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        Camera.Parameters parameters2 = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters2.getSupportedPreviewSizes();
        // Ascending width order means the small recording sizes (176, 320) are met before the loop
        // stops at the first preview size of 640 or wider.
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return lhs.width - rhs.width;
            }
        });
        for (Camera.Size size : supportedPreviewSizes) {
            if (videoSize == null) {
                //按视频等级选择录像尺寸
                if (AuthBuilder.videoLevel == 0 && size.width == 176) {
                    videoSize = size;
                } else if (AuthBuilder.videoLevel == 1 && size.width == 320) {
                    videoSize = size;
                }
            }
            // The first non-square size at least 640 wide becomes the preview; for example, with
            // widths 176, 320, 640 and 1280 and video level 1, videoSize becomes the 320 entry and
            // previewSize the 640 one.
            if (size.width != size.height && size.width >= 640) {
                previewSize = size;
                break;
            }
        }
        // Falls back to the camera's current preview size when no listed size qualifies.
        if (previewSize == null) {
            previewSize = parameters2.getPreviewSize();
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        // Height is the view width times the preview's width-to-height ratio; a 1080-pixel-wide
        // view with a 640x480 preview becomes 1440 pixels tall.
        layoutParams.height = (int) (videoView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
        videoView.setLayoutParams(layoutParams);
        holder.setFixedSize(videoView.getWidth(), layoutParams.height);
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    /**
     * Asks for storage, camera and microphone permissions first; while the request is pending it
     * returns null so the caller stops, and onPermissionGranted later calls setupCameraPreview
     * again.
     */
    private Camera openCamera(int index) {
        boolean asking = PermissionUtil.requestPermissions(VideoProofFragment.this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                }, 100);
        if (asking) {
            return null;
        }
        Camera ret = null;
        try {
            ret = Camera.open(index);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.super_camera_permission_grant_denied), false);
        }
        return ret;
    }

    private void releaseCamera() {
        if (camera != null) {
            // Detaches any preview callback before release so nothing is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Hides the start prompt and avatar mask, builds the recorder, and on success resets the
     * progress bar to full and flips the state flags before the recorder starts.
     */
    private void startRecording() {
        startTime = System.currentTimeMillis();
        startView.setVisibility(View.GONE);
        maskAvatar.setVisibility(View.GONE);
        recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_red));
        // When preparation fails, prepareRecorder has already released what it created or camera
        // was null, so this only clears a leftover recorder.
        if (prepareRecorder() == false) {
            releaseRecorder();
        } else {
            try {
                recordButton.setText("");
                progressView.setScaleX(1f);
                progressView.setVisibility(View.VISIBLE);
                playbackMode = false;
                idle = false;
                canUpload = false;
                recording = true;
                startProgressAnimation();
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                releaseRecorder();
                releaseCamera();
            }
        }
    }

    /**
     * Animates 0 to 100 over recordDurationMs; scaleX goes from 1 to 0, so at value 25 the bar is
     * at 0.75 width.
     */
    private void startProgressAnimation() {
        animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(recordDurationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                progressView.setScaleX((100 - value) / 100f);
                // Reaching 100 while still recording ends the recording automatically; since
                // recordDurationMs is at least 2000 ms, the minimum-length check in
                // finishRecording passes at that point.
                if (value == 100 && recording) {
                    finishRecording();
                }
            }
        });
        animator.start();
    }

    //功能：结束录像时停止录像及进度条
    private void finishRecording() {
        // Clicks within the first 2 seconds are ignored, matching releaseRecorder, which only
        // calls stop() after 2 seconds.
        if (System.currentTimeMillis() - startTime < 2000L) {
            return;
        }
        // stopRecording must run first so stopTime is set and the file is closed before scanFaces
        // reads it.
        stopRecording();
        scanFaces();
    }

    /**
     * Switches the UI to scanning and starts looping playback, then samples frames in the
     * background and moves on to uploadFrame with the first frame that contains a face.
     */
    private void scanFaces() {
        if (isAdded()) {
            hintText.setVisibility(View.INVISIBLE);
            recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_yellow));
            recordButton.setText(getString(R.string.super_scanning));
        }
        playbackMode = true;
        playReview();
        new AsyncTask<Void, Void, Boolean>() {
            Bitmap frameBitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                // Frames are sampled every 0.5 s up to the recorded length; a 3.2 s recording
                // gives okTime 3,200,000 µs and samples at 0.5, 1.0 … 3.0 s, six frames.
                long time = 500000;//0.5s,in microseconds
                int nonFaceCount = 0;
                int faceCount = 0;
                boolean foundFace = false;
                long okTime = (stopTime - startTime) * 1000;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while (time <= okTime) {
                    bos.reset();
                    Bitmap bitmap = retriever.getFrameAtTime(time);//get a bitmap for every interval
                    if (bitmap != null) {
                        // Each frame is JPEG-encoded and decoded again so the face SDK gets a
                        // bitmap rebuilt from JPEG data rather than the raw retrieved frame.
                        bos.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] cache = bos.toByteArray();
                        Bitmap decoded = BitmapFactory.decodeByteArray(cache, 0, cache.length);
                        if (FVSdk.extractPortrait(decoded) != null) {
                            faceCount++;
                            if (foundFace == false) {
                                foundFace = true;
                                // The original retrieved frame, not the re-decoded one, is kept
                                // for upload.
                                frameBitmap = bitmap;
                                // Scanning stops at the first face, so faceCount is at most 1; a
                                // face at the third sample after two misses gives facePassPercent
                                // 1/3.
                                break;
                            }
                        } else {
                            nonFaceCount++;
                        }
                    }
                    time += 500000;
                }
                facePassPercent = faceCount / ((nonFaceCount + faceCount) * 1.0);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return foundFace;
            }

            @Override
            protected void onPostExecute(Boolean haveFace) {
                super.onPostExecute(haveFace);
                if (facePassPercent < 0) {
                    progressBar.setVisibility(View.GONE);
                    showError(getString(R.string.super_video_pass_percent_low));
                    recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                } else if (haveFace) {
                    uploadFrame(frameBitmap);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showError(getString(R.string.super_can_not_detect_face));
                    recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                }
            }
        }.execute();
    }

    /**
     * Shows a non-cancellable dialog, so the user must pick a button; it returns silently when the
     * fragment is no longer attached, since getActivity() and string lookup need it.
     */
    private void showErrorDialog(String msg, boolean isRecordAgain) {
        if (!isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.super_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.finish();
            }
        });
        if (isRecordAgain) {
            builder.setPositiveButton(getString(R.string.super_record_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    activity.finish();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Error path that also offers the record-again button.
     */
    private void showError(String msg) {
        showErrorDialog(msg, true);
    }

    /**
     * Frees the camera so the surface can be used for playback, resizes the view to the recorded
     * video's aspect ratio and replays the file in a loop by restarting it on completion.
     */
    private void playReview() {
        releaseCamera();
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.height = (int) (videoView.getWidth() * (videoSize.width / (videoSize.height * 1.0)));
        videoView.setLayoutParams(layoutParams);
        videoView.setVideoURI(Uri.parse("file://" + videoPath));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.requestFocus();
        videoView.start();
    }

    //上传图片
    private void uploadFrame(Bitmap bitmap) {
        // The frame is compressed on the calling thread; only the network call runs in the
        // background.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... baseResponses) {
                HashMap<String, String> params = new HashMap<>();
                // Device details go along as form parameters with the image bytes.
                DeviceInfo.INSTANCE.fillDeviceParams(params, activity);
                return HttpRequester.INSTANCE.uploadFiles(outputStream.toByteArray(), params);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                if (baseResponse.isSuccess()) {
                    SendFileResponse response = new Gson().fromJson(baseResponse.toJson(), SendFileResponse.class);
                    onVideoUploaded(response);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showError(getString(R.string.super_video_record_later));
                }
            }
        }.execute();
    }

    //图片上传成功后的处理
    private void onVideoUploaded(SendFileResponse response) {
        uploadedFileName = response.filename;
        VideoParameter.getInstance();
        if (VideoParameter.isNull()) {
            canUpload = true;
            idsafeOrderId = null;
            recordButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            recordButton.setText(getString(R.string.super_upload));
        } else {
            verifyFace();
        }
    }

    //人像比对
    private void verifyFace() {
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                VideoFaceAuthBean videoFaceAuthBean = new VideoFaceAuthBean();
                videoFaceAuthBean.auth_key = AuthBuilder.PUB_KEY;
                videoFaceAuthBean.user_id = AuthBuilder.USER_ID;
                videoFaceAuthBean.photo_living = uploadedFileName;
                videoFaceAuthBean.no_order = AuthBuilder.PARTNER_ORDER_NUMBER;
                videoFaceAuthBean.authorized_partner_order_id = authorizedOrderId;
                videoFaceAuthBean.authorized_photo_living = authorizedPhotoName;
                String result = new Gson().toJson(videoFaceAuthBean);
                return HttpRequester.INSTANCE.videoFaceAuth(activity, result);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                if (baseResponse.isSuccess()) {
                    faceAuthResponse = new Gson().fromJson(baseResponse.toJson(),
                            VideoFaceAuthResponse.class);
                    if (faceAuthResponse.result_auth.equals("T")) {
                        canUpload = true;
                        idsafeOrderId = baseResponse.getIdsafeOrderId();
                        recordButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        recordButton.setText(getString(R.string.super_upload));
                    } else if (faceAuthResponse.result_auth.equals("F") || faceAuthResponse.result_auth.equals("C")) {
                        progressBar.setVisibility(View.GONE);
                        recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                        showError(getString(R.string.super_face_match_fail));
                    } else {
                        progressBar.setVisibility(View.GONE);
                        recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                        showError(getString(R.string.super_face_match_fail));
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                    // Specific ret_code values choose a local message; for 501013 the server's own
                    // message is shown with only the exit button, and any other code shows the
                    // server message.
                    if (baseResponse.ret_code.equals("700002")) {
                        showError(getString(R.string.super_video_record_later));
                    } else if (baseResponse.ret_code.equals("700004")) {
                        showError(getString(R.string.super_face_match_fail));
                    } else if (baseResponse.ret_code.equals("501013")) {
                        showErrorDialog(baseResponse.getRet_msg(), false);
                    } else if (baseResponse.ret_code.equals("500015")) {
                        showError(getString(R.string.super_face_attack));
                    } else {
                        showError(baseResponse.getRet_msg());
                    }
                }
            }
        }.execute();
    }

    //上传视频
    private void uploadVideo() {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                VideoUploadBean videoUploadBean = new VideoUploadBean();
                videoUploadBean.auth_key = AuthBuilder.PUB_KEY;
                videoUploadBean.user_id = AuthBuilder.USER_ID;
                if (faceAuthResponse != null) {
                    videoUploadBean.result_auth = faceAuthResponse.result_auth;
                    videoUploadBean.oid_authorder = faceAuthResponse.oid_authorder;
                }
                videoUploadBean.photo_living = uploadedFileName;
                videoUploadBean.url_notify = AuthBuilder.URL_NOTIFY;
                videoUploadBean.video_text = AuthBuilder.textForVideoProof;
                videoUploadBean.idsafe_order_id = idsafeOrderId;
                videoUploadBean.no_order = AuthBuilder.PARTNER_ORDER_NUMBER;
                try {
                    File f = new File(videoPath);
                    // The whole file is read into one array sized from its length and sent as a
                    // single Base64 string.
                    byte[] array = new byte[(int) f.length()];
                    FileInputStream fs = new FileInputStream(f);
                    fs.read(array);
                    fs.close();
                    videoUploadBean.video = Base64.encodeToString(array, Base64.DEFAULT);
                } catch (IOException e) {
                    e.printStackTrace();
                    videoUploadBean.video = Base64.encodeToString(new byte[0], Base64.DEFAULT);
                }
                String result = new Gson().toJson(videoUploadBean);
                return HttpRequester.INSTANCE.videoUpload(activity, result);

            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                // The comparison's be_idcard and result_auth are copied into the response so the
                // activity receives them in one JSON object.
                VideoProofReturnResponse response = new Gson().fromJson(baseResponse.toJson(), VideoProofReturnResponse.class);
                if (faceAuthResponse != null) {
                    response.be_idcard = faceAuthResponse.be_idcard;
                    response.result_auth = faceAuthResponse.result_auth;
                }
                progressBar.setVisibility(View.GONE);
                activity.optionBack(6,
                        new GsonBuilder().disableHtmlEscaping().create().toJson(response));
            }
        }.execute();
    }

    private void stopRecording() {
        // Cancelling first stops the update listener from calling finishRecording again after
        // recording has ended.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        stopTime = System.currentTimeMillis();
        releaseRecorder();
        recording = false;
        idle = true;
        progressView.setVisibility(View.INVISIBLE);
        recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
    }

    /**
     * Unlocks the camera for MediaRecorder, configures a low-quality profile with the chosen video
     * size, H.264 and MP4, points output at a fresh private file and prepares it; any failure
     * releases both recorder and camera and returns false.
     */
    private boolean prepareRecorder() {
        if (camera == null) {
            return false;
        }
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);

        //设置视频比特率,恒为384kbps
        profile.videoBitRate = 384000;
        profile.videoFrameWidth = videoSize.width;
        profile.videoFrameHeight = videoSize.height;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        mediaRecorder.setProfile(profile);
        // videoPath is set here, so scanFaces and playReview always refer to the most recent
        // recording.
        videoPath = getVideoOutputFile().toString();
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setPreviewDisplay(videoView.getHolder().getSurface());
        // Multiplication binds before %, so for orientation 270 this is 360 - (810 % 360) = 270,
        // and for 90 it is 360 - 270 = 90.
        int rotation = 360 - 3 * cameraInfo.orientation % 360;
        mediaRecorder.setOrientationHint(rotation);
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            Log.d("ProofVideoFragment", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            releaseCamera();
            return false;
        }
        return true;
    }

    /**
     * stop() is skipped for recordings of 2 seconds or less; reset and release still run, and the
     * camera is locked again so this class can use it after MediaRecorder.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            if (System.currentTimeMillis() - startTime > 2000L) {
                mediaRecorder.stop();
            }
            mediaRecorder.reset();   // 清除recorder配置
            mediaRecorder.release(); // 释放recorder对象
            mediaRecorder = null;
            camera.lock();           // 为后续使用锁定相机
        }
    }

    //在应用私有目录中创建视频文件
    private File getVideoOutputFile() {
        // The fixed name means each recording replaces the previous file.
        File videoFile = new File(getActivity().getFilesDir(), "VIDEO" + ".mp4");
        if (videoFile.exists()) {
            videoFile.delete();
        }
        return videoFile;
    }

    //创建媒体文件:1为图片,2为视频
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMAGE" + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VIDEO" + ".mp4");
        } else {
            return null;
        }
        if (mediaFile.exists()) {
            mediaFile.delete();
        }
        return mediaFile;
    }

    /**
     * Allows about one second per three characters of prompt text, using integer division: 30
     * characters give 10000 ms, while 8 characters give 2000 ms and keep the default.
     */
    private void updateRecordDuration() {
        int textLen = AuthBuilder.textForVideoProof.isEmpty() ? 0 : AuthBuilder.textForVideoProof.length();
        int duration = textLen / 3 * 1000;
        recordDurationMs = duration > recordDurationMs ? duration : recordDurationMs;
    }

    /**
     * A link order id is used directly as the comparison reference; only when it is absent is a
     * customer bitmap uploaded to obtain a photo name.
     */
    private void loadParameters() {
        VideoParameter parameter = VideoParameter.getInstance();
        if (parameter == null) {
            return;
        }
        if (parameter.getLinkOrderid() != null) {
            authorizedOrderId = parameter.getLinkOrderid();
        } else if (parameter.getCustomerBitmap() != null) {
            uploadCustomerPhoto(parameter.getCustomerBitmap());
        }
    }

    /**
     * Downsamples the customer photo before upload: the JPEG bounds are read first, then the image
     * is decoded with a sample size of at least 4.
     */
    private void uploadCustomerPhoto(final Bitmap bitmap) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                DeviceInfo.INSTANCE.fillDeviceParams(params, activity);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                byte[] cache = CacheUtil.bitmapToJpeg(bitmap);
                BitmapFactory.decodeByteArray(cache, 0, cache.length, options);
                // One step per 500 pixels of the larger side; a 2000x1500 image gives max(4, 3) =
                // 4, and for small images the floor of 1 is then raised to 4 below.
                int sampleSize = Math.max(1, Math.max(options.outHeight / 500, options.outWidth / 500));
                options.inJustDecodeBounds = false;
                options.outHeight /= sampleSize;
                options.outWidth /= sampleSize;
                options.inSampleSize = Math.max(4, sampleSize);
                Bitmap sample = BitmapFactory.decodeByteArray(cache, 0, cache.length, options);
                byte[] jpeg = CacheUtil.bitmapToJpeg(sample);
                return HttpRequester.INSTANCE.uploadFiles(jpeg, params);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                Log.d("ProofVideoFragment", baseResponse.toJson());
                if (baseResponse.isSuccess()) {
                    SendFileResponse response = new Gson().fromJson(baseResponse.toJson(), SendFileResponse.class);
                    authorizedPhotoName = response.filename;
                } else {
                    // A failed photo upload hands the raw response JSON straight back to the
                    // activity instead of showing a dialog.
                    activity.optionBack(6, baseResponse.toJson());
                }
            }
        }.execute();
    }
}
