/*
 * Tests HttpRequester's network path against a StandInServer started for each test. Each backend
 * call sends a JSON body built by body() and returns a BaseResponse, which the tests read through
 * toJson, isSuccess and ret_code. The server's received map shows what arrived. The second test
 * checks the error codes for a tampered signature, a missing or invalid body, a wrong path and a
 * closed server. The third inspects how DeviceInfo.buildRequest encodes values and picks the URL.
 */
package com.lorritor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.lorritor.api.AuthBuilder;
import com.lorritor.crypto.RequestSigner;
import com.lorritor.module.BaseResponse;
import com.lorritor.stubs.Frames;
import com.lorritor.stubs.StandInServer;
import com.lorritor.util.ApiUrls;
import com.lorritor.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's network path: signing, the backend calls, decryption and the error answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single shared instance, so every test uses the same requester.
     */
    private final HttpRequester http = HttpRequester.INSTANCE;
    private StandInServer server;
    private String photo;

    @Before
    public void setUp() throws Exception {
        // A new server per test; its holder decides the name and number the OCR and verify answers
        // use.
        server = StandInServer.start();
        server.holder = new StandInServer.Holder("张三", "11010119900307457X");
        // The instance is discarded and the constructor is called only for its side effects;
        // body() later reads AuthBuilder.PUB_KEY.
        new AuthBuilder("order-1", "pub-key", "1700000000", "sig", null);
        // NO_WRAP keeps the Base64 on one line so it can sit in a JSON string as is.
        photo = Base64.encodeToString(Frames.jpeg(Frames.face(Frames.Face.front())), Base64.NO_WRAP);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes alternating key and value strings; an odd count throws on pairs[i + 1], and a repeated
     * key overwrites the earlier value, auth_key included.
     */
    private String body(String... pairs) throws Exception {
        JSONObject json = new JSONObject().put("auth_key", AuthBuilder.PUB_KEY);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    /**
     * Decodes the photo back to bytes, sends it with the device form, and returns the stored
     * filename that later calls pass as the living photo.
     */
    private String upload() throws Exception {
        Map<String, String> form = new HashMap<>();
        DeviceInfo.INSTANCE.fillDeviceParams(form, context);
        BaseResponse answer = http.uploadFiles(Base64.decode(photo, Base64.DEFAULT), form);
        assertTrue(answer.toJson(), answer.isSuccess());
        return new JSONObject(answer.toJson()).getString("filename");
    }

    @Test
    public void everyCallReachesTheBackendSignedAndComesBackOpened() throws Exception {
        assertEquals("1", new JSONObject(http.queryConfig(context, body()).toJson()).getString("configValue"));
        BaseResponse front = http.ocrFrontPhoto(context, body("idcard_front_photo", photo, "idcard_portrait_photo", photo), "2014");
        assertEquals("张三", new JSONObject(front.toJson()).getString("id_name"));
        assertTrue(http.ocrBackPhoto(context, body("idcard_back_photo", photo), "2015").toJson().contains("validity_period"));
        assertTrue(http.updateOcrInfo(context, body("id_name", "张三")).isSuccess());
        assertTrue(http.idcardVerify(context, body("id_name", "张三", "id_number", "11010119900307457X")).isSuccess());
        // The same number with a different name is refused with 500002.
        assertEquals("500002", http.idcardVerify(context, body("id_name", "李四", "id_number", "11010119900307457X")).ret_code);
        assertTrue(http.verifyPackageSession(context, body("package_session_id", "s1", "product_type", "T")).isSuccess());

        String living = upload();
        // The server recorded transcode 1000 for the upload request.
        assertEquals("1000", server.received.get("upload").getString("transcode"));
        assertTrue(http.liveness(context, body("living_photo", living)).isSuccess());
        assertEquals("T", new JSONObject(http.faceCompare(context, body()).toJson()).getString("result_auth"));
        assertEquals("T", new JSONObject(http.videoFaceAuth(context, body("photo_living", living)).toJson()).getString("result_auth"));
        assertTrue(http.videoUpload(context, body("photo_living", living, "video", "AAAAGGZ0eXA=", "no_order", "o1")).isSuccess());
        assertTrue(http.livingFaceRealAuth(context, body("photo_living", living)).isSuccess());
        // A filename the server never issued gives 200002.
        assertEquals("200002", http.liveness(context, body("living_photo", "unknown.jpg")).ret_code);
    }

    @Test
    public void tamperedBodiesAndBrokenServersGiveErrorCodes() throws Exception {
        // Builds and signs a real request, then changes the signed data so it no longer matches
        // its signature.
        RequestData data = DeviceInfo.INSTANCE.buildRequest(context, body(), "1021", "queryconfig");
        JSONObject signed = new JSONObject(RequestSigner.sign(data));
        signed.put("data", signed.getString("data").replace("pub-key", "other-key"));
        // The tampered text replaces the body, so post sends data that fails the server's check
        // with 100005.
        data.body = signed.toString();
        assertEquals("100005", http.post(data, false).ret_code);

        // A body without auth_key gives 100002, and text that is not JSON gives 900006 before any
        // request is made.
        assertEquals("100002", http.queryConfig(context, "{}").ret_code);
        assertEquals("900006", http.queryConfig(context, "not json").ret_code);

        // The base URL is static, so it is saved and then restored before the closed-server
        // checks.
        String base = ApiUrls.idsafeBaseUrl;
        ApiUrls.idsafeBaseUrl = base.replace("/front/", "/nothing/");
        // A path the server does not serve gives 900007.
        assertEquals("900007", http.queryConfig(context, body()).ret_code);
        // With the server stopped and the URL restored, the connection is refused: both
        // queryConfig and uploadFiles give 900002, and the message includes the refusal.
        server.stop();
        ApiUrls.idsafeBaseUrl = base;
        BaseResponse closed = http.queryConfig(context, body());
        assertEquals("900002", closed.ret_code);
        assertTrue(closed.getRet_msg(), closed.getRet_msg().contains("Connection refused"));
        assertEquals("900002", http.uploadFiles(new byte[1], new HashMap<>()).ret_code);
        // Restarted so that tearDown has a running server to stop.
        server = StandInServer.start();
    }

    @Test
    public void deviceRequestEncodesItsValues() throws Exception {
        // A string with a space, an array and a nested object test the three kinds of value.
        RequestData data = DeviceInfo.INSTANCE.buildRequest(context,
                "{\"name\":\"a b\",\"timer_active\":[1,2],\"photo_active\":{\"0\":\"x y\"}}", "2017", "liveness");
        JSONObject body = new JSONObject(data.body);
        // Top-level strings are form-encoded, turning the space into a plus, while the nested
        // object's value keeps its space and the array stays an array.
        assertEquals("a+b", body.getString("name"));
        assertEquals(2, body.getJSONArray("timer_active").length());
        assertEquals("x y", body.getJSONObject("photo_active").getString("0"));
        assertFalse(body.has("fp_msg"));
        // Code 2017 maps to the 4.2 liveness path, while F2001005 maps to a 4.0 path.
        assertTrue(data.url.endsWith("/front/4.2/sdk/liveness/platform/android"));
        assertTrue(DeviceInfo.INSTANCE.buildRequest(context, "{}", "F2001005", "video_upload").url.contains("/front/4.0/"));
        assertTrue(body.get("timer_active") instanceof JSONArray);
    }
}
