/*
 * Runs the ID verification, face comparison and package-session requests off the main thread and
 * hands each result to an IView. Each public method shows progress and then starts a new Thread.
 * That thread builds a request bean from AuthBuilder's static fields, serializes it with Gson and
 * blocks on HttpRequester.INSTANCE. It then posts response.toJson() through a main-looper Handler
 * to optionBack, tagged with an AuthBuilder OPTION_ code.
 */
package com.lorritor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorritor.R;
import com.lorritor.module.BaseBean;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDVerifyBean;
import com.lorritor.module.VerifySessionIdBean;
import com.lorritor.net.HttpRequester;
import com.google.gson.Gson;

public class AuthPresenter {
    /**
     * Bound to the main looper, so optionBack always runs on the UI thread.
     */
    private Handler mHandler;

    private IView mView;
    private Context mContext;

    public interface IView {
        void setProgress(String string);
        void hideProgress();
        void optionBack(int option, String result);
    }

    public AuthPresenter(IView iView, Context context) {
        mView = iView;
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void idcardVerify() {
        // This check guards only setProgress; the posted callback calls mView without a check, so
        // the view must still be set when the response arrives.
        if (mView != null) {
            mView.setProgress(mContext.getString(R.string.super_deal_loading));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IDVerifyBean bean = new IDVerifyBean();
                // The flag becomes a string for the request: true gives "1" and false gives "0".
                bean.is_get_grid_photo = AuthBuilder.NEED_GRIDIMAGE ? "1" : "0";
                bean.id_name = AuthBuilder.ID_NAME;
                bean.id_number = AuthBuilder.ID_NO;
                // Blocking network call on the worker thread; final lets the posted Runnable
                // capture the response.
                final BaseResponse response = HttpRequester.INSTANCE.idcardVerify(mContext, new Gson().toJson(bean));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.optionBack(AuthBuilder.OPTION_VERIFY, response.toJson());
                    }
                });
            }
        }).start();
    }

    public void picCompare() {
        if (mView != null) {
            mView.setProgress(mContext.getString(R.string.super_deal_loading));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request body is a freshly serialized BaseBean with no fields set here.
                final BaseResponse response = HttpRequester.INSTANCE.faceCompare(mContext, new Gson().toJson(new BaseBean()));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.optionBack(AuthBuilder.OPTION_COMPARE, response.toJson());
                    }
                });
            }
        }).start();
    }

    public void verifyPackageSessionId() {
        // No null check on mView here, and the progress text is an empty string.
        mView.setProgress("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                VerifySessionIdBean verifySessionIdBean = new VerifySessionIdBean();
                // Set by AuthBuilder.livenessCompare to "T" or by verifyCompare to "S" before the
                // activity that drives this call starts.
                verifySessionIdBean.product_type = AuthBuilder.PRODUCT_TYPE;
                String json = new Gson().toJson(verifySessionIdBean);
                final BaseResponse response = HttpRequester.INSTANCE.verifyPackageSession(mContext,json);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.optionBack(AuthBuilder.OPTION_VERIFY_SESSION_ID, response.toJson());
                    }
                });
            }
        }).start();
    }

}
