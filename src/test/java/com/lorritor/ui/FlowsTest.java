/*
 * Runs each SDK flow end to end under Robolectric, as a host app would start it. A host Activity
 * calls an AuthBuilder method, and launch() starts SuperActivity from the intent the host
 * recorded. The test then drives fragments by firing shadow camera callbacks with Frames data,
 * clicking views and answering dialogs. The listener's answer lands in results and is read by
 * result(). A StandInServer started per test answers the HTTP calls and records each request in
 * received. setUp resets the static AuthBuilder flags, LivenessFragment.maxFailTimes and
 * VideoParameter, since static state outlives a test. waitFor pumps the main looper and sleeps so
 * background work can finish.
 */
package com.lorritor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.SoundPool;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.bsdk.FVSdk.FVLivingType;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.net.HttpRequester;
import com.lorritor.stubs.Frames;
import com.lorritor.stubs.Frames.Face;
import com.lorritor.stubs.StandInServer;
import com.lorritor.util.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs A1 to A6: each flow as a host app starts it, with the camera fed frames drawn by the engine
 * stand-in's rules and the result read from the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    static final String NAME = "张三", NUMBER = "110101199003074573";
    /** The card frame IdCardScanFragment sets: 85% of the engine's default box, turned upright. */
    static final Rect BOX = new Rect(183, 23, 458, 458);

    private StandInServer server;
    private Activity host;
    private AuthBuilder builder;
    /**
     * Each listener call appends {code, json}; result() reads only the first entry, so tests clear
     * the list before starting a second flow.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.holder = new StandInServer.Holder(NAME, NUMBER);
        server.holder.portrait = Frames.jpeg(Frames.face(Face.front()));
        // The host goes through its full lifecycle; the activities AuthBuilder starts from it are
        // recorded by its shadow for launch() to pick up.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The permissions are granted up front, so the flows do not stop to ask for them.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Registers camera 0 as the back camera with orientation 90 and camera 1 as the front
        // camera with orientation 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        builder = new AuthBuilder("order-1", "pub-key", "1700000000", "sig", (code, json) -> results.add(new Object[]{code, json}));
        // These statics persist between tests, so each is reset to the default the tests assume; a
        // test that needs another value sets it after setUp.
        AuthBuilder.SHOW_CONFIRM = true;
        AuthBuilder.HANDLE_OCR = false;
        AuthBuilder.LIVING_SINGLE = false;
        AuthBuilder.link = null;
        // Twenty failures allow for the extra frames the liveness tests send; one test lowers the
        // limit to 1 through setMaxFailTimes.
        LivenessFragment.maxFailTimes = 20;
        VideoParameter.recyle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call consumes the next intent the host started, so every flow start needs one launch.
     */
    private SuperActivity launch() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
    }

    private static Fragment current(SuperActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.v_content);
    }

    /** Lets the main thread and the background tasks run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds, each advancing the main looper 20 ms of virtual time and sleeping 10
        // ms of real time for background threads, or about 10 s virtual and 5 s real before the
        // final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits for the first answer, checks its result code, and parses its JSON text.
     */
    private JSONObject result(int code) throws Exception {
        waitFor(() -> !results.isEmpty());
        assertEquals(code, results.get(0)[0]);
        return new JSONObject((String) results.get(0)[1]);
    }

    private static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Iterates over a copy because a callback may add or remove callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The user leaves the app and comes back: the surface goes away and is made again. */
    private static void leaveAndReturn(Fragment fragment, SurfaceView view) {
        // Pauses before destroying the surface and resumes before making it again, the order
        // Android uses when an app goes to the background and returns.
        fragment.onPause();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(view.getHolder());
        }
        fragment.onResume();
        surfaceCreated(view);
    }

    private static String text(SuperActivity activity, int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    /** Shows a card side to the scan screen's camera once it has focused. */
    private static void showCard(SuperActivity activity, boolean front) {
        IdCardScanFragment scan = (IdCardScanFragment) current(activity);
        // Waits for the camera, then advances 1.5 s of virtual time before reporting a successful
        // focus and sending one NV21 card frame.
        waitFor(() -> scan.camera != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf(scan.camera).invokeAutoFocusCallback(true, scan.camera);
        shadowOf(scan.camera).invokePreviewCallback(Frames.nv21(Frames.card(BOX, front)));
    }

    @Test
    public void ocrVerifyScansBothSidesConfirmsAndVerifies() throws Exception {
        builder.ocrVerify(host, null);
        SuperActivity activity = launch();
        assertTrue(text(activity, R.id.tv_take_card_tips).contains("身份证"));
        // the size config opened the camera; the surface opens it again, in place of the first
        IdCardScanFragment scan = (IdCardScanFragment) current(activity);
        waitFor(() -> scan.camera != null);
        // The camera opened first is kept so the test can check that creating the surface released
        // it.
        Camera first = scan.camera;
        surfaceCreated(scan.surfaceView);
        assertTrue(shadowOf(first).isReleased());
        showCard(activity, true);
        // Waits until the front OCR request reaches the server before showing the back side.
        waitFor(() -> server.received.containsKey("idcard_front_photo_ocr"));
        showCard(activity, false);
        // After both sides the confirm screen shows the holder's name and validity, with the
        // number masked.
        waitFor(() -> current(activity) instanceof IdConfirmFragment);
        assertEquals(NAME, text(activity, R.id.et_name));
        assertEquals("2015.01.01-2035.01.01", text(activity, R.id.tv_valid));
        assertTrue(text(activity, R.id.tv_id).contains("*"));
        current(activity).getView().findViewById(R.id.tv_next).performClick();
        // Clicking next sends the verify call, and its answer comes back with code OPTION_VERIFY.
        assertEquals("000000", result(AuthBuilder.OPTION_VERIFY).getString("ret_code"));
        assertEquals(NAME, server.received.get("idcard_verify").getString("id_name"));
        assertEquals(NUMBER, server.received.get("idcard_verify").getString("id_number"));
    }

    @Test
    public void scanAndConfirmCatchWrongCardsAndInput() throws Exception {
        // The preset number differs from the holder's, so the scanned front gives the
        // unmatched-number tip.
        builder.setIDCard(NAME, "320102198512241238");
        builder.ocrVerify(host, null);
        SuperActivity activity = launch();
        showCard(activity, true);
        waitFor(() -> text(activity, R.id.tv_tip_long_time).equals(activity.getString(R.string.super_tip_unmatched_id_no)));

        String ocr = "{\"ret_code\":\"000000\",\"id_name\":\"" + NAME + "\",\"id_number\":\"%s\"}";
        // optionBack injects an OCR answer directly; a number differing from NUMBER only in its
        // last character is refused on confirm with the invalid-number toast.
        activity.optionBack(AuthBuilder.OPTION_OCR, String.format(ocr, "110101199003074570"));
        // Running the main looper lets the confirm screen appear before the click.
        shadowOf(Looper.getMainLooper()).idle();
        current(activity).getView().findViewById(R.id.tv_next).performClick();
        assertEquals(activity.getString(R.string.super_invalid_id_no_scan), ShadowToast.getTextOfLatestToast());

        activity.optionBack(AuthBuilder.OPTION_OCR, String.format(ocr, NUMBER));
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = current(activity).getView().findViewById(R.id.et_name);
        // A Latin name fails the name check; the three-character name below passes it, but verify
        // answers 500002, and update_ocr_info carried the edited name.
        name.setText("Tom");
        current(activity).getView().findViewById(R.id.tv_next).performClick();
        assertEquals(activity.getString(R.string.super_invalid_id_name_input), ShadowToast.getTextOfLatestToast());
        name.setText("张三丰");
        current(activity).getView().findViewById(R.id.tv_next).performClick();
        assertEquals("500002", result(AuthBuilder.OPTION_VERIFY).getString("ret_code"));
        assertEquals("张三丰", server.received.get("update_ocr_info").getString("id_name"));
    }

    @Test
    public void backSideFailuresOfferRescansThenEndTheFlow() throws Exception {
        builder.ocrVerify(host, null);
        SuperActivity activity = launch();
        showCard(activity, true);
        waitFor(() -> server.received.containsKey("idcard_front_photo_ocr"));
        // Without a holder the back-side OCR fails; two failures offer a rescan, and the third
        // ends the flow with 900017 and RESULT_CANCELED.
        server.holder = null;
        for (int i = 0; i < 2; i++) {
            showCard(activity, false);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog rescan = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.super_scan_back_pls), shadowOf(rescan).getTitle().toString());
            rescan.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        showCard(activity, false);
        assertEquals("900017", result(Activity.RESULT_CANCELED).getString("ret_code"));
    }

    @Test
    public void aScanLeftUnansweredOffersToStopAfterFifteenSeconds() throws Exception {
        // A socket on an OS-chosen loopback port that never answers, so the scan's request hangs.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            com.lorritor.util.ApiUrls.idsafeBaseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/front/4.2/";
            builder.ocrVerify(host, null);
            SuperActivity activity = launch();
            IdCardScanFragment scan = (IdCardScanFragment) current(activity);
            surfaceCreated(scan.surfaceView);
            showCard(activity, true);
            // Fifteen seconds of virtual time bring up the long-wait dialog; its negative button
            // ends the flow with 900018.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.super_long_time_tip), shadowOf(wait).getTitle().toString());
            wait.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals("900018", result(Activity.RESULT_CANCELED).getString("ret_code"));
        }
    }

    /** Opens the liveness camera, loads the sounds and presses start. */
    private LivenessFragment startLiveness(SuperActivity activity) throws Exception {
        waitFor(() -> current(activity) instanceof LivenessFragment);
        LivenessFragment live = (LivenessFragment) current(activity);
        // The start sound is marked loaded through the private soundPool field before the surface
        // is made and start is pressed.
        SoundPool sounds = ReflectionHelpers.getField(live, "soundPool");
        shadowOf(sounds).notifyResourceLoaded(R.raw.face_mp3_start, true);
        surfaceCreated(live.getView().findViewById(R.id.surface));
        live.getView().findViewById(R.id.tv_start).performClick();
        return live;
    }

    private static void frames(Camera camera, int times, Face face) {
        // The frame is encoded once and sent the given number of times.
        byte[] frame = Frames.nv21(Frames.face(face));
        for (int i = 0; i < times; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    /** Draws the frames that complete one action, after the frame that readies it. */
    private static void act(Camera camera, FVLivingType type) {
        // Blink sends 8 open, 3 closed and 9 open frames; smile sends 2 frames with a mouth of
        // 0.6; shake turns left for 2 frames, faces front for 1 and turns right for 1; the turn
        // actions send 3 frames with a yaw of 0.2 to the matching side.
        frames(camera, 1, Face.front());
        switch (type) {
            case FVLivingBlink:
                frames(camera, 8, Face.front());
                frames(camera, 3, Face.front().closed());
                frames(camera, 9, Face.front());
                break;
            case FVLivingSmile:
                frames(camera, 2, Face.front().mouth(0.6f));
                break;
            case FVLivingShake:
                frames(camera, 2, Face.front().yaw(-0.2f));
                frames(camera, 1, Face.front());
                frames(camera, 1, Face.front().yaw(0.2f));
                break;
            default:
                frames(camera, 3, Face.front().yaw(type == FVLivingType.FVLivingFaceToLeft ? -0.2f : 0.2f));
        }
    }

    @Test
    public void ocrLivenessRunsActionsUntilTheLicenceRefusal() throws Exception {
        // SHOW_CONFIRM off skips the confirm screen, and a failure limit of 1 makes the next
        // failure end the flow.
        AuthBuilder.SHOW_CONFIRM = false;
        builder.setMaxFailTimes(1);
        builder.ocrLiveness(host, null);
        SuperActivity activity = launch();
        // An injected OCR answer moves straight to liveness without scanning.
        activity.optionBack(AuthBuilder.OPTION_OCR, "{\"ret_code\":\"000000\",\"id_name\":\"" + NAME + "\",\"id_number\":\"" + NUMBER + "\"}");
        LivenessFragment live = startLiveness(activity);
        Camera camera = ReflectionHelpers.getField(live, "camera");
        frames(camera, 1, Face.front());
        // More than three seconds of real time pass between the first two face frames before any
        // action is drawn.
        Thread.sleep(3100);
        frames(camera, 1, Face.front());
        // The action order is read from a private field, so the test performs whichever action
        // comes first.
        List<FVLivingType> sequence = ReflectionHelpers.getField(live, "livingSequence");
        act(camera, sequence.get(0));
        assertEquals(activity.getString(R.string.super_tip_step_1_succeed), text(activity, R.id.tv_tip));
        // Both the 2224 request and the photo upload must reach the server before the final frame
        // is sent.
        waitFor(() -> server.received.containsKey("2224") && server.received.containsKey("upload"));
        Thread.sleep(200);
        frames(camera, 1, Face.front());
        // That frame ends the flow with 900014 and code OPTION_ERROR.
        assertEquals("900014", result(AuthBuilder.OPTION_ERROR).getString("ret_code"));
    }

    @Test
    public void livenessCompareSubmitsBehindTheCheckAndCompares() throws Exception {
        builder.livenessCompare(host, "");
        // An empty session id answers 900015 with code -1.
        assertEquals("900015", result(-1).getString("ret_code"));
        // An empty key, an empty order or a null activity start nothing, so the host records no
        // new activity.
        new AuthBuilder("order-1", "", "1700000000", "sig", null).ocrVerify(host, null);
        new AuthBuilder("", "pub-key", "1700000000", "sig", null).ocrLiveness(host, null);
        builder.ocrVerify(null, null);
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // Constructed again with valid values for its side effects on AuthBuilder's statics.
        new AuthBuilder("order-1", "pub-key", "1700000000", "sig", null);

        results.clear();
        // The AuthBuilders above were built with null listeners, so the listener is set again on
        // the static field before the next flow.
        AuthBuilder.mResultListener = (code, json) -> results.add(new Object[]{code, json});
        builder.livenessCompare(host, "session-1");
        SuperActivity activity = launch();
        LivenessFragment live = startLiveness(activity);
        // livenessCompare sends product type T when verifying the session; verifyCompare sends S.
        assertEquals("T", server.received.get("verify_package_session_id").getString("product_type"));
        // Submits a photo directly, skipping the actions, which leads on to the liveness and
        // compare calls.
        live.submitFacePhoto(Frames.jpeg(Frames.face(Face.front())));
        JSONObject compare = result(AuthBuilder.OPTION_COMPARE);
        assertEquals("T", compare.getString("result_auth"));
        assertTrue(server.received.get("liveness").has("action_history"));
        assertTrue(server.received.get("liveness").has("action_photo"));
    }

    private String uploadFace() throws Exception {
        Map<String, String> form = new HashMap<>();
        DeviceInfo.INSTANCE.fillDeviceParams(form, host);
        return new JSONObject(HttpRequester.INSTANCE.uploadFiles(Frames.jpeg(Frames.face(Face.front())), form).toJson()).getString("filename");
    }

    @Test
    public void verifyCompareVerifiesThenCompares() throws Exception {
        // Uploads a face first and tells the server its filename, so verifyCompare can complete
        // without any camera input.
        server.livingPhoto = uploadFace();
        builder.setIDCard(NAME, NUMBER);
        builder.verifyCompare(host, "session-2");
        launch();
        assertEquals("T", result(AuthBuilder.OPTION_COMPARE).getString("result_auth"));
        assertEquals("S", server.received.get("verify_package_session_id").getString("product_type"));
        assertEquals(NUMBER, server.received.get("idcard_verify").getString("id_number"));
    }

    @Test
    public void videoAuthRecordsFindsTheFaceComparesAndUploads() throws Exception {
        // A low-quality camcorder profile for camera 0 gives the recorder settings it can use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_LOW, 2, 2, 384000, 15, 320, 240, 1, 12200, 8000, 1));
        builder.setTextForVideoProof("我同意本次认证");
        builder.videoAuth(host, VideoParameter.getInstance(Frames.face(Face.front())));
        SuperActivity activity = launch();
        VideoProofFragment video = (VideoProofFragment) current(activity);
        surfaceCreated(video.getView().findViewById(R.id.video_view));
        Camera first = ReflectionHelpers.getField(video, "camera");
        // Leaving and returning must release the camera opened first.
        leaveAndReturn(video, video.getView().findViewById(R.id.video_view));
        assertTrue(shadowOf(first).isReleased());
        TextView record = video.getView().findViewById(R.id.tv_record);
        record.performClick();
        // The recorder writes to this path; the test writes header bytes there and registers one
        // faceless frame and one face frame for the face search.
        String path = activity.getFilesDir() + "/VIDEO.mp4";
        // what the device's recorder writes
        java.nio.file.Files.write(java.nio.file.Paths.get(path), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addFrame(path, 500_000L, Frames.face());
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, Frames.face(Face.front()));
        // More than two seconds of real time pass before the second click stops recording.
        Thread.sleep(2100);
        record.performClick();
        // Once the record button shows the upload label, a third click uploads and gives the
        // OPTION_VIDEO_AUTH answer.
        waitFor(() -> activity.getString(R.string.super_upload).contentEquals(record.getText()));
        record.performClick();
        JSONObject answer = result(AuthBuilder.OPTION_VIDEO_AUTH);
        assertEquals("000000", answer.getString("ret_code"));
        assertEquals("T", answer.getString("result_auth"));
        assertEquals("T", answer.getString("be_idcard"));
        assertTrue(server.received.get("video_faceauth").has("authorized_photo_living"));
    }

    @Test
    public void videoWithoutAFaceShowsItsError() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_LOW, 2, 2, 384000, 15, 320, 240, 1, 12200, 8000, 1));
        builder.setTextForVideoProof("我同意");
        // With no parameter and only a faceless frame at 0.5 s, the flow shows the
        // cannot-detect-face dialog.
        builder.videoAuth(host, null);
        SuperActivity activity = launch();
        VideoProofFragment video = (VideoProofFragment) current(activity);
        surfaceCreated(video.getView().findViewById(R.id.video_view));
        TextView record = video.getView().findViewById(R.id.tv_record);
        record.performClick();
        ShadowMediaMetadataRetriever.addFrame(activity.getFilesDir() + "/VIDEO.mp4", 500_000L, Frames.face());
        Thread.sleep(2100);
        record.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.super_can_not_detect_face),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void identifyLivingNeedsAnOrderThenTakesOneBlink() throws Exception {
        builder.identifyLiving(host, null);
        launch();
        // Without a VideoParameter the flow answers 900003; with the customer bitmap set to that
        // string it answers 900016.
        assertEquals("900003", result(AuthBuilder.OPTION_LIVENESS_SINGLE).getString("ret_code"));
        results.clear();
        VideoParameter.getInstance().setCustomerBitmap64("bm90IGFuIGltYWdl");
        builder.identifyLiving(host, VideoParameter.getInstance());
        launch();
        assertEquals("900016", result(AuthBuilder.OPTION_LIVENESS_SINGLE).getString("ret_code"));

        results.clear();
        // Single-action mode opens LivenessFragment2, which needs one blink, and the order id
        // passed in reaches livingfacerealauth.
        builder.setLivingSingle(true);
        builder.identifyLiving(host, VideoParameter.getInstance("order-9"));
        SuperActivity activity = launch();
        LivenessFragment2 live = (LivenessFragment2) current(activity);
        SoundPool sounds = ReflectionHelpers.getField(live, "soundPool");
        shadowOf(sounds).notifyResourceLoaded(R.raw.face_mp3_start, true);
        surfaceCreated(live.getView().findViewById(R.id.surface));
        live.getView().findViewById(R.id.tv_start).performClick();
        leaveAndReturn(live, live.getView().findViewById(R.id.surface));
        // The camera is read after leaving and returning, since the fragment may have opened a new
        // one.
        Camera camera = ReflectionHelpers.getField(live, "camera");
        frames(camera, 1, Face.front());
        Thread.sleep(3100);
        frames(camera, 1, Face.front());
        act(camera, FVLivingType.FVLivingBlink);
        assertEquals("000000", result(AuthBuilder.OPTION_LIVENESS_SINGLE).getString("ret_code"));
        assertEquals("order-9", server.received.get("livingfacerealauth").getString("authorized_partner_order_id"));
    }

    @Test
    public void guideDimsThePreviewAroundTheCardFrame() {
        GuideOverlayView guide = new GuideOverlayView(host, null);
        guide.setCameraPreviewRect(new Rect(0, 0, 200, 200));
        // With a 200-pixel preview and a frame from 50 to 150, the pixel at (10, 10) lies outside
        // the frame and gets the 0x66000000 dim colour.
        guide.updateGuideFrame(new Rect(50, 50, 150, 150), 0);
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        guide.draw(new Canvas(bmp));
        assertEquals(0x66000000, bmp.getPixel(10, 10));
    }

    @Test
    public void screenButtonsDialogsAndCancel() throws Exception {
        // With HANDLE_OCR on, the first screen is not the scan screen; tv_right moves on to a new
        // IdCardScanFragment.
        AuthBuilder.HANDLE_OCR = true;
        builder.setDemoLink("示例", "https://example.invalid/demo");
        builder.ocrVerify(host, null);
        SuperActivity activity = launch();
        TextView right = activity.findViewById(R.id.tv_right);
        Fragment first = current(activity);
        right.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof IdCardScanFragment && current(activity) != first);
        surfaceCreated(((IdCardScanFragment) current(activity)).surfaceView);
        showCard(activity, true);
        waitFor(() -> server.received.containsKey("idcard_front_photo_ocr"));
        // The demo button opens WebActivity with the link in its url extra.
        current(activity).getView().findViewById(R.id.tv_demo).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.invalid/demo", web.getStringExtra("url"));

        IdCardScanFragment scan = (IdCardScanFragment) current(activity);
        // After releasing the camera, a granted result opens it again; a denied result shows the
        // denial dialog, and its negative button ends the flow with 900011.
        scan.releaseCamera();
        scan.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(scan.camera != null);
        scan.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.super_camera_permission_grant_denied), shadowOf(denied).getMessage().toString());
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("900011", result(AuthBuilder.OPTION_ERROR).getString("ret_code"));

        results.clear();
        builder.livenessCompare(host, "session-3");
        SuperActivity live = launch();
        waitFor(() -> current(live) instanceof LivenessFragment);
        boolean voice = AuthBuilder.isVoiceEnable;
        // tv_right on the liveness screen flips the static voice flag.
        live.findViewById(R.id.tv_right).performClick();
        assertEquals(!voice, AuthBuilder.isVoiceEnable);
        // Back cancels the flow with 900001 and finishes the activity.
        live.onBackPressed();
        assertEquals("900001", result(Activity.RESULT_CANCELED).getString("ret_code"));
        assertTrue(live.isFinishing());
    }
}
