/*
 * Singleton that gathers device and app identifiers and attaches them to outgoing request
 * payloads. buildRequest merges the caller's JSON with fixed channel and SDK fields, fingerprint
 * values, the public risk fields and lazily cached identifiers. It then URL-encodes most values
 * and pairs the resulting string with a URL from ApiUrls.buildUrl. fillDeviceParams writes a
 * similar subset into a plain map. Identifier getters keep the first non-null value in fields of
 * the singleton, and only the machine id is guarded by a lock.
 */
package com.lorritor.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.fingerprint.device.sdk.DeviceFingerprint;
import com.lorritor.net.RequestData;
import com.lorritor.net.TranscodeMapper;

public enum DeviceInfo {

	/**
	 * The single instance holds every cached identifier, so values are reused across calls for the
	 * life of the process.
	 */
	INSTANCE;

	private String machineId;
	private Lock machineIdLock = new ReentrantLock();
	private String imei;
	private String imsi;
	private String macAddress;
	private String wifiName;
	private String appName;
	private String appId;

	/**
	 * Empty means not computed yet; after the first isRooted call it holds "0" or "1" and is
	 * reused.
	 */
	private static String rootFlag = "";
	public String dividRisk;
	public String checkIdRisk;
	public JSONObject deviceInfo;

	/**
	 * 是否root
	 */
	public static String isRooted() {
		if (!"".equals(rootFlag)) {
			return rootFlag;
		}
		String res = "0";
		try {
			String[] suDirs = new String[5];
			suDirs[0] = "/system/bin/";
			suDirs[1] = "/system/xbin/";
			suDirs[2] = "/system/sbin/";
			suDirs[3] = "/sbin/";
			suDirs[4] = "/vendor/bin/";

			// Checks all five directories without stopping early, so the result is "1" if an su
			// file exists in any of them.
			for (String path : suDirs) {
				if (new File(path + "su").exists()) {
					res = "1";
				}
			}
			rootFlag = res;
		} catch (Exception e) {
		}
		rootFlag = res;
		return rootFlag;
	}

	public void fillDeviceParams(Map<String, String> postData, Context context) {
		// Here transcode is fixed at "1000", whereas buildRequest takes it from its caller.
		postData.put("transcode", "1000");
		postData.put("id_machine", getMachineId(context));
		postData.put("flag_chnl", "1");
		postData.put("ver_sdk", "V4.3.1.20170720");
		postData.put("manufacturer", Build.MANUFACTURER);// 厂商名称
		postData.put("app_id", getAppId(context));
		postData.put("app_name", getAppName(context));
		postData.put("imei_mob", getImei(context));
		postData.put("imsi_mob", getImsi(context));
		postData.put("mac_address", getMacAddress(context));
		postData.put("wifi_name", getWifiName(context));
		postData.put("dri_name",Build.MODEL);//设备型号
		postData.put("and_root", isRooted());//是否root
	}

