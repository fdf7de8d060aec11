package com.lorritor.stubs;

import com.lorritor.util.ApiUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in, on loopback, for the two servers the SDK talks to and that can't be had.
 * <p>
 * The verification backend (ApiUrls.idsafeBaseUrl, .../sdk/NAME/platform/android) checks the
 * signature (HMAC-SHA256 under the PBKDF2 key of the SDK key and the request's salt), the required
 * fields and that base64 photos decode, and answers from what it received: uploads are kept under
 * a name derived from their bytes; OCR answers with the card holder the harness gave it; verify
 * compares the name and number sent with that holder; liveness, compare and the video calls
 * answer from the kept uploads. OCR and verify answers come as {"payload": ...} when the request
 * carries the key material.
 * <p>
 * The face cloud (system property facecloud.url, then the request ID) stores the images it is
 * sent and answers from them; 2.2.24, the licence check, always refuses; 2.2.25 records the
 * report; the other interfaces answer with what they received. Answers are gzip-compressed when
 * the request accepts gzip.
 */
public class StandInServer {

    /**
     * The card holder the harness drew on the card; portrait is the reference photo (a JPEG).
     */
    public static class Holder {
        public String name, number, address = "北京市东城区景山前街4号", gender = "男", birthday = "19900307",
                nation = "汉", authority = "北京市公安局东城分局", validity = "2015.01.01-2035.01.01";
        public byte[] portrait;

        public Holder(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    public volatile Holder holder;
    public volatile String configValue = "1";
    public volatile String livingPhoto;
    public volatile String ocrPortrait;
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The decoded fields last received per backend call or face-cloud request ID. */
    public final Map<String, JSONObject> received = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, String> facePerson = new ConcurrentHashMap<>();

    private HttpServer server;

    /**
     * Starts on a free loopback port and points the SDK's settings at it. A port whose digits would
     * match ApiUrls' "4.2" pattern is passed over.
     */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        do {
            if (s.server != null) {
                s.server.stop(0);
            }
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } while (String.valueOf(s.server.getAddress().getPort()).matches(".*4.2.*"));
        s.server.createContext("/front/", s::backend);
        s.server.createContext("/cloud/", s::cloud);
        s.server.start();
        String base = "http://127.0.0.1:" + s.server.getAddress().getPort();
        ApiUrls.idsafeBaseUrl = base + "/front/4.2/";
        System.setProperty("facecloud.url", base + "/cloud/");
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- verification backend ----

    private void backend(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String name = path.length > 4 ? path[4] : "";
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (name.equals("upload")) {
                Multipart form = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                received.put(name, new JSONObject(form.fields));
                byte[] photo = form.files.get("content");
                if (form.fields.get("transcode") == null || photo == null || !isImage(photo)) {
                    send(ex, 200, answer("200002", "业务方提交图片有误"));
                    return;
                }
                send(ex, 200, answer("000000", "成功").put("filename", keep(photo)));
                return;
            }
            JSONObject signed = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String data = signed.getString("data");
            byte[] salt = Base64.getDecoder().decode(signed.getString("salt"));
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(ApiUrls.sdkKey.toCharArray(), salt, 1000, 128)).getEncoded();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            if (!MessageDigest.isEqual(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)),
                    Base64.getDecoder().decode(signed.getString("sign")))) {
                send(ex, 200, answer("100005", "签名校验不通过"));
                return;
            }
            JSONObject req = decodeFields(new JSONObject(data));
            received.put(name, req);
            JSONObject answer = "".equals(req.optString("transcode")) || "".equals(req.optString("noProduct"))
                    || "".equals(req.optString("auth_key")) || "".equals(req.optString("device_id"))
                    ? answer("100002", "业务方参数缺失") : handle(name, req);
            if (name.startsWith("idcard_")) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, Base64.getDecoder().decode(signed.getString("iv"))));
                cipher.updateAAD(salt);
                byte[] sealed = cipher.doFinal(answer.toString().getBytes(StandardCharsets.UTF_8));
                answer = new JSONObject().put("payload", Base64.getEncoder().encodeToString(sealed));
            }
            send(ex, 200, answer);
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private JSONObject handle(String name, JSONObject req) throws Exception {
        Holder h = holder;
        switch (name) {
            case "queryconfig":
                return answer("000000", "成功").put("configValue", configValue);
            case "idcard_front_photo_ocr":
                if (!isImage(base64(req, "idcard_front_photo"))) {
                    return answer("200002", "业务方提交图片有误");
                }
                if (h == null) {
                    return answer("410004", "身份证前面识别异常");
                }
                byte[] portrait = base64(req, "idcard_portrait_photo");
                ocrPortrait = isImage(portrait) ? keep(portrait) : null;
                return answer("000000", "成功").put("id_name", h.name).put("id_number", h.number)
                        .put("address", h.address).put("gender", h.gender).put("birthday", h.birthday)
                        .put("nation", h.nation).put("idcard_front_photo", keep(base64(req, "idcard_front_photo")))
                        .put("idcard_portrait_photo", ocrPortrait);
            case "idcard_back_photo_ocr":
                if (!isImage(base64(req, "idcard_back_photo"))) {
                    return answer("200002", "业务方提交图片有误");
                }
                if (h == null) {
                    return answer("410003", "身份证背面识别异常");
                }
                return answer("000000", "成功").put("issuing_authority", h.authority).put("validity_period", h.validity)
                        .put("idcard_back_photo", keep(base64(req, "idcard_back_photo")));
            case "update_ocr_info":
                return req.optString("id_name").isEmpty() ? answer("100002", "业务方参数缺失") : answer("000000", "成功");
            case "idcard_verify":
                if (h == null || !h.name.equals(req.optString("id_name")) || !h.number.equals(req.optString("id_number"))) {
                    return answer("500002", "姓名与身份证号不一致");
                }
                return answer("000000", "认证一致").put("result_auth", "T");
            case "verify_package_session_id":
                return req.optString("package_session_id").isEmpty() || req.optString("product_type").isEmpty()
                        ? answer("100002", "业务方参数缺失") : answer("000000", "成功");
            case "liveness":
                return living(req, "living_photo", null);
            case "livingfacerealauth":
                return living(req, "photo_living", reference(req.optString("authorized_photo")));
            case "face_compare":
                return compare(livingPhoto, reference(null));
            case "video_faceauth":
                return compare(uploadName(req, "photo_living"), reference(req.optString("authorized_photo_living")));
            case "video_upload":
                byte[] recorded = base64(req, "video");
                if (uploadName(req, "photo_living") == null || recorded == null || recorded.length == 0) {
                    return answer("700003", "文件不存在");
                }
                return answer("000000", "成功").put("idsafe_order_id", "V" + req.optString("no_order"));
            default:
                return answer("999999", "未知系统");
        }
    }

    private JSONObject living(JSONObject req, String field, String reference) throws Exception {
        String photo = uploadName(req, field);
        if (photo == null) {
            return answer("200002", "业务方提交图片有误");
        }
        livingPhoto = photo;
        return reference == null ? answer("000000", "成功").put("result_auth", "T") : compare(photo, reference);
    }

    /**
     * A kept upload named by the caller, else the holder's portrait (also for an authorized order
     * id), else the OCR portrait.
     */
    private String reference(String uploaded) throws Exception {
        if (uploaded != null && uploads.containsKey(uploaded)) {
            return uploaded;
        }
        Holder h = holder;
        return h != null && h.portrait != null ? keep(h.portrait) : ocrPortrait;
    }

    /**
     * Similarity of two kept photos: 100 less the mean grey difference of their 8x8 thumbnails,
     * in percent; 80 or more is the same person.
     */
    private JSONObject compare(String living, String reference) throws Exception {
        if (living == null || !uploads.containsKey(living)) {
            return answer("500002", "流程异常");
        }
        if (reference == null) {
            return answer("500016", "姓名和身份证号码一致，但查询不到头像照片");
        }
        int[] a = thumbnail(uploads.get(living)), b = thumbnail(uploads.get(reference));
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        int similarity = 100 - diff * 100 / (255 * a.length);
        String same = similarity >= 80 ? "T" : "F";
        return answer("000000", "成功").put("similarity", similarity).put("result_auth", same)
                .put("be_idcard", same).put("oid_authorder", "O" + living.substring(0, 8))
                .put("idsafe_order_id", "S" + living.substring(0, 8));
    }

    private static int[] thumbnail(byte[] jpeg) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        int[] t = new int[64];
        for (int i = 0; i < 64; i++) {
            int p = img.getRGB((i % 8) * img.getWidth() / 8 + img.getWidth() / 16, (i / 8) * img.getHeight() / 8 + img.getHeight() / 16);
            t[i] = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
        }
        return t;
    }

    private String uploadName(JSONObject req, String field) {
        String name = req.optString(field, null);
        return name != null && uploads.containsKey(name) ? name : null;
    }

    private static JSONObject decodeFields(JSONObject data) throws Exception {
        JSONObject decoded = new JSONObject();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = data.get(k);
            decoded.put(k, v instanceof String ? URLDecoder.decode((String) v, "UTF-8") : v);
        }
        return decoded;
    }

    private static byte[] base64(JSONObject req, String field) {
        try {
            return req.has(field) ? Base64.getMimeDecoder().decode(req.getString(field)) : null;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static boolean isImage(byte[] data) {
        try {
            return data != null && ImageIO.read(new ByteArrayInputStream(data)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private String keep(byte[] data) throws Exception {
        StringBuilder name = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            name.append(String.format("%02x", b));
        }
        uploads.put(name + ".jpg", data);
        return name + ".jpg";
    }

    private static JSONObject answer(String code, String msg) throws JSONException {
        return new JSONObject().put("ret_code", code).put("ret_msg", msg);
    }

    // ---- face cloud ----

    private void cloud(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/cloud/".length());
        byte[] body = readAll(ex.getRequestBody());
        try {
            JSONObject got = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    got.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
                }
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] payload = null;
            JSONObject files = new JSONObject();
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart form = new Multipart(type, body);
                for (Map.Entry<String, String> f : form.fields.entrySet()) {
                    got.put(f.getKey(), f.getValue());
                }
                for (Map.Entry<String, byte[]> f : form.files.entrySet()) {
                    files.put(f.getKey(), f.getValue().length);
                }
            } else if (body.length > 0) {
                payload = body;
            }
            received.put(id, new JSONObject().put("method", ex.getRequestMethod()).put("content_type", String.valueOf(type))
                    .put("fields", got).put("files", files).put("payload", payload == null ? 0 : payload.length));
            String faceid = got.optString("faceid");
            switch (id) {
                case "223":
                case "227":
                    if (payload == null || !isImage(payload)) {
                        send(ex, 200, new JSONObject().put("code", "400").put("message", "no image"));
                        return;
                    }
                    String kept = keep(payload);
                    facePerson.put(kept, got.optString("personid"));
                    send(ex, 200, new JSONObject().put("faceid", kept).put("personid", got.optString("personid")));
                    return;
                case "224":
                    if (uploads.containsKey(faceid)) {
                        send(ex, 200, uploads.get(faceid));
                        return;
                    }
                    break;
                case "225":
                    if (facePerson.containsKey(faceid)) {
                        send(ex, 200, new JSONObject().put("faceid", faceid).put("personid", facePerson.get(faceid))
                                .put("size", uploads.get(faceid).length));
                        return;
                    }
                    break;
                case "226":
                case "229":
                    JSONArray faces = new JSONArray();
                    String person = got.optString("personid", got.optString("name"));
                    for (Iterator<Map.Entry<String, String>> it = facePerson.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> e = it.next();
                        if (e.getValue().equals(person)) {
                            faces.put(e.getKey());
                            if (id.equals("226")) {
                                it.remove();
                            }
                        }
                    }
                    send(ex, 200, new JSONObject().put("personid", person).put("faces", faces));
                    return;
                case "2214":
                    send(ex, 200, payload == null ? new byte[0] : payload);
                    return;
                case "2224":
                    send(ex, 200, new JSONObject().put("permission", 0));
                    return;
                case "2225":
                    synchronized (reports) {
                        reports.add(got);
                    }
                    send(ex, 200, new JSONObject().put("recorded", true));
                    return;
                default:
                    send(ex, 200, received.get(id));
                    return;
            }
            send(ex, 200, new JSONObject().put("code", "404").put("message", "unknown faceid " + faceid));
        } catch (Exception e) {
            send(ex, 500, "not json: " + e);
        }
    }

    // ---- plumbing ----

    /**
     * A multipart body: text parts as fields, parts with a filename as files.
     */
    static class Multipart {
        final Map<String, String> fields = new ConcurrentHashMap<>();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();

        Multipart(String contentType, byte[] body) {
            byte[] delimiter = ("--" + boundary(contentType)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
                int split = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, split);
                int end = next - 2 >= start + split + 4 && body[next - 2] == '\r' ? next - 2 : next;
                byte[] content = java.util.Arrays.copyOfRange(body, start + split + 4, end);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        static String boundary(String contentType) {
            return contentType == null || !contentType.contains("boundary=") ? "" : contentType.substring(contentType.indexOf("boundary=") + 9);
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream out = new java.util.zip.GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
