package com.lorritor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.stubs.StandInServer;
import com.lorritor.ui.SuperActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start: does the host app's part under Robolectric, the SDK's host here. It starts the HTTP
 * stand-in, points the SDK at it, creates AuthBuilder with a listener that prints (code, json),
 * calls the flow named on the command line (default ocr_verify; a second argument is the
 * packageSessionId), prints the texts of the screen that opens and writes a PNG of it under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.flow", args.length > 0 ? args[0] : AuthBuilder.MODE_OCR_VERIFY);
        System.setProperty("start.session", args.length > 1 ? args[1] : "");
        boolean ok = JUnitCore.runClasses(Start.class).wasSuccessful();
        // Robolectric leaves threads running.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String flow = System.getProperty("start.flow", AuthBuilder.MODE_OCR_VERIFY);
        String session = System.getProperty("start.session", "");
        StandInServer server = StandInServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }

        AtomicBoolean answered = new AtomicBoolean();
        AuthBuilder builder = new AuthBuilder("order-1", "pub-key", String.valueOf(System.currentTimeMillis() / 1000), "sign",
                (code, json) -> {
                    System.out.println("result: " + code + " " + json);
                    answered.set(true);
                });
        builder.setTextForVideoProof("本人自愿进行视频认证");
        switch (flow) {
            case AuthBuilder.MODE_OCR_LIVENESS: builder.ocrLiveness(host, null); break;
            case AuthBuilder.MODE_LIVENESS_COMPARE: builder.livenessCompare(host, session); break;
            case AuthBuilder.MODE_VERIFY_COMPARE: builder.verifyCompare(host, session); break;
            case AuthBuilder.MODE_VIDEO_AUTH: builder.videoAuth(host, VideoParameter.getInstance()); break;
            case AuthBuilder.MODE_IDENTIFY: builder.identifyLiving(host, VideoParameter.getInstance("order-1")); break;
            default: builder.ocrVerify(host, null);
        }

        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            System.out.println("no screen opened");
        } else {
            SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
            // Waits, at most 15 s, for the flow's first screen or the listener's answer.
            long end = System.currentTimeMillis() + 15000;
            Fragment shown = null;
            while (!answered.get() && (shown == null || shown.getView() == null) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
                shown = screen.getFragmentManager().findFragmentById(R.id.v_content);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            View root = screen.getWindow().getDecorView();
            System.out.println("screen: " + flow);
            printTexts(root);
            Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            String file = "target/start-" + flow + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file);
        }
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