	public RequestData buildRequest(Context context, String strData,
			String transcode, String url) throws JSONException {
		// strData must hold a JSON object; malformed text throws JSONException, and any caller key
		// with the same name as a field set below is overwritten.
		JSONObject objRequestData = new JSONObject(strData);
		objRequestData.put("transcode", transcode);
		objRequestData.put("id_machine", getMachineId(context));
		objRequestData.put("noProduct", TranscodeMapper.toProductNo(transcode));
		objRequestData.put("platform", "1");
		objRequestData.put("access_key", DeviceFingerprint.getAccessKey());
		objRequestData.put("device_id", DeviceFingerprint.getDeviceId());
		// If the fingerprint library gives no device id, its error is sent as fp_msg in the form
		// "[code]message".
		if (TextUtils.isEmpty(DeviceFingerprint.getDeviceId())) {
			objRequestData.put("fp_msg","[" + DeviceFingerprint.getErrorCode()+"]"+DeviceFingerprint.getErrorMessage());
		}
		objRequestData.put("flag_chnl", "1");
		objRequestData.put("ver_sdk", "V4.3.1.20170720");
		objRequestData.put("manufacturer", Build.MANUFACTURER);
		objRequestData.put("app_id", getAppId(context));
		objRequestData.put("app_name", getAppName(context));
		objRequestData.put("imei_mob", getImei(context));
		objRequestData.put("imsi_mob", getImsi(context));
		objRequestData.put("mac_address", getMacAddress(context));
		objRequestData.put("wifi_name", getWifiName(context));
		objRequestData.put("dri_name", Build.MODEL);
		objRequestData.put("and_root", isRooted());
		// JSONObject.put with a null value removes the key, so these three fields are left out
		// until they are assigned.
		objRequestData.put("divid_risk", dividRisk);
		objRequestData.put("checkid_risk", checkIdRisk);
		objRequestData.put("device_info", deviceInfo);

		@SuppressWarnings("unchecked")
		Iterator<String> iterator = objRequestData.keys();  
		// Every value except the three nested-object keys is replaced by its URL-encoded text, so
		// numbers become strings as well; e.g. "a b" becomes "a+b" and "x/y" becomes "x%2Fy".
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				// 跳过接口中json对象结构的参数
				if("timer_active".equals(key) || "photo_active".equals(key) || "device_info".equals(key)){
					continue;
				}
				objRequestData.put(key,
						URLEncoder.encode(objRequestData.optString(key, ""),
								"utf-8"));
			} catch (UnsupportedEncodingException e) {
				// Java requires every platform to support UTF-8, so this branch is not reached in
				// practice.
				e.printStackTrace();
			}
		}

		String strRequest = objRequestData.toString();
		SdkLogger.logError("strRequest: " + strRequest);
		// The relative url selects the endpoint, and the encoded JSON becomes the body carried
		// with it.
		String apiUrl = ApiUrls.buildUrl(url);
		return new RequestData(apiUrl, strRequest);
	}

	private boolean hasPermission(Context context, String permission) {
		// Before API level 23 permissions are granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= 23) {
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	private String getImei(Context context) {
		// The value is cached only once it is non-null; while permission is missing or the value
		// is null, each call asks again.
		if (imei == null
				&& hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			TelephonyManager TelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = TelephonyMgr.getDeviceId();
		}
		return imei;
	}

	private String getImsi(Context context) {
		if (imsi == null
				&& hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			TelephonyManager TelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = TelephonyMgr.getSubscriberId();
		}
		return imsi;
	}

	private String getMachineId(Context context) {
		try {
			// The lock makes concurrent first calls build the id only once, so all callers see the
			// same value.
			machineIdLock.lock();
			if (machineId == null) {
				machineId = buildMachineId(context);
			}
			return machineId;
		} finally {
			machineIdLock.unlock();
		}
	}

	/**
	 * Joins IMEI and IMSI, falls back to the MAC address, and returns the literal "NotGrant" when
	 * all of them are empty.
	 */
	private String buildMachineId(Context context) {
		String machineId = "";

		String imei = getImei(context);
		String imsi = getImsi(context);

		machineId += TextUtils.isEmpty(imei) ? "" : imei;
		machineId += TextUtils.isEmpty(imsi) ? "" : imsi;

		if (TextUtils.isEmpty(machineId)) {
			machineId = getMacAddress(context);
		}

		if (TextUtils.isEmpty(machineId)) {
			machineId = "NotGrant";
		} else {
			// Both UUID halves come from the same 32-bit hashCode h: the high half is h, and the
			// low half is h shifted into the upper 32 bits OR h. For example, h = 1 gives
			// "00000000-0000-0001-0000-000100000001", so the same inputs give the same id on every
			// run.
			UUID uuid = new UUID(machineId.hashCode(), ((long) machineId
					.hashCode() << 32 | machineId.hashCode()));
			machineId = uuid.toString();
		}
		return machineId;
	}

	private String getMacAddress(Context context) {
		if (macAddress == null
				&& hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				macAddress = info.getMacAddress();
			}
		}
		return macAddress;

	}

	private String getWifiName(Context context) {
		if (wifiName == null
				&& hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				// getSSID wraps the name in double quotes when it decodes as UTF-8, so the quotes
				// are sent as part of the value.
				wifiName = info.getSSID();
			}
		}
		return wifiName;

	}
	
	private String getAppName(Context context) {
		if (appName == null) {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			// Uses the app's visible label, read once and cached.
			appName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
		}
		return appName;
	}
	
	private String getAppId(Context context) {
		if (appId == null) {
			appId = context.getPackageName();
		}
		return appId;
	}

}
