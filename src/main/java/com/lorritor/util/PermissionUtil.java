/*
 * Runtime-permission helpers. requestPermissions asks a fragment for only the permissions not yet
 * granted. The results arrive in that fragment's permission callback, whose arrays are what
 * findDeniedPermission takes. The name it returns is what showPermissionDeniedDialog takes to
 * explain the denial and offer the app's system settings page.
 */
package com.lorritor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lorritor.R;

import java.util.ArrayList;

public class PermissionUtil {

	/**
	 * See {@link android.app.Fragment#requestPermissions(String[], int)}.
	 * 
	 * @return true if request is actually initiated.
	 */
	public static boolean requestPermissions(Fragment fragment,
			String[] permissions, int requestCode) {
		ArrayList<String> newPermissions = new ArrayList<>(permissions.length);
		for (String permission : permissions) {
			boolean showRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(
							fragment.getActivity(), permission);
			int checkPermission = ContextCompat.checkSelfPermission(
					fragment.getActivity(), permission);
			// Only permissions not yet granted are requested; a false result means all were
			// already granted, so no permission callback will follow.
			if (checkPermission !=  PackageManager.PERMISSION_GRANTED){
				newPermissions.add(permission);
			}
		}

		if (newPermissions.size() != 0) {
			FragmentCompat.requestPermissions(fragment, newPermissions
					.toArray(new String[newPermissions.size()]), requestCode);
			return true;
		}

		return false;
	}

	/**
	 * @return the first denied permission other than READ_PHONE_STATE, or
	 *         null if no such permission was denied.
	 */
	public static String findDeniedPermission(String[] permissions,
			int[] grantResults) {
		// Looks only at indices both arrays share; the empty arrays delivered when a request is
		// cancelled give null.
		int minLength = Math.min(permissions.length, grantResults.length);
		String permissionDenied = null;
		for (int i = 0; i < minLength; i++) {
			if (i < permissions.length
					&& permissions[i]
							.equals(android.Manifest.permission.READ_PHONE_STATE)) { // 电话权限未申请通过也可以继续申请
				continue;
			}
			// e.g. [CAMERA, READ_PHONE_STATE] with [granted, denied] gives null, while [CAMERA]
			// with [denied] gives CAMERA; only the first denial is reported.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				permissionDenied = permissions[i];
				break;
			}
		}
		return permissionDenied;
	}

	public static void showPermissionDeniedDialog(final Activity activity,
			String permission, final DialogInterface.OnClickListener listener) {

		// Any permission other than the four below leaves the message empty, and the dialog still
		// shows with just its buttons.
		String message = "";

		if (permission.equals(Manifest.permission.CAMERA)) {
			message = activity
					.getString(R.string.super_camera_permission_grant_denied);
		} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			message = activity
					.getString(R.string.super_write_permission_grant_denied);
		} else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
			message = activity
					.getString(R.string.super_record_permission_grant_denied);
		}
		else if (permission.equals(android.Manifest.permission.READ_PHONE_STATE)) 
		{
			message = activity
					.getString(R.string.super_phone_permission_grant_denied);
		}
		
		// 启动赋予权限activity
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		// Not cancelable, so back presses and outside touches cannot dismiss it and the user must
		// pick a button.
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.super_setting,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						// Opens this app's page in system settings, where permissions can be
						// changed; the listener is not called on this path.
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package",
								activity.getPackageName(), null);
						intent.setData(uri);
						activity.startActivity(intent);
						dialog.cancel();
					}
				}).setNegativeButton(R.string.super_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is cancelled first, and then the optional listener receives the
					// negative click.
					dialog.cancel();
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
