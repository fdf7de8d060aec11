/*
 * Static Android helpers that share no state except the private "ud_cache" preferences file. They
 * pick a cache directory, hide the soft keyboard, turn bitmaps into JPEG bytes and Base64 text
 * into bitmaps, and store string values by key. putCache and getCache round-trip a value only when
 * both are given the same key.
 */
package com.lorritor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;

public class CacheUtil {
	public static String getCacheDirPath(Context context) {
		// Uses the external cache directory only while external storage reports MEDIA_MOUNTED, and
		// the internal one otherwise.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) ? context.getExternalCacheDir()
				.toString() : context.getCacheDir().toString();
	}

	public static void hideKeyboard(Context ctx, IBinder windowToken) {
		((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting, but the encoding is still lossy, so decoding
		// these bytes will not reproduce the exact pixels.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}
	
	public static Bitmap base64ToBitmap(String base64) throws Exception{
        // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }
	
	public static void putCache(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
		// apply() updates the in-memory values at once, so getCache sees them immediately, and it
		// writes them to disk in the background.
		sp.edit().putString(key, value).apply();
	}
	
	public static String getCache(Context context, String key, String defValue) {
		SharedPreferences sp = context.getSharedPreferences("ud_cache", Context.MODE_PRIVATE);
		// Returns defValue when the key was never stored.
		return sp.getString(key, defValue);
	}
}
