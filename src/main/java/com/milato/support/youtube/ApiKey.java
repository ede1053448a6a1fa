/*
 * Looks up this app's own application info, including its meta-data, and reads the YouTube Data
 * API key from it.
 */
package com.milato.support.youtube;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The YouTube Data API key, kept in the manifest's meta-data.
 */
public class ApiKey {
	private static final String META_DATA_KEY = "com.milato.youtube.API_KEY";

	/** Returns null when the manifest holds no key. */
	public static String getApiKey(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data at all; getString then
			// covers a key that is missing.
			return info.metaData == null ? null : info.metaData.getString(META_DATA_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
