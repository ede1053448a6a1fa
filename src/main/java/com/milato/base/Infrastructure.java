/*
 * Gathers the app's shared settings in static fields: server roots, request action and parameter
 * names, JSON response keys, storage keys, tab and content-type codes, and timing limits in
 * milliseconds. Final fields are fixed when the class loads, so the three System.getProperty
 * overrides must be set before the class is first used. The non-final fields (the two contexts,
 * ASPECT_RATIO, FULLSCREEN_W/H, latestLiveTVId, isDialogShowing) are shared mutable state that any
 * caller can read or overwrite. Two helpers compare dotted version strings and build a small JSON
 * object.
 */
package com.milato.base;

import android.content.Context;
import android.os.Environment;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Infrastructure {
	/**
	 * Both contexts start null, so readers must cope with that until some caller assigns them.
	 * Holding a Context in a static field keeps it alive for the life of the process.
	 */
	public static Context mainContext = null;
	public static Context currentContext = null;
	
	/**
	 * *********************************** Request/ Response params
	 * ***********************************
	 */
	// TV, VOD, Programs, Radio, Favorite
	public static int[] TABS = new int[] { 0, 1, 2, 3, 4 };
	
	/**
	 * The system properties milato.test_connection_url, milato.api_root and milato.youtube_root
	 * point the app at another server; each default is the real address.
	 */
	public static final String TEST_CONNECTION_URL = System.getProperty("milato.test_connection_url", "http://www.google.com");
	
	/**
	 * Read once at class load, so changing the property later has no effect on this value.
	 */
	public static final String NAMESPACE = System.getProperty("milato.api_root", "https://service.example/api/");
	public static final String YOUTUBE_ROOT_URL = System.getProperty("milato.youtube_root", "https://www.googleapis.com/");
	public static final String CURRENT_VERSION = "4.3";
    public static final String ACCOUNT_ACTION = "userLogin";
    public static final String INFO_ACTION = "getContent";

    //----------Start Version----------------------------------------------------------------------
    public static final String VERSION_ACTION = "getAppVersion/android";

    /**
	 * PARAMETER KEY VALUE
	 * */	
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_CONTENT_ID ="content_id";
	public static final String PARAM_APP_VERSION = "appVersion";
	public static final String PARAM_FULLNAME = "fullname";
	public static final String PARAM_EXPIRE_DATE_TEXT = "expire_date_text";
	public static final String PARAM_EXPIRE_DATE = "expire_date";
	public static final String PARAM_USER_DEVICE ="user_device";
	public static final String PARAM_REFRESH_TIME ="refresh_time";	
	public static final String PARAM_COMMIT_TIME ="commit_time";	
	public static final String PARAM_ALL_DATA ="all_data";
	public static final String PARAM_DEVICE_UNIQUE_ID ="deviceUniqueID";
	public static final String PARAM_PINGTEST = "pingtest";
	public static final String PARAM_SPEEDTEST = "speedtest";
	public static final String PARAM_TRACEROUTE = "traceroute";
	public static final String PARAM_STREAM_TYPE = "stream_type";
	public static final String PARAM_VIDEO_ID = "video_id";
	

	/**
	 * VALUE CHECKED RESPONSE
	 * */
	public static final String CONTENTS = "contents";
	public static final String MESSAGES = "messages";
	public static final String STREAMERS = "streamers";
    public static final String RESPONSE = "response";
	public static final String ERROR_MESSAGE = "message";
	
	public static final String ARG_ERROR_MESSAGE = "argument_error_message";
	public static final String REFERENCE_KEY = "com.milato.storage.MILATO_KEY_REF";
	public static final String KEY_CURRENT_VERSION = "key_current_version";
	
	public static final String KEY_MAIN_SCREEN_INDEX = "key_main_screen_index";
	public static final String KEY_ENGINE_INDEX = "key_engine_index";
	public static final String KEY_LATEST_TEST_TIME = "milato_latest_test_time";
	
	public static String ASPECT_RATIO = null;
	public static final String ASPECT_RATIO_NAME = "aspect_ratio";
	
	/**
	 * Built once at class load by appending the folder name to the external storage root, and
	 * never recomputed afterwards.
	 */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory()+"/MilaTo";
	public static final int TIME_TO_STOP_PROGRESS = 1 * 60 * 1000; // 1 minute
	public static final boolean HIDE_YOUTUBE = false;
	
	//TV type.
	public static final String TSBOOTSTRAP_ACTION = "tsBootstrap";
	public static final String TSREPORT_ACTION = "tsReport";

	//FAVORITE ACTION
	public static final String FAVORITE_GET_ACTION = "getFavorites";
	public static final String FAVORITE_DELETE_ACTION = "deleteFavorite";
	public static final String FAVORITE_SET_ACTION = "setFavorite";
	
	//MESSAGE ACTION
	public static final String MESSAGES_GET_ACTION = "getMessages";
	public static final String MESSAGES_MARK_ACTION = "markMessage";
	
		
	//FAVORITE PARAM
	public static final String PARAM_FAVORITE_ID = "favorite_id";
	public static final String PARAM_MESSAGE_ID = "message_id";
	public static final String PARAM_MESSAGE_STATUS = "status";
	
	public static final String GET_APK_LINK = "getApkLink";
	public static final String SIMPLE_DATE_FORMAT = "MMMM dd, yyyy";
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * This is a regex, not a literal: String.split treats a bare | as alternation of two empty
	 * patterns, so the backslash makes the split happen on the pipe character only.
	 */
	public static final String SPLIT_CHAR = "\\|";
	
	public static final String CAT_TV = "TV";
	public static final String CAT_VOD = "VOD";
	public static final String CAT_PROGRAMS = "Programs";
	public static final String CAT_RADIO = "Radio";
	
	/**
	 * These codes match the positions in TABS: TV 0, VOD 1, Programs 2, Radio 3, Favorite 4.
	 */
	public static final int TV =0;
	public static final int VOD =1;
	public static final int Programs =2;
	public static final int Radio =3;
	public static final int Favorite =4;
	
		
	/**
	 * No state uses the value 1, and the missing-cache case is the negative -1.
	 */
	public static final int CACHE_STATE_VALID = 0;
	public static final int CACHE_STATE_EXPIRED = 2;
	public static final int CACHE_STATE_INVALID = 3;
	public static final int CACHE_STATE_NOT_EXISTING = -1;
	public static final String YOUTUBE = "youtube";
	public static final String VIMEO = "vimeo";
	
	/**
	 * Fullscreen size default.
	 **/
	
	public static int FULLSCREEN_W = 0;
	public static int FULLSCREEN_H = 0;
	
	
	public static final String FAVORITES = "favorites";
	public static final String UNREAD = "unread";
	
	//content info
	
	public static final String CONTENT_MEDIA_INDEX = "media_index";
	public static final String CONTENT_TYPE = "content_type";
	public static final String CONTENT_MEDIA_ID = "media_id";
	public static final String CONTENT_MEDIA_NAME = "media_name";
	public static final String CONTENT_MEDIA_DESCRIPTION = "media_description";
	public static final String CONTENT_MEDIA_URL = "media_url";
	public static final String CONTENT_MEDIA_THUMBNAIL = "media_thumbnail";
	
	public static final String CONTENT_MEDIA_POSITION = "media_position";
	
	public static final String CONTENT_GENRES = "content_genres";
	
	public static final String CONTENT_TYPE_TV = "TV";
	public static final String CONTENT_TYPE_VOD ="VOD";
	public static final String CONTENT_TYPE_Programs = "Programs";
	public static final String CONTENT_TYPE_Radio = "Radio";
	public static final String READ = "read";
	
	/**
	 * Plain millisecond durations boxed as Long: 10*60*1000 = 600000 (10 minutes) and 5*60*1000 =
	 * 300000 (5 minutes). Both int products fit well below Integer.MAX_VALUE.
	 */
	public static final Long TIME_TO_REFRESH = new Long(10*60*1000);
	public static final Long  TIME_TO_RETEST = new Long(5*60*1000);
	
	public static final String YOUTUBE_PACKAGE ="com.google.android.youtube";

	/**
	 * True when remote is a later dotted version than current, compared part by part as numbers:
	 * 1.10 is later than 1.9. A part that is not a number counts as 0.
	 */
	public static boolean isNewerVersion(String remote, String current) {
		// A null argument throws NullPointerException at trim. Blank parts left by split, as in
		// 4..3, count as 0 through toInt.
		String[] r = remote.trim().split("\\."), c = current.trim().split("\\.");
		for (int i = 0; i < Math.max(r.length, c.length); i++) {
			// Missing trailing parts count as 0, so 4.3 and 4.3.0 compare equal and the method
			// returns false. For remote 4.10 against 4.3, part 0 gives 4-4=0 and part 1 gives
			// 10-3=7, so the result is true.
			int diff = NumberUtils.toInt(i < r.length ? r[i] : "0") - NumberUtils.toInt(i < c.length ? c[i] : "0");
			if (diff != 0) {
				return diff > 0;
			}
		}
		// Every part is equal, so the versions are the same and remote is not newer.
		return false;
	}

	/**
	 * Builds a new JSONObject on each call that maps the listed keys to RK. A put on an existing
	 * key replaces its value, and a JSONException is only printed, so the method returns whatever
	 * was added before the failure.
	 */
	public static JSONObject getListRemoteController() {

		JSONObject object = new JSONObject();
		try {
			object.put("rk31sdk", "RK");
			object.put("rk30board", "RK");
			object.put("rk30board", "RK");
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public static final int [] SSL_YEARS = new int[] {2013,20000};  
	/**
	 * 4*60*60*1000 = 14400000 ms is computed in int, where it fits, and then boxed.
	 */
	public static final Long TIME_TO_SHOW_STOP_DIALOG  = new Long(4*60*60*1000); // 4h
	public static final Long TIME_WAIT_CONFIRM_TO_STOP_STREAM  = new Long(1*60*1000); // 1 minute
	
	/**
	 * Mutable shared state: null and false until some caller sets them.
	 */
	public static String latestLiveTVId =null; // Latest livetv id.
	public static boolean isDialogShowing= false; 
	
}
