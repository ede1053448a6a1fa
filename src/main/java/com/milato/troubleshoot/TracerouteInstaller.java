/*
 * Installs the bundled traceroute by streaming the asset into the app's files directory under the
 * same name and then setting the execute bit. getExecutable gives the path that TracerouteTest
 * runs.
 */
package com.milato.troubleshoot;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the traceroute executable from the app's assets into its private files and marks it
 * executable.
 */
public class TracerouteInstaller {
	private static final String EXECUTABLE = "traceroute";

	static File getExecutable(Context context) {
		return new File(context.getFilesDir(), EXECUTABLE);
	}

	public static boolean isTracerouteInstalled(Context context) {
		// False both when the file is missing and when a copy never reached setExecutable.
		return getExecutable(context).canExecute();
	}

	public static boolean installExecutable(Context context) {
		File file = getExecutable(context);
		try {
			InputStream in = context.getAssets().open(EXECUTABLE);
			// An existing file at this path is overwritten.
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			// Success is the outcome of setExecutable; any exception during the copy gives false.
			return file.setExecutable(true);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
