/*
 * Date helpers: a check of the device year against Infrastructure.SSL_YEARS, and formatting of
 * YouTube DateTime values.
 */
package com.milato.utils;

import com.google.api.client.util.DateTime;
import com.milato.base.Infrastructure;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * SSL certificates are checked against the device's date, so a year outside SSL_YEARS makes
	 * every secure call fail.
	 */
	public static boolean checkValidSSL() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Both bounds are inclusive.
		return year >= Infrastructure.SSL_YEARS[0] && year <= Infrastructure.SSL_YEARS[1];
	}

	/** Formats a YouTube date with the pattern, e.g. "MMMM dd, yyyy"; null gives "". */
	public static String convertDateTime(DateTime dateTime, String pattern) {
		if (dateTime == null) {
			return "";
		}
		// Locale.US keeps month names in English on any device; the time zone is the device's
		// default.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(dateTime.getValue()));
	}
}
