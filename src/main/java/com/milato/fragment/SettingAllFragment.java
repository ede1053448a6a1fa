/*
 * Builds a settings screen with account details, the app version and an optional self-update,
 * logout, data refresh, sharing, a site link, two saved choice settings and a network
 * troubleshooting dialog. The troubleshooter is a chain driven by mHandler. A background thread
 * fetches streamers. Speed tests then run in a WebView whose pages report back through a
 * JavaScript bridge, and ping and traceroute tests follow, each posting its JSON result to
 * mHandler, which starts the next stage and finally sends a report. The cancelTest flag, testState
 * and the speed counters are shared across these threads, so the stages must run in this order.
 */
package com.milato.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.device.DeviceInfo;
import com.milato.exception.ServiceException;
import com.milato.main.BaseSettingActivity;
import com.milato.main.LoginActivity;
import com.milato.main.MainActivity;
import com.milato.main.R;
import com.milato.model.Report;
import com.milato.model.StreamerItem;
import com.milato.model.Version;
import com.milato.service.impl.TSBootstrapService;
import com.milato.service.impl.TSReportService;
import com.milato.service.impl.VersionService;
import com.milato.service.logistic.Logistic;
import com.milato.service.logistic.LogisticHandler;
import com.milato.storage.Storage;
import com.milato.troubleshoot.PingTest;
import com.milato.troubleshoot.TracerouteInstaller;
import com.milato.troubleshoot.TracerouteTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API 16 target lets lint accept calls such as
 * WebSettings.setAllowUniversalAccessFromFileURLs, which first appeared at that level.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SettingAllFragment  extends SettingBaseFragment {

	/**
	 * Tag used by the bridge's debug logging.
	 */
	private static final String TAG = "SettingAllFragment";
	
	/**
	 * Assigned in addActionHandlerForVersion before LoadVersionTask is started, because the task's
	 * onPostExecute writes into them.
	 */
	private TextView updateText;
	private TextView versionText;
	
	private LinearLayout btnLogout;
	private TextView btnRefresh;
	
	private TextView userInfoName;
	private TextView userInforExprire;
	private TextView userInfoAccount;
	
	private LinearLayout btnTellYourFriends;
	private LinearLayout btnVisitSite;
	
	// TRoubleshoot view
	private LinearLayout btnStartTroubleShooting;
	/**
	 * Inflated again on every troubleshoot click, so every view found inside it (result boxes,
	 * start button, images, status views and WebView) is replaced for each new dialog.
	 */
	private View troubleView;
	private AlertDialog troubleshootDialog;
	private ImageView startTestButtonImage;
	private TextView startTestButtonTitle;
	private LinearLayout btnStartTesting;
	
	private TextView speedTestBox;
	private TextView pingTestBox;
	private TextView tracerouteTestBox;
	
	private TextView tvMainScreenWhenAppLoad;
	private LinearLayout btnMainScreenWhenAppLoad;
	
	private TextView tvVideoViewEngine;
	private LinearLayout btnVideoViewEngine;
	
	/**
	 * Runs the speed-test pages. cancelSpeedTest sets it to null, which is why testSpeed checks it
	 * before loading.
	 */
	private WebView wvBrowser;

	/**
	 * Filled by the fetch thread when a run starts, then read by every stage and by the bridge to
	 * pick the next URL and result key.
	 */
	private List<StreamerItem> streamers = null;
	
	/**
	 * testState goes to READY when the dialog opens, to TESTING on start and to TESTED when
	 * mHandler reaches MSG_END_TEST. The start button cancels only while it is TESTING.
	 */
	private int STATE_READY = 1;
	private int STATE_TESTING = 2;
	private int STATE_TESTED = 3;
	private int testState = STATE_READY;

	private TextView tvTestingStatus = null;
	private ProgressBar pbTestingLoading = null;
	private LinearLayout llTestingContainer = null;
	
	private ImageView imgSpeedTest;
	private ImageView imgPingTest;
	private ImageView imgTracerouteTest;
	
	/**
	 * Read from Storage when the view is created and used as the checked item when the chooser
	 * dialogs open.
	 */
	private int currentMainScreenIndex = 0;
	private int currentEngineIndex = 0;
	
	private AlertDialog mainScreenChooser = null;
	private AlertDialog engineChooser = null;
	
	/**
	 * Set by cancelTest and checked first in mHandler, so results that arrive after a cancel are
	 * dropped. Both the start button and the fetch thread reset it to false.
	 */
	private boolean cancelTest = false;
	
	/**
	 * MSG_START_TEST is posted once streamers are fetched. Each later code carries that stage's
	 * JSONArray in msg.obj.
	 */
	private final int MSG_START_TEST = -1;
	private final int MSG_SPEED_TEST = 0;
	private final int MSG_PING_TEST = 1;
	private final int MSG_TRACEROUTE_TEST = 2;
	private final int MSG_END_TEST = 3;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment. Results
	 * posted from the test threads and the bridge are therefore handled on that thread, where
	 * views may be touched.
	 */
	private final Handler mHandler = new Handler() {
		// Each array holds the latest result of its stage across messages, so the end case can
		// report all three together. A new result replaces the old one; nothing clears them
		// between runs.
		JSONArray speedList = new JSONArray();
		JSONArray pingList = new JSONArray();
		JSONArray tracerouteList = new JSONArray();
		
        @Override
        public void handleMessage(Message msg) {
        	if(cancelTest) return;
        	
        	String infoText;
        	switch (msg.what) {
			case MSG_START_TEST:
				imgSpeedTest.setAlpha(1.0f);
				testSpeed(streamers);
				break;
				
			case MSG_SPEED_TEST:
				speedList = (JSONArray) msg.obj;
				try {
					// get(0) on an empty array throws JSONException, which the catch turns into
					// the failure text.
					if(speedList != null && speedList.get(0) != null) {
						float maxDownloadF = 0;
						try {
							// An empty or non-numeric maxDownload fails to parse and leaves 0, so
							// the low-speed text is chosen. For example, "3.5" passes the 2
							// threshold and the high text is formatted with maxDownload and
							// maxUpload, while "1.2" gives the low text.
							maxDownloadF = Float.parseFloat(maxDownload);
						} catch(Exception e) {}
						
						if(maxDownloadF >= 2) {
							infoText = String.format(
									getString(R.string.setting_all_general_result_speed_success_hight),
									maxDownload, maxUpload);
						} else {
							infoText = getString(R.string.setting_all_general_result_speed_success_low);
						}
					} else {
						infoText = getString(R.string.setting_all_general_result_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					infoText = getString(R.string.setting_all_general_result_failure);
				}
				speedTestBox.setText(Html.fromHtml(infoText));
				
				// Lighting the next image and calling testPing here chains the stages, so ping
				// starts only after the speed result has been shown.
				imgPingTest.setAlpha(1.0f);
				testPing(streamers);
				break;
				
			case MSG_PING_TEST:
				pingList = (JSONArray) msg.obj;
				try {
					if(pingList != null && pingList.get(0) != null) {
						infoText = getString(R.string.setting_all_general_result_success);
					} else {
						infoText = getString(R.string.setting_all_general_result_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					infoText = getString(R.string.setting_all_general_result_failure);
				}
				pingTestBox.setText(Html.fromHtml(infoText));
				
				imgTracerouteTest.setAlpha(1.0f);
				testTraceroute(streamers);
				break; 
				
			case MSG_TRACEROUTE_TEST:
				tracerouteList = (JSONArray) msg.obj;
				try {
					if(tracerouteList != null && tracerouteList.get(0) != null) {
						infoText = getString(R.string.setting_all_general_result_success);
					} else {
						infoText = getString(R.string.setting_all_general_result_failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					infoText = getString(R.string.setting_all_general_result_failure);
				}
				tracerouteTestBox.setText(Html.fromHtml(infoText));
				
			// Reached both by an explicit MSG_END_TEST and by falling through from the traceroute
			// case, which has no break. It reports the three stored arrays, hides the spinner and
			// marks the run TESTED.
			case MSG_END_TEST:
				tvTestingStatus.setText(getString(R.string.setting_all_troubleshooting_success));
				sendReport(speedList, pingList, tracerouteList);
				pbTestingLoading.setVisibility(View.GONE);
				
				testState = STATE_TESTED;
				startTestButtonTitle.setText(getString(R.string.setting_all_troubleshooting_start));
				startTestButtonImage.setVisibility(View.VISIBLE);
				
				break;
				
            default:
                super.handleMessage(msg);
            }
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reads MasterData.userInfo directly, so a logged-in user must already be set before this
		// view is created.
		View v = inflater.inflate(R.layout.fragment_setting_all, container,
				false);

		userInfoName = (TextView) v.findViewById(R.id.tv_user_info_name);
		userInforExprire = (TextView) v.findViewById(R.id.tv_user_info_exprie);
		userInfoName.setText(MasterData.userInfo.full_name);
		userInforExprire.setText(MasterData.userInfo.expire_date_text);
		userInfoAccount = (TextView) v.findViewById(R.id.tv_user_account);
		userInfoAccount.setText(MasterData.userInfo.username);
		
		addActionHandlerForVersion(v);
		addActionHandlerForLogout(v);
		addActionHandlerForRefresh(v);
		addActionHandlerForShare(v);
		addActionHandlerForVisitSite(v);
		addActionHandlerForMainScreenWhenAppLoads(v);
		addActionHandlerForVideoEngine(v);

		btnStartTroubleShooting = (LinearLayout) v.findViewById(R.id.btn_start_troubleshooting);
		btnStartTroubleShooting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click builds a new dialog and view tree, and the run state starts again
				// from READY.
				testState = STATE_READY;
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				        android.R.style.Theme_Holo));
				
				LayoutInflater inflater = LayoutInflater.from(getActivity());				
				troubleView = inflater.inflate(R.layout.troubleshooting_layout, null, false);
				addActionHandlerForTroubleshoot(troubleView);
				
				builder.setView(troubleView);
				troubleshootDialog = builder.create();
				// Every way of closing the dialog runs cancelTest, which stops all stages.
				troubleshootDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						cancelTest();
					}
				});
				wvBrowser = (WebView) troubleView.findViewById(R.id.troubleshoot_browser);
				
				// If configuring the WebView throws, including a NoSuchMethodError from the
				// device's WebView, a toast is shown and the dialog is never shown.
				try {
					addActionHandlerForBrowser(wvBrowser);
				} 
				catch(Exception | NoSuchMethodError e) {
					Toast.makeText(getActivity(), getString(R.string.error_webkit_nosuchmethoderror), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return;
				}
				troubleshootDialog.show();
				
				// btnStartTesting was just assigned by addActionHandlerForTroubleshoot, so this
				// focuses the new dialog's start button.
				btnStartTesting.requestFocus();
				
				// These status views are looked up right after show(), and the start handler
				// depends on them being set.
				tvTestingStatus = (TextView) troubleView.findViewById(R.id.troubleshoot_status);
				pbTestingLoading = (ProgressBar) troubleView.findViewById(R.id.troubleshoot_status_loading);
				llTestingContainer = (LinearLayout) troubleView.findViewById(R.id.troubleshoot_status_container);
				
				imgSpeedTest = (ImageView) troubleView.findViewById(R.id.img_speed_test);
				imgPingTest = (ImageView) troubleView.findViewById(R.id.img_ping_test);
				imgTracerouteTest = (ImageView) troubleView.findViewById(R.id.img_traceroute_test);
			}
		});

		btnTellYourFriends = (LinearLayout) v.findViewById(R.id.tell_your_friends);
		btnVisitSite = (LinearLayout) v.findViewById(R.id.visit_site);
		
		// Puts the traceroute executable in place when it is missing, ahead of any troubleshooting
		// run.
		if(!TracerouteInstaller.isTracerouteInstalled(getActivity())) {
		 	TracerouteInstaller.installExecutable(getActivity());
		}
		
		return v;
	}

	private void addActionHandlerForVersion(View v) {
		versionText = (TextView) v.findViewById(R.id.tv_version_current);
		updateText = (TextView) v.findViewById(R.id.tv_version_update);
		
		LoadVersionTask loadVersionTask = new LoadVersionTask();
		loadVersionTask.execute();
	}
	
	/**
	 * Fetches the latest Version off the main thread. On the main thread it then shows the current
	 * version and, if the fetched one is newer, a clickable update link.
	 */
	public class LoadVersionTask extends AsyncTask<Void, Void, Version> {

		@Override
		protected Version doInBackground(Void... params) {
			return VersionService.getLatestVersion();
		}

		@Override
		protected void onPostExecute(final Version version) {
			try {
				String currentVersion = getString(R.string.setting_app_version_current);
				versionText.setText(String.format(getString(R.string.current_version_format), currentVersion));
				// A null version, such as a failed fetch, hides the link. The fetched version
				// string is the first argument and the built-in one the second.
				if(version != null && Infrastructure.isNewerVersion(version.version, currentVersion)) {
					updateText.setVisibility(View.VISIBLE);
					updateText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								((BaseSettingActivity)getActivity()).showProgress(true);
								// update does network and file I/O, so it runs on its own thread.
								// The progress shown here is hidden inside update, on success or
								// on IOException.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										update(version.link);		
									}
								}).start();
							} 
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					updateText.setVisibility(View.GONE);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Streams the APK at apkurl into the external download folder, then on the UI thread hides the
	 * progress and opens the file with the package-archive MIME type so the installer handles it.
	 * The file name is built from the current-version string, and the install intent rebuilds the
	 * same path, so the two must change together. It must be called off the main thread.
	 */
	public void update(String apkurl){
	    try {
	        URL url = new URL(apkurl);
	        HttpURLConnection c = (HttpURLConnection) url.openConnection();

	        String PATH = Environment.getExternalStorageDirectory() + "/download/";
	        File file = new File(PATH);
	        file.mkdirs();
	        File outputFile = new File(file, "milato_app_ " 
	        	+ getString(R.string.setting_app_version_current) + ".apk"); 
	        FileOutputStream fos;

	        fos = new FileOutputStream(outputFile);

	        InputStream is = c.getInputStream();

	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        // read returns -1 at end of stream, and each write copies only the len1 bytes that
	        // were actually read.
	        while ((len1 = is.read(buffer)) != -1){
	            fos.write(buffer, 0, len1);
	        }
	        fos.close();
	        is.close();
	        
	        getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BaseSettingActivity)getActivity()).showProgress(false);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" +
						"milato_app_ " + getString(R.string.setting_app_version_current) + ".apk")), "application/vnd.android.package-archive");
					startActivity(intent);
				}
			});
	        
	    } catch (IOException e) {
	         // On an I/O failure the progress is hidden and no install intent is started.
	         e.printStackTrace();
	         ((BaseSettingActivity)getActivity()).showProgress(false);
         }
	}
	
	/**
	 * Logout clears the global session data and the cache, then returns result code -991988 with
	 * an empty intent to the caller and finishes.
	 */
	private void addActionHandlerForLogout(View parent) {
		btnLogout = (LinearLayout) parent.findViewById(R.id.btn_log_out);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// remove master data
				MasterData.userInfo = null;
				MasterData.allData = null;
				Storage.clearCache(getActivity());
				
				Intent data = new Intent();
				getActivity().setResult(-991988, data);
				getActivity().finish();
			}
		});
	}
	
	private void addActionHandlerForRefresh(View parent) {
		btnRefresh = (TextView) parent.findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logistic logistic = new Logistic();
				((BaseSettingActivity)getActivity()).showProgress(true);
				// Reloads content with the stored username and token while the progress is shown.
				// loadFinal hides it again whatever the outcome.
				logistic.getContent(getActivity(), MasterData.userInfo.username,
						MasterData.userInfo.token, new LogisticHandler() {

							@Override
							public void loadSuccess() {
								Toast.makeText(
										getActivity(),
										getString(R.string.load_data_success),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void loadFail(Exception e) {
								// Only ServiceException and HttpHostConnectException get a
								// response. Code 0 shows the server message, code 15 clears the
								// session and goes to login, and other codes are ignored.
								if (e instanceof ServiceException) {
									ServiceException se = (ServiceException) e;
									if (se.code == 0) {
										showAlertDialog(se.message);
									} else if (se.code == 15) {
										MasterData.userInfo = null;
										MasterData.allData = null;
										Storage.clearCache(getActivity());
										Intent i = new Intent(getActivity(),
												LoginActivity.class);
										i.putExtra("argument_error_message", se.message);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										// The order is: finish this activity, exit the main screen
										// held in Infrastructure.mainContext if present, then
										// start LoginActivity with the server message under
										// "argument_error_message".
										getActivity().finish();
										
										MainActivity mainScreen = (MainActivity) Infrastructure.mainContext;
										if(mainScreen != null) {
											mainScreen.exit();
										}
										
										startActivity(i);
									}
								} else if(e instanceof HttpHostConnectException) {
									showConnectionError();
								}
							}

							@Override
							public void loadFinal() {
								((BaseSettingActivity)getActivity()).showProgress(false);
							}
						});
			}
		});
		
		btnRefresh.requestFocus();
	}
	
	/**
	 * Posts to the UI thread so it can be called from the fetch and service threads. The dialog
	 * can't be cancelled, and its button only closes it.
	 */
	private void showAlertDialog(final String message) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				        android.R.style.Theme_Holo))
						.setTitle(getString(R.string.service_error_title))
						.setMessage(message)
						.setIcon(R.drawable.alert_triangle)
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.exit_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
			}
		});
	}
	
	private void addActionHandlerForShare(View parent) {
		btnTellYourFriends = (LinearLayout) parent.findViewById(R.id.tell_your_friends);
		btnTellYourFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends subject and body as plain text through a chooser, so the user picks the
				// app.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				
				String shareBody = getString(R.string.tell_your_friends_body_text);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
						getString(R.string.tell_your_friends_subject_text));
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				
				startActivity(Intent.createChooser(sharingIntent, 
						getString(R.string.tell_your_friends_chooser_name)));
			}
		});
	}
	
	private void addActionHandlerForVisitSite(View parent) {
		btnVisitSite = (LinearLayout) parent.findViewById(R.id.visit_site);
		btnVisitSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browse = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(getString(R.string.milato_site_address)));
				
				startActivity(browse);
			}
		});
	}
	
	/**
	 * Called once per dialog to bind the new view's result boxes and start button.
	 */
	private void addActionHandlerForTroubleshoot(View parent) {		
		speedTestBox = (TextView) parent.findViewById(R.id.speedtest_box);
		pingTestBox = (TextView) parent.findViewById(R.id.ping_test_box);
		tracerouteTestBox = (TextView) parent.findViewById(R.id.traceroute_test_box);
		
		startTestButtonTitle = (TextView) parent.findViewById(R.id.play_text_troubleshoot);
		startTestButtonImage = (ImageView) parent.findViewById(R.id.play_image_troubleshoot);
		
		btnStartTesting = (LinearLayout) parent.findViewById(R.id.btnStartTesting);
		btnStartTesting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A click during a run cancels it, and cancelTest also closes the dialog.
				if(testState == STATE_TESTING) {
					cancelTest();
					
				} else {
					testState = STATE_TESTING;
					cancelTest = false;
					
					Long latestTime = Storage.getRetestTime(getActivity());
					// A run starts only when no time is stored (-1) or at least TIME_TO_RETEST
					// milliseconds have passed since the stored time. Otherwise the wait message
					// is shown with the spinner hidden.
					if(latestTime == -1L || (System.currentTimeMillis() - latestTime) >= Infrastructure.TIME_TO_RETEST) {
						startTestButtonTitle.setText(getString(R.string.setting_all_troubleshooting_cancel));
						startTestButtonImage.setVisibility(View.GONE);
						btnStartTesting.requestFocus();
						
						tvTestingStatus.setText(getString(R.string.setting_all_troubleshooting_prepare));
						llTestingContainer.setVisibility(View.VISIBLE);
						pbTestingLoading.setVisibility(View.VISIBLE);
						
						// reset images
						imgSpeedTest.setAlpha(.3f);
						imgPingTest.setAlpha(.3f);
						imgTracerouteTest.setAlpha(.3f);
						
						// Streamers are fetched on a new thread because the call does network I/O.
						// Success posts MSG_START_TEST so the speed test starts on the handler's
						// thread. An empty list or an error shows a dialog instead, and no stage
						// starts.
						new Thread(new Runnable() {
					        @Override
					        public void run() {
					        	cancelTest = false;
								String username = MasterData.userInfo.username;
								String token = MasterData.userInfo.token;
								
								streamers = new ArrayList<StreamerItem>();
								
								try {
									streamers = TSBootstrapService.getStreamers(username, token);
									if(streamers != null && streamers.size() > 0) {
										Message msg = Message.obtain(mHandler, MSG_START_TEST);
										mHandler.sendMessage(msg);
										
									} else {
										showAlertDialog(
												getActivity().getString(
														R.string.setting_all_troubleshooting_nodata_to_test));
									}
								} catch (HttpHostConnectException e) {
									showConnectionError();
									
								} catch (ServiceException e) {
									if(e.message != null)
									showAlertDialog(e.message);
								}								
					        }
					    }).start();
					} else {
						tvTestingStatus.setText(getString(R.string.setting_all_troubleshooting_please_wait));
						llTestingContainer.setVisibility(View.VISIBLE);
						pbTestingLoading.setVisibility(View.GONE);
					}
				}			
			}
		});		
	}
	
	/**
	 * Enables JavaScript and exposes TroubleshootJavaScriptInterface to the loaded pages as
	 * native_call. That bridge is the only way speed results come back.
	 */
	private void addActionHandlerForBrowser(WebView wvBrowser) {
		WebSettings webSettings = wvBrowser.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The speed-test pages come from the server: they get the bridge, but no local files.
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		
		wvBrowser.addJavascriptInterface(new TroubleshootJavaScriptInterface(), "native_call");
	}
	
	/**
	 * Restores the index saved under "key_main_screen_index". A missing or unparsable value falls
	 * back to 0.
	 */
	private void addActionHandlerForMainScreenWhenAppLoads(View parent) {
		tvMainScreenWhenAppLoad = (TextView) parent.findViewById(R.id.tv_main_screen_when_app_loads);
		
		currentMainScreenIndex = 0;
		String value = Storage.readValueFrom(getActivity(), "key_main_screen_index");
		
		if(value != null) {
			try {
				currentMainScreenIndex = Integer.parseInt(value);
				
			} catch (Exception e) {
				currentMainScreenIndex = 0;
				
			}
		}
		
		updateMainScreenIndex();
		
		btnMainScreenWhenAppLoad = (LinearLayout) parent.findViewById(R.id.btn_main_screen_when_app_loads);
		btnMainScreenWhenAppLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				        android.R.style.Theme_Holo));
				// Picking an item saves it at once as a string, refreshes the label and closes the
				// chooser. There is no confirm step.
				builder.setTitle(R.string.main_screen_choice_title)
					    	.setSingleChoiceItems(R.array.main_screen_choices, 
					    			currentMainScreenIndex, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int selection) {
					            	   Storage.write(getActivity(), "key_main_screen_index", String.valueOf(selection));
					            	   currentMainScreenIndex = selection;
					            	   updateMainScreenIndex();
					            	   mainScreenChooser.dismiss();
					           }
					    });
					
				mainScreenChooser = builder.create();   
				mainScreenChooser.show();
			}
		});
	}
	
	/**
	 * Same pattern as the main-screen setting, under "key_engine_index".
	 */
	private void addActionHandlerForVideoEngine(View parent) {
		tvVideoViewEngine = (TextView) parent.findViewById(R.id.tv_current_video_engine);
		
		currentEngineIndex = 0;
		String value = Storage.readValueFrom(getActivity(), "key_engine_index");
		
		if(value != null) {
			try {
				currentEngineIndex = Integer.parseInt(value);
				
			} catch (Exception e) {
				currentEngineIndex = 0;
				
			}
		}
		
		updateEngineIndex();
		
		btnVideoViewEngine = (LinearLayout) parent.findViewById(R.id.btn_videoview_engine);
		btnVideoViewEngine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				        android.R.style.Theme_Holo));
				builder.setTitle(R.string.video_engine_choice_title)
					    	.setSingleChoiceItems(R.array.video_engine_choices, 
					    			currentEngineIndex, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int selection) {
					            	   Storage.write(getActivity(), "key_engine_index", String.valueOf(selection));
					            	   currentEngineIndex = selection;
					            	   updateEngineIndex();
					            	   engineChooser.dismiss();
					           }
					    });
					
				engineChooser = builder.create();   
				engineChooser.show();
			}
		});
	}

	/**
	 * Maps the index onto Infrastructure's section constants. An index that matches none of them
	 * leaves the label empty.
	 */
	private void updateMainScreenIndex() {
		String fieldName = "";
		switch(currentMainScreenIndex) {
			case Infrastructure.TV:
				fieldName = String.format(getString(R.string.setting_all_general_settings_current_format), 
						getString(R.string.title_section_livetv));
				
				break;
			case Infrastructure.VOD:
				fieldName = String.format(getString(R.string.setting_all_general_settings_current_format), 
						getString(R.string.title_section_vod));
				
				break;
				
			case Infrastructure.Programs:
				fieldName = String.format(getString(R.string.setting_all_general_settings_current_format), 
						getString(R.string.title_section_programs));
				
				break;
			case Infrastructure.Radio:
				fieldName = String.format(getString(R.string.setting_all_general_settings_current_format), 
						getString(R.string.title_section_radio));
				
				break;
			case Infrastructure.Favorite:
				fieldName = String.format(getString(R.string.setting_all_general_settings_current_format), 
						getString(R.string.title_section_favorite));
				
				break;
		}
		tvMainScreenWhenAppLoad.setText(fieldName);
	}
	
	/**
	 * Only indexes 0 and 1 have labels. Any other stored value shows an empty label.
	 */
	private void updateEngineIndex() {
		String fieldName = "";
		switch(currentEngineIndex) {
			case 0:
				fieldName = String.format(getString(R.string.setting_all_general_settings_videoview_engine_current), 
						getString(R.string.engine_stagefright));
				
				break;
			case 1:
				fieldName = String.format(getString(R.string.setting_all_general_settings_videoview_engine_current), 
						getString(R.string.engine_ffmpeg));
				
				break;
		}
		tvVideoViewEngine.setText(fieldName);
	}
	
	/**
	 * Builds a Report from the current user's credentials, the three result arrays and the device
	 * info string, then sends it on a background thread. The latest-test time is stored only when
	 * sendReport returns without throwing.
	 */
	private void sendReport(JSONArray speedList, JSONArray pingList, JSONArray tracerouteList) {
		final Report report = new Report();
		report.username = MasterData.userInfo.username;
		report.token = MasterData.userInfo.token;
		
		report.speedtest = speedList;
		report.pingtest = pingList;
		report.traceroute = tracerouteList;
		report.user_device = DeviceInfo.getInfoString();
		
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	try {
	        		TSReportService.sendReport(getActivity(), report);
	        		Storage.writeLong(getActivity(), "milato_latest_test_time", System.currentTimeMillis());
	        		
	        	} catch(HttpHostConnectException e) {
	        		showConnectionError();
	        		
	        	}
	        }
	    }).start();
		
	}
	
	/**
	 * Speed-test progress shared by testSpeed and the bridge callbacks. speedIndex picks the
	 * streamer, speedCount counts down two runs per streamer, maxDownload and maxUpload keep the
	 * best pair as strings, and speedInfo collects the text for each run.
	 */
	private int speedIndex = 0;
	private int speedCount = 2;
	private String maxDownload = "";
	private String maxUpload = "";
	private JSONObject speedInfo = new JSONObject();
	
	/**
	 * Resets the counters and loads the first streamer's download_url. The page then reports
	 * through speedReturned. With an empty list nothing loads and no message is posted.
	 */
	private void testSpeed(List<StreamerItem> streamers) {
		if(streamers != null && streamers.size() > 0) {
			speedIndex = 0;
			speedCount = 2;
			maxDownload = "";
			maxUpload = "";
			speedInfo = new JSONObject();
			
			StreamerItem item = streamers.get(speedIndex);
			if(wvBrowser != null) {
				wvBrowser.loadUrl(item.download_url);
			}
			
			// speedIndex + 1 gives a 1-based server number for the status line.
			String status = String.format(getString(R.string.setting_all_troubleshooting_status_format), "speedtest", speedIndex + 1);
			tvTestingStatus.setText(status);
		}
	}
	
	/**
	 * Detaches, stops and destroys the WebView, then nulls the field so later loads are skipped.
	 * The next dialog inflates a new WebView.
	 */
	private void cancelSpeedTest() {
		if(wvBrowser != null) {
			ViewGroup parent = (ViewGroup)wvBrowser.getParent();
			parent.removeView(wvBrowser);
			wvBrowser.stopLoading();
			wvBrowser.destroy();
			
			synchronized(wvBrowser) {
				wvBrowser = null;	
			}
		}
	}
	
	/**
	 * Runs the PingTest singleton over the streamers. getResult posts to mHandler so result
	 * handling moves to the handler's thread, and changeServer updates the status on the UI thread
	 * with the id it is given.
	 */
	private void testPing(List<StreamerItem> streamers) {
		PingTest instance = PingTest.getInstance();
		instance.startTest(streamers, new PingTest.PingTestHandler() {
			public void getResult(JSONArray result) {
				Message msg = Message.obtain(mHandler, MSG_PING_TEST, result);
				mHandler.sendMessage(msg);
			}
			
			public void changeServer(final int serverId) {
				getActivity().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						String status = String.format(getString(R.string.setting_all_troubleshooting_status_format), "pingtest", serverId);
						tvTestingStatus.setText(status);
					}
				});				
				
			}
		});
	}
	
	/**
	 * Last stage. Its result, once posted, falls through in mHandler into the end-of-test
	 * handling.
	 */
	private void testTraceroute(List<StreamerItem> streamers) {
		TracerouteTest instance = TracerouteTest.getInstance(getActivity());
		instance.startTest(streamers, new TracerouteTest.TracerouteTestHandler() {
			@Override
			public void getResult(JSONArray result) {
				Message msg = Message.obtain(mHandler, MSG_TRACEROUTE_TEST, result);
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void changeServer(final int serverId) {
				getActivity().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						String status = String.format(getString(R.string.setting_all_troubleshooting_status_format), "traceroute test", serverId);
						tvTestingStatus.setText(status);
					}
				});				
				
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void showConnectionError() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				        android.R.style.Theme_Holo))
						.setMessage(getString(R.string.error_connection_fail_content))
						.setTitle(getString(R.string.error_connection_fail_title))
						.setIcon(R.drawable.connection_fail)
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.exit_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
			}
		});
	}
	
	/**
	 * Sets the flag first so results already in flight are dropped, then tears down the WebView,
	 * stops the ping and traceroute singletons and closes the dialog. The dialog's dismiss
	 * listener also calls it.
	 */
	public void cancelTest() {
		cancelTest = true;
		cancelSpeedTest();
		
		PingTest pinger = PingTest.getInstance();
		pinger.stopTest();
		
		TracerouteTest tracerouter = TracerouteTest.getInstance(getActivity());
		tracerouter.stopTest();
		
		troubleshootDialog.dismiss();		
	}
	
	/**
	 * Registered as native_call. Page JavaScript invokes these methods on a WebView background
	 * thread, which is why speedReturned posts its UI work to mHandler or runOnUiThread.
	 */
	final class TroubleshootJavaScriptInterface {
	    @JavascriptInterface
	    public void alertFromJs() {
			Toast.makeText(getActivity(), "Javascript enabled", Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void alertFromJs(String text) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	    }
	    
	    @JavascriptInterface
	    public void logFromJs(String text) {
			Log.d(TAG, "Log: " + text);
	    }
	    
	    @JavascriptInterface
	    public void downloadSpeedReturned(String value) {
	    	Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
	    	Log.d(TAG, "Download speed: " + value);
	    }
	    
	    @JavascriptInterface
	    public void uploadSpeedReturned(String value) {
	    	Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
	    	Log.d(TAG, "Upload speed: " + value);
	    }
	    
	    @JavascriptInterface
	    public void speedReturned(String download, String upload) {
	    	Log.d(TAG, "Index: " + speedIndex + " & Down speed: " + download + " - Up speed: " + upload);
	    	// toFloat gives 0 for empty or non-numeric strings, so the first positive download
	    	// replaces the empty starting value. Upload is kept with the winning download and is
	    	// not compared by itself.
	    	if(NumberUtils.toFloat(maxDownload) < NumberUtils.toFloat(download)) {
	    		maxDownload = download;
	    		maxUpload = upload;
	    	}
	    	
	    	try {
				// The suffix numbers the run for each server: speedCount 2 gives 2-2+1 = 1, so the
				// key is server_ip plus "_1", and the second run gives "_2".
				speedInfo.put(streamers.get(speedIndex).server_ip + "_" + (2 - speedCount + 1), 
						"Download: " + download +  " mbps // Upload: " + upload + " mbps");
				
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
	    	
	    	speedCount--;
	    	// With two streamers, calls one to three reload a page. After the fourth call
	    	// speedIndex is 1 (size - 1) and speedCount is 0, so speedInfo, wrapped in a
	    	// one-element array, is posted as MSG_SPEED_TEST.
	    	if(speedIndex == streamers.size() - 1 && speedCount <= 0) {
	    		// Done speed test
	    		JSONArray jsonArray = new JSONArray();
	    		jsonArray.put(speedInfo);

	    		Message msg = Message.obtain(mHandler, MSG_SPEED_TEST, jsonArray);
				mHandler.sendMessage(msg);
				
	    	} else {
	    		getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Moves to the next streamer only once both runs on the current one are
						// used, resetting the count. Until then the same URL is loaded again for
						// the second run.
						if(speedCount <= 0) {
				    		speedIndex ++;
				    		
				    		speedCount = 2;
				    	}
				    	
				    	StreamerItem item = streamers.get(speedIndex);
				    	wvBrowser.loadUrl(item.download_url);
				    	
				    	String status = String.format(getString(R.string.setting_all_troubleshooting_status_format), "speedtest", speedIndex + 1);
						tvTestingStatus.setText(status);
					}
				});
	    	}
	    	
	    }
	}
}
