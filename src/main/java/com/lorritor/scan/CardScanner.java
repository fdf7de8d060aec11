package com.lorritor.scan;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseBean;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.OcrFrontBean;
import com.lorritor.net.HttpRequester;
import com.lorritor.net.TaskManager;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.CacheUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the scanned card sides to the OCR backend in the background and reports on the main
 * thread. A back side that is read completes the card step with the holder's fields of both
 * sides.
 */
public class CardScanner {
    public static final String TYPE_ID_CARD = "idcard";

    public static final int STATE_FRONT = 0, STATE_UPLOADING = 1, STATE_BACK = 2,
            STATE_BACK_RETRY = 3, STATE_DONE = 4, STATE_BACK_FAILED = 5;
    private static final int MAX_BACK_FAILS = 3;

    public interface ScanCallback {
        void onUploading(boolean success);
        void onConfig(BaseResponse response);
        void onError(BaseResponse response);
        void onFrontResult(BaseResponse response);
        void onBackResult(BaseResponse response);
    }

    private final ScanCallback callback;
    private final SuperActivity activity;
    private final String cardType;
    private int state = STATE_FRONT;
    private int frontFails, backFails;
    private String frontResult;

    public CardScanner(ScanCallback callback, SuperActivity activity, String cardType) {
        this.callback = callback;
        this.activity = activity;
        this.cardType = cardType;
    }

    public String getMode() {
        return cardType;
    }

    public int getState() {
        return state;
    }

    public void reset() {
        state = STATE_FRONT;
        frontFails = 0;
        backFails = 0;
        frontResult = null;
    }

    public void init() {
        run(new Request() {
            BaseResponse send() {
                return HttpRequester.INSTANCE.queryConfig(activity, new Gson().toJson(new BaseBean()));
            }

            void done(BaseResponse response) {
                if (response.isSuccess()) {
                    callback.onConfig(response);
                }
            }
        });
    }

    public void uploadFront(Bitmap card, Bitmap portrait) {
        final OcrFrontBean bean = new OcrFrontBean();
        bean.idcard_front_photo = toBase64(card);
        bean.idcard_portrait_photo = toBase64(portrait);
        bean.mobile_number = AuthBuilder.MOBILE_AUTH;
        bean.bankcard_number = AuthBuilder.BANKCARD_NO;
        bean.ocr_fail_times = frontFails;
        upload(new Request() {
            BaseResponse send() {
                return HttpRequester.INSTANCE.ocrFrontPhoto(activity, new Gson().toJson(bean), "2014");
            }

            void done(BaseResponse response) {
                if (response.isSuccess()) {
                    frontResult = response.toJson();
                    state = STATE_BACK;
                } else {
                    frontFails++;
                    state = STATE_FRONT;
                }
                callback.onFrontResult(response);
            }
        });
    }

    public void uploadBack(Bitmap card) {
        final String photo = toBase64(card);
        upload(new Request() {
            BaseResponse send() {
                try {
                    JSONObject body = new JSONObject(new Gson().toJson(new BaseBean()));
                    body.put("idcard_back_photo", photo);
                    return HttpRequester.INSTANCE.ocrBackPhoto(activity, body.toString(), "2015");
                } catch (JSONException e) {
                    return BaseResponse.createResponse(BaseResponse.PARAM_INVALID, e.getMessage());
                }
            }

            void done(BaseResponse response) {
                if (!response.isSuccess()) {
                    backFails++;
                    state = backFails >= MAX_BACK_FAILS ? STATE_BACK_FAILED : STATE_BACK_RETRY;
                    callback.onBackResult(response);
                    return;
                }
                String holder = merge(frontResult, response.toJson());
                state = STATE_DONE;
                callback.onBackResult(response);
                activity.optionBack(AuthBuilder.OPTION_OCR, holder);
            }
        });
    }

    /**
     * Fields of the back side's answer join, and replace, those of the front side's.
     */
    private static String merge(String front, String back) {
        try {
            JSONObject result = new JSONObject(front);
            JSONObject backJson = new JSONObject(back);
            for (Iterator<String> keys = backJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, backJson.get(key));
            }
            return result.toString();
        } catch (JSONException e) {
            return back;
        }
    }

    /**
     * Reports onUploading(true) before the upload and onUploading(false) after it; an answer the
     * backend never gave (ret_code 9xxxxx) goes to onError instead of the side's result.
     */
    private void upload(final Request request) {
        state = STATE_UPLOADING;
        callback.onUploading(true);
        run(new Request() {
            BaseResponse send() {
                return request.send();
            }

            void done(BaseResponse response) {
                callback.onUploading(false);
                if (response.ret_code != null && response.ret_code.startsWith("9")) {
                    state = frontResult == null ? STATE_FRONT : STATE_BACK;
                    callback.onError(response);
                } else {
                    request.done(response);
                }
            }
        });
    }

    private void run(final Request request) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                return request.send();
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                request.done(response);
            }
        }.execute();
    }

    private static String toBase64(Bitmap bitmap) {
        return Base64.encodeToString(CacheUtil.bitmapToJpeg(bitmap), Base64.NO_WRAP);
    }

    private abstract static class Request {
        abstract BaseResponse send();

        abstract void done(BaseResponse response);
    }
}
