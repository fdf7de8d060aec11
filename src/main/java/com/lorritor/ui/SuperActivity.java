package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.AuthPresenter;
import com.lorritor.api.OnResultListener;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.net.TaskManager;
import com.lorritor.scan.CardScanner;

/**
 * Hosts one flow of AuthBuilder. Each fragment, and the presenter, reports its step through
 * optionBack, which starts the next step of the flow; a failed result, OPTION_ERROR or the flow's
 * last step ends the activity and hands the result to AuthBuilder.mResultListener.
 */
public class SuperActivity extends Activity implements AuthPresenter.IView {

    public interface ActionCallback {
        void onAction();
    }

    public String extraText;

    private String mode;
    private AuthPresenter presenter;
    private TextView rightButton;
    private TextView progressText;

    public static Intent createIntent(Context context, String mode) {
        Intent intent = new Intent(context, SuperActivity.class).putExtra("mode", mode);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_activity);
        mode = getIntent().getStringExtra("mode");
        presenter = new AuthPresenter(this, this);
        rightButton = (TextView) findViewById(R.id.tv_right);
        progressText = (TextView) findViewById(R.id.tv_progress);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (AuthBuilder.MODE_OCR_VERIFY.equals(mode) || AuthBuilder.MODE_OCR_LIVENESS.equals(mode)) {
            showIdCardStep(CardScanner.TYPE_ID_CARD);
        } else if (AuthBuilder.MODE_LIVENESS_COMPARE.equals(mode) || AuthBuilder.MODE_VERIFY_COMPARE.equals(mode)) {
            presenter.verifyPackageSessionId();
        } else if (AuthBuilder.MODE_VIDEO_AUTH.equals(mode)) {
            showFragment(VideoProofFragment.newInstance(mode));
        } else if (AuthBuilder.MODE_IDENTIFY.equals(mode)) {
            showFragment(LivenessFragment2.newInstance(mode));
        }
    }

    private void showFragment(Fragment fragment) {
        // The liveness screens read their fail limit from statics set when their class loads.
        LivenessFragment.maxFailTimes = AuthBuilder.MAX_FAIL_TIMES;
        LivenessFragment2.maxFailTimes = AuthBuilder.MAX_FAIL_TIMES;
        hideRightButton();
        getFragmentManager().beginTransaction().replace(R.id.v_content, fragment).commitAllowingStateLoss();
    }

    /**
     * The scan steps share one static FVSdk, so an earlier step is destroyed, releasing it, before
     * the new step creates its own.
     */
    public void showIdCardStep(String cardMode) {
        Fragment earlier = getFragmentManager().findFragmentById(R.id.v_content);
        if (earlier != null) {
            getFragmentManager().beginTransaction().remove(earlier).commitNowAllowingStateLoss();
        }
        showFragment(IdCardScanFragment.newInstance(cardMode));
    }

    /**
     * An empty text with no icon hides the button.
     */
    public void setRightButton(String text, int iconRes, final ActionCallback callback) {
        setRightText(text, iconRes);
        rightButton.setVisibility(TextUtils.isEmpty(text) && iconRes == 0 ? View.GONE : View.VISIBLE);
        rightButton.setOnClickListener(callback == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAction();
            }
        });
    }

    public void setRightText(String text, int iconRes) {
        rightButton.setText(text);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }

    public void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void setProgress(String text) {
        progressText.setText(text);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressText.setVisibility(View.GONE);
    }

    public void setLoading(boolean loading) {
        progressText.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void onIdNameConfirmed(String name) {
        AuthBuilder.ID_NAME = name;
    }

    @Override
    public void optionBack(int option, String result) {
        hideProgress();
        if (option == AuthBuilder.OPTION_ERROR || !new BaseResponse(result).isSuccess() || isLastStep(option)) {
            exitWithResult(option, result);
            return;
        }
        switch (option) {
            case AuthBuilder.OPTION_OCR:
                IDResponse idResponse = new Gson().fromJson(result, IDResponse.class);
                if (AuthBuilder.SHOW_CONFIRM) {
                    showFragment(IdConfirmFragment.newInstance(idResponse));
                    return;
                }
                AuthBuilder.ID_NAME = idResponse.id_name;
                AuthBuilder.ID_NO = idResponse.id_number;
                // without the confirm page the scanned card counts as confirmed
            case AuthBuilder.OPTION_CONFIRM:
                if (AuthBuilder.MODE_OCR_VERIFY.equals(mode)) {
                    presenter.idcardVerify();
                } else {
                    showFragment(LivenessFragment.newInstance(mode));
                }
                break;
            case AuthBuilder.OPTION_VERIFY_SESSION_ID:
                if (AuthBuilder.MODE_VERIFY_COMPARE.equals(mode)) {
                    presenter.idcardVerify();
                } else {
                    showFragment(LivenessFragment.newInstance(mode));
                }
                break;
            case AuthBuilder.OPTION_LIVENESS:
            case AuthBuilder.OPTION_VERIFY:
                presenter.picCompare();
                break;
        }
    }

    private boolean isLastStep(int option) {
        return option == AuthBuilder.OPTION_COMPARE || option == AuthBuilder.OPTION_VIDEO_AUTH
                || option == AuthBuilder.OPTION_LIVENESS_SINGLE
                || (option == AuthBuilder.OPTION_VERIFY && AuthBuilder.MODE_OCR_VERIFY.equals(mode));
    }

    /**
     * Ends the flow and hands (code, result) to the host's listener.
     */
    public void exitWithResult(int code, String result) {
        finish();
        OnResultListener listener = AuthBuilder.mResultListener;
        if (listener != null) {
            listener.onResult(code, result);
        }
    }

    @Override
    public void onBackPressed() {
        exitWithResult(RESULT_CANCELED, BaseResponse.USER_CANCEL);
    }

    @Override
    protected void onDestroy() {
        TaskManager.getInstance().cancelAll();
        LivenessFragment.releaseSdk();
        LivenessFragment2.releaseSdk();
        super.onDestroy();
    }
}
