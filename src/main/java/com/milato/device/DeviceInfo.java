/*
 * Builds a one-line device description from the platform build constants: the maker and model,
 * then the Android release and API level.
 */
package com.milato.device;

import android.os.Build;

public class DeviceInfo {

	/** The device description sent with the connection-test report. */
	public static String getInfoString() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")";
	}
}
