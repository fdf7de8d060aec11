package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.PermissionUtil;

/**
 * Base of the flow's screens: keeps the SuperActivity it is attached to and turns the answer to a
 * permission request into onPermissionGranted or the denied dialog, whose cancel ends the flow
 * with 900011.
 */
public class PermissionFragment extends Fragment {
    protected SuperActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SuperActivity) activity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String denied = PermissionUtil.findDeniedPermission(permissions, grantResults);
        if (denied == null) {
            onPermissionGranted();
        } else {
            showPermissionDeniedDialog(denied);
        }
    }

    public void onPermissionGranted() {
    }

    public void showPermissionDeniedDialog(String permission) {
        PermissionUtil.showPermissionDeniedDialog(activity, permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.exitWithResult(AuthBuilder.OPTION_ERROR, BaseResponse.AUTHORITY_FAILD);
            }
        });
    }
}
