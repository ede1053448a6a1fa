/*
 * Keeps the session and cached content in one private SharedPreferences file, which every method
 * opens by the same name, and reads them back into MasterData. The full write stamps a commit time
 * and a refresh time. readToGlobal uses those two stamps to return a status code: the cache was
 * never written, it is stale, it is usable, or it lacks credentials. The other methods update
 * single keys, clear the file, or read back stored times and the chosen player engine.
 */
package com.milato.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.main.MediaPlayerLiveActivity;
import com.milato.main.MediaPlayerLiveFFmpegActivity;
import com.milato.main.MediaPlayerVODActivity;
import com.milato.main.MediaPlayerVODFFmpegActivity;
import com.milato.main.R;
import com.milato.model.SuperContent;
import com.milato.model.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage {
	/** Write data to local storage */
	public static void write(Context context, String userName, String token, String fullName, String expireDate,
			String expireDateText, String allData) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("username", userName);
		editor.putString("token", token);
		editor.putString("fullname", fullName);
		editor.putString("expire_date", expireDate);
		editor.putString("expire_date_text", expireDateText);
		editor.putString("all_data", allData);
		// readToGlobal checks commit_time only for presence, so this nanoTime value is never
		// compared with wall-clock time.
		editor.putLong("commit_time", System.nanoTime()); // use to set memory-life
		editor.putLong("refresh_time", System.currentTimeMillis()); // use to refresh content
		editor.putString("key_current_version",
				context.getString(R.string.setting_app_version_current));
		// commit() writes synchronously, and its success flag is ignored here.
		editor.commit();
	}

	/** Reset refresh-time, update content */

	public static void refreshTime(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("refresh_time", System.currentTimeMillis());// use to refresh content
		editor.commit();
	}

	/** Reset all data */
	public static boolean clearCache(Context context) {
		boolean res = true;
		try {
			SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Removes every key, timestamps included, so a later readToGlobal returns -1.
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			res = false;

		}
		return res;
	}

	/** Write data to local storage */
	public static void write(Context context, String key, String value) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		// Storing under the key "password" also stamps commit_time, and that stamp alone is enough
		// for readToGlobal to stop returning -1.
		if (StringUtils.equals("password", key)) {
			editor.putLong("commit_time", System.nanoTime()); // use to set memory-life
		}
		editor.commit();
	}
	
	/** Write Long data to local storage */
	public static void writeLong(Context context, String key, Long value) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(key, value);
		if (StringUtils.equals("password", key)) {
			editor.putLong("commit_time", System.nanoTime()); // use to set memory-life
		}
		editor.commit();
	}

	/** Read data fom local storage to global */
	public static int readToGlobal(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);

		String userName = sharedPref.getString("username", null);
		String fullName = sharedPref.getString("fullname", null);
		String expireDate = sharedPref.getString("expire_date", null);
		String expireDateText = sharedPref.getString("expire_date_text", null);
		String token = sharedPref.getString("token", null);
		// -9999 is the sentinel for a key that was never written, and the checks below compare
		// against it.
		Long commitTime = sharedPref.getLong("commit_time", -9999);

		Long refreshTime = sharedPref.getLong("refresh_time", -9999);

		// MasterData.userInfo is replaced on every call before any status is chosen, so even
		// status -1 leaves a UserInfo whose fields are null.
		MasterData.userInfo = new UserInfo()
				.setUsername(userName)
				.setToken(token)
				.setFull_name(fullName)
				.setExpire_date(expireDate)
				.setExpire_date_text(expireDateText);

		int status = 0;

		// init: nothing has been committed to the cache yet
		if (commitTime == -9999) {
			status = -1;

			// refresh data in cache, force to update
		} else if (((System.currentTimeMillis() - refreshTime) / 1000.0) > Infrastructure.TIME_TO_REFRESH) {
			status = 2;

			// data exist in cache
		} else if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(token)) {
			String allData = sharedPref.getString("all_data", "");

			// Blank or missing all_data leaves MasterData.allData untouched but still returns 0.
			if (StringUtils.isNotBlank(allData)) {
				try {
					JSONObject json = new JSONObject(allData);
					SuperContent superContent = new SuperContent();
					superContent.content_genres = json.getJSONObject("content_genres");
					superContent.contents = json.getJSONArray("contents");

					MasterData.allData = superContent;
					MasterData.allData.parseContent();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			status = 0;

			// username or token is blank
		} else {
			status = 3;
		}
		return status;
	}

	/** Read value from local storage */
	public static String readValueFrom(Context context, String key) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);
		// Returns null when the key has never been written.
		return sharedPref.getString(key, null);
	}

	/** Get refresh time from local storage */
	public static Long getRefreshTime(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);

		return sharedPref.getLong("refresh_time", -9999);
	}

	/** Get retest time from local storage */
	public static Long getRetestTime(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("com.milato.storage.MILATO_KEY_REF",
				Context.MODE_PRIVATE);
		// Defaults to -1, unlike the -9999 sentinel used for the other stored times.
		return sharedPref.getLong("milato_latest_test_time", -1);
	}
	
	public static Class getLiveEngineClass(Context context) {
		String value = readValueFrom(context, "key_engine_index");
		Class engineClass = MediaPlayerLiveActivity.class;
		// Only the stored value "1" selects the FFmpeg player; null or any other value keeps the
		// default activity.
		if (value != null && value.equals("1")) {
			engineClass = MediaPlayerLiveFFmpegActivity.class;
		}

		return engineClass;
	}
	
	public static Class getVODEngineClass(Context context) {
		String value = readValueFrom(context, "key_engine_index");
		Class engineClass = MediaPlayerVODActivity.class;
		// Uses the same rule as getLiveEngineClass, applied to the VOD players.
		if (value != null && value.equals("1")) {
			engineClass = MediaPlayerVODFFmpegActivity.class;
		}

		return engineClass;
	}
}
