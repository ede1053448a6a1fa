/*
 * Hosts the app's main screen: a tabbed ViewPager whose pages are built from Infrastructure.TABS,
 * a slide-in news panel, and remote-control channel entry by digit keys. Two Timers drive
 * background work: one re-fetches content through Logistic every Infrastructure.TIME_TO_REFRESH,
 * the other pulls messages every 30 minutes. Every fetch runs off the UI thread and hands its
 * result back through runOnUiThread before views are touched. State shared between handlers
 * includes the messages list, the listFragment slots filled lazily by the pager, and the global
 * Infrastructure.isDialogShowing flag that keeps alerts from stacking.
 */
package com.milato.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.fragment.BaseFragment;
import com.milato.fragment.FavoriteFragment;
import com.milato.fragment.LiveTVFragment;
import com.milato.fragment.ProgramsFragment;
import com.milato.fragment.Radio2Fragment;
import com.milato.fragment.VODV2Fragment;
import com.milato.model.ContentBase;
import com.milato.model.Message;
import com.milato.player.RadioPlayer;
import com.milato.service.impl.MessageService;
import com.milato.service.logistic.Logistic;
import com.milato.service.logistic.LogisticHandler;
import com.milato.storage.Storage;
import com.milato.utils.AlertUtils;
import com.milato.utils.ConnectionDetector;
import com.milato.utils.DateUtils;
import com.milato.widget.MessageListView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.HttpHostConnectException;

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;

	private static final int REQUEST_CODE_SETTING = 0;
	/**
	 * Index of the page that was selected before the latest page change, used to stop radio audio
	 * when the user leaves the radio tab.
	 */
	private int oldPage;

	/**
	 * Static, so the single player instance is reachable from other classes; settings clears its
	 * info before opening.
	 */
	public static RadioPlayer sRadioPlayer;

	private FrameLayout newsListContainer;
	private TextView newsNoMessage;
	private LinearLayout newsBackStage;
	private MessageListView lv_news;
	private Menu menu;
	/**
	 * Row index of the message last opened from the news list.
	 */
	private int currentMessagePos = 0;
	private AlertDialog newsDialog;
	/**
	 * Replaced as a whole on the UI thread by each fetch and read by messageAdapter, so the list
	 * and its count always come from the same instance.
	 */
	private List<com.milato.model.Message> messages = new ArrayList<com.milato.model.Message>();
	private View mProgressBar;
	
	/**
	 * One slot per entry in Infrastructure.TABS, filled with null in onCreate so
	 * SectionsPagerAdapter.getItem can set() by position; a slot stays null until the pager
	 * creates that page, hence the null checks before casting.
	 */
	public List<BaseFragment> listFragment = new ArrayList<BaseFragment>();
	
	private TextView remoteChannel;
	/**
	 * Digits typed on the remote so far, cleared once RemoteThread hands them to the TV fragment.
	 */
	private String remoteChannelIndex = "";
	private RemoteThread remoteThread;
	/**
	 * Seconds left before the typed channel number is committed; each digit resets it to 3 and
	 * RemoteThread counts it down.
	 */
	private final AtomicInteger remoteThreadCount = new AtomicInteger();
	
	private static final String TAG = "Main Activity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both statics point at this activity so other classes can reach it; refreshData later
		// checks currentContext before showing a toast.
		Infrastructure.currentContext = this;
		Infrastructure.mainContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout must be set before loadProgressBar and newsHandler, since both look up views
		// in it.
		setContentView(R.layout.main);
		loadProgressBar();
		newsHandler();
		

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Pre-fill with nulls so listFragment.size() matches the tab count before any page exists.
		for (int i = 0; i < Infrastructure.TABS.length; i++) {
			listFragment.add(null);
		}
		
		// Create the adapter that will return a fragment for each of the
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Keeps the action bar tab in step with swipes, while onTabSelected does the reverse for
		// tab taps.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
				
				if (position != oldPage) {
					// Leaving the radio page stops its audio, but only if that fragment has been
					// created.
					if (Infrastructure.TABS[oldPage] == Infrastructure.Radio) {
						if (listFragment.get(oldPage) != null) {
							((Radio2Fragment)listFragment.get(oldPage)).stopAudio();
						}
					}
				}
				oldPage = position;
			}
		});
		
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			ActionBar.Tab tab = null;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.actionbar_text, null);
			// The favorite tab uses its own custom layout; all other tabs show the page title in
			// the inflated text view.
			if (Infrastructure.TABS[i] == Infrastructure.Favorite) {
				tab = actionBar.newTab().setCustomView(R.layout.favorite_navtab).setTag(i).setTabListener(this);
			} else {
				TextView textView = (TextView)v.findViewById(R.id.actionbar_text);	
				textView.setText(mSectionsPagerAdapter.getPageTitle(i));
				tab = actionBar.newTab().setCustomView(v).setTag(i).setTabListener(this);
			}
			actionBar.addTab(tab);
		}
		// Reset after the tabs are added, so oldPage starts at the first page before the saved
		// index is restored.
		oldPage = 0;
		
		remoteChannel = (TextView)findViewById(R.id.remote_channel_index);
		// Restores the page chosen in settings, or 0 when none is stored.
		int currentMainscreenIndex = getCurrentMainScreenIndex();
		mViewPager.setCurrentItem(currentMainscreenIndex);
		addTimerForRefreshData();
	}

	private Timer refreshTimer = null;
	private RefreshTimerTask refreshTimerTask = null;
	private AlertDialog alertDialog = null;
	
	/**
	 * Schedules refreshData to run repeatedly every TIME_TO_REFRESH milliseconds. The first delay
	 * depends on the stored refresh time: for the value -9999 it is one full interval, otherwise
	 * it is the current time minus the stored value. Example: with a stored time 60000 ms in the
	 * past, the first run comes after 60000 ms, then every TIME_TO_REFRESH after that.
	 */
	private void addTimerForRefreshData() {
		long durationTime = Infrastructure.TIME_TO_REFRESH;
		Long latestRefreshTime = Storage.getRefreshTime(this);
		if (latestRefreshTime.longValue() == -9999L) {
			latestRefreshTime = durationTime;
		} else {
			latestRefreshTime = System.currentTimeMillis() - latestRefreshTime;
		}
		refreshTimer = new Timer();
		refreshTimerTask = new RefreshTimerTask();
		refreshTimer.schedule(refreshTimerTask, latestRefreshTime, durationTime);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the options menu from the XML resource;
		getMenuInflater().inflate(R.menu.main_menu, menu);
		menu.findItem(R.id.menu_news);
		// Kept so highlightMessageIcon can swap the news icon later; it stays null until the menu
		// is first created.
		this.menu = menu;
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			confirmToExit();
			break;
		// Opens settings for a result handled in onActivityResult and stops audio on the first
		// radio tab, if that tab's fragment exists.
		case R.id.menu_settings:
			if (sRadioPlayer != null) {
				sRadioPlayer.clearInfoPlayer();
			}
			Intent settingsIntent = new Intent(MainActivity.this, BaseSettingActivity.class);
			startActivityForResult(settingsIntent, REQUEST_CODE_SETTING);
			
			for (int i = 0; i < Infrastructure.TABS.length; i++) {
				if (Infrastructure.TABS[i] == Infrastructure.Radio && listFragment.get(i) != null) {
					((Radio2Fragment)listFragment.get(i)).stopAudio();
					break;
				}
			}
			break;
		// Toggles the news panel. When opening it, focus goes to the list or to the empty-state
		// text, so that their focus listeners close the panel again once focus moves away.
		case R.id.menu_news:
			int state = this.newsListContainer.getVisibility();
			if (state == View.VISIBLE) {
				newsListContainer.setVisibility(View.GONE);
			} else {
				if (messages == null || messages.size() == 0) {
					newsNoMessage.setVisibility(View.VISIBLE);
					newsNoMessage.requestFocus();
					lv_news.setVisibility(View.GONE);
				} else {
					newsNoMessage.setVisibility(View.GONE);
					lv_news.setVisibility(View.VISIBLE);
					lv_news.requestFocus();
				}
				newsListContainer.setVisibility(View.VISIBLE);
				messageAdapter.notifyDataSetChanged();
			}
			break;
		// Reloads content, then fetches messages on a worker thread because the service call is
		// blocking.
		case R.id.menu_refresh:
			refreshData();
			new Thread(new Runnable() {
				public void run() {
					// Fetched aside and swapped in on the UI thread, where the list reads it; a
					// failed fetch leaves an empty list instead of null.
					List<Message> fetched = null;
					try {
						fetched = MessageService.getMessages(
								MasterData.userInfo.username,
								MasterData.userInfo.token);
					} catch (HttpHostConnectException e) {
					} catch (ServiceException e) {
						String message = e.message;
					}
					if (fetched == null) {
						fetched = new ArrayList<Message>();
					}
					final List<Message> result = fetched;
					MainActivity.this.runOnUiThread(new Runnable() {

						public void run() {
							messages = result;
							messageAdapter.notifyDataSetChanged();
						}
					});
					highlightMessageIcon();
				}
			}).start();
			break;
		case R.id.menu_exit:
			confirmToExit();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Sets the news menu icon to "on" if any message has status "unread", otherwise "off". It
	 * always runs on the UI thread, so it may be called from worker threads, and it does nothing
	 * until the menu exists.
	 */
	private void highlightMessageIcon() {
		MainActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					boolean hasNew = false;
					for (int i = 0; i < messages.size(); i++) {
						if ("unread".equals(messages.get(i).status)) {
							hasNew = true;
							break;
						}
					}
					if (menu != null) {
						MenuItem messageItem = menu.findItem(R.id.menu_news);
						if (hasNew) {
							messageItem.setIcon(R.drawable.ic_menu_news_on);
						} else {
							messageItem.setIcon(R.drawable.ic_menu_news_off);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private Timer messageTimer = null;

	/**
	 * Starts the message timer (first run after 2000 ms, then every 1800000 ms, that is 30
	 * minutes) and wires the news panel. Tapping the backdrop or moving focus off the list or the
	 * empty text hides the panel.
	 */
	private void newsHandler() {
		messageTimer = new Timer();
		MessagesTimerTask messageTimerTask = new MessagesTimerTask();
		messageTimer.schedule(messageTimerTask, 2000, 1800000);
		
		newsListContainer = (FrameLayout) findViewById(R.id.news_list_container);
		newsBackStage = (LinearLayout) findViewById(R.id.messages_back_stage);
		newsBackStage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				newsListContainer.setVisibility(View.GONE);
			}
		});
		
		newsNoMessage = (TextView) findViewById(R.id.tv_news_no_message);		
		lv_news = (MessageListView) findViewById(R.id.news_list);
		lv_news.setAdapter(messageAdapter);
		lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opening a message marks it read on the server in the background; its local
				// status changes only when the response is "1", and then the icon and rows are
				// redrawn.
				currentMessagePos = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_Holo));
				View newsView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.news_layout, null, false);
				final Message clickMessage = messages.get(currentMessagePos);
				if ("unread".equals(clickMessage.status)) {
					new Thread(new Runnable() {

						public void run() {
							try {
								String ret = MessageService.markMessage(MasterData.userInfo.username, 
										MasterData.userInfo.token, 
										clickMessage.id, "read").response;
								if ("1".equals(ret)) {
									clickMessage.status = "read";
								}
								highlightMessageIcon();
								MainActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										messageAdapter.notifyDataSetChanged();
									}
								});
							} catch (HttpHostConnectException e) {
								showConnectionError();
							}
						}
					}).start();
				}
				TextView newsTitle = (TextView) newsView.findViewById(R.id.tv_news_title);
				newsTitle.setText(clickMessage.title);
				
				TextView newsDate = (TextView) newsView.findViewById(R.id.tv_news_date);
				newsDate.setText(getString(R.string.posted_on) + clickMessage.date_friendly);
				
				WebView newsContent = (WebView)newsView.findViewById(R.id.tv_news_content);
				// The message body is wrapped in a dark-background, white-text page before loading
				// into the WebView.
				String html = "<html><body style='background-color: #282828; color: #FFFFFF; '>" + clickMessage.body + "</body></html>";
				newsContent.loadData(html, "text/html; charset=UTF-8", null);
				
				LinearLayout btnCloseMessage = (LinearLayout) newsView.findViewById(R.id.btn_close_message);
				btnCloseMessage.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The dialog is only hidden, and a new one is built on the next tap.
						newsDialog.hide();
					}
				});
				
				builder.setView(newsView);
				newsDialog = builder.create();
				newsDialog.show();
				// Focus starts on the close button so key navigation can close the dialog right
				// away.
				btnCloseMessage.requestFocus();
			}
		});
		
		lv_news.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					newsListContainer.setVisibility(View.GONE);
				}
			}
		});
		
		newsNoMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					newsListContainer.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Turns message HTML into plain text for list rows; null yields "". Tags on one line become
	 * spaces, a tag left open at a line end is cut up to the newline, and then anything before the
	 * first leftover '>' is dropped. Example: "<b>Hi</b>&amp;x" becomes " Hi  x".
	 */
	private String parseHtmlToString(String html) {
		if( html == null ) return "";
		return html.replaceAll("<(.*?)\\>"," ")
				.replaceAll("<(.*?)\\\n"," ")
				.replaceFirst("(.*?)\\>", " ")
				.replaceAll("&nbsp;"," ")
				.replaceAll("&amp;", " ");
	}
	
	/**
	 * Builds news rows straight from messages. getItem and getItemId return constants, so callers
	 * index messages themselves, as onItemClick does.
	 */
	private BaseAdapter messageAdapter = new BaseAdapter() {

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			if (convertView != null) {
				view = (LinearLayout) convertView;
			} else {
				view = (LinearLayout) LayoutInflater.from(MainActivity.this)
						.inflate(R.layout.news_list_item_layout, parent, false);
			}
			// The divider is hidden on the last row only; a recycled view needs it set back to
			// visible for every other row.
			if (position == messages.size() - 1) {
				LinearLayout splitLine = (LinearLayout) view
						.findViewById(R.id.split_line);
				splitLine.setVisibility(View.GONE);
			} else {
				LinearLayout splitLine = (LinearLayout) view
						.findViewById(R.id.split_line);
				splitLine.setVisibility(View.VISIBLE);
			}

			Message message = messages.get(position);

			TextView title = (TextView) view.findViewById(R.id.news_item_title);
			TextView content = (TextView) view.findViewById(R.id.news_item_content);

			title.setText(
					parseHtmlToString(message.title));
			content.setText(
					parseHtmlToString(message.body));
			
			// Read titles are grey and unread titles orange; any other status leaves the color the
			// view already had.
			if ("read".equals(message.status)) {
				title.setTextColor(0xFF999999);
			} else if ("unread".equals(message.status)) {
				title.setTextColor(0xFFFF9B45);
			}
			return view;
		}

		public long getItemId(int position) {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public int getCount() {
			return messages != null ? messages.size() : 0;
		}
	};

	/**
	 * Builds each page from its Infrastructure.TABS type and records it in listFragment so the
	 * activity can call into the page later.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A plain BaseFragment is the fallback for a tab type that none of the branches match.
			BaseFragment fragment = new BaseFragment();
			if (Infrastructure.TABS[position] == Infrastructure.TV) {
				fragment = new LiveTVFragment();
			} else if (Infrastructure.TABS[position] == Infrastructure.VOD) {
				fragment = new VODV2Fragment();
			} else if (Infrastructure.TABS[position] == Infrastructure.Programs) {
				fragment = new ProgramsFragment();
			} else if (Infrastructure.TABS[position] == Infrastructure.Radio) {
				fragment = new Radio2Fragment();
			} else if (Infrastructure.TABS[position] == Infrastructure.Favorite) {
				fragment = new FavoriteFragment();
			}
			listFragment.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return Infrastructure.TABS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-cased title for each known tab type, or null for any other type.
			return (
				Infrastructure.TABS[position] == Infrastructure.TV ? getString(R.string.title_section_livetv).toUpperCase() :
					Infrastructure.TABS[position] == Infrastructure.VOD ? getString(R.string.title_section_vod).toUpperCase() :
						Infrastructure.TABS[position] == Infrastructure.Programs ? getString(R.string.title_section_programs).toUpperCase() :
							Infrastructure.TABS[position] == Infrastructure.Radio ? getString(R.string.title_section_radio).toUpperCase() :
								Infrastructure.TABS[position] == Infrastructure.Favorite ? getString(R.string.title_section_favorite).toUpperCase() : null);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * A dummy fragment representing a section of the app, but that simply
	 * displays its section number.
	 */
	public static class DummySectionFragment extends Fragment {

		public DummySectionFragment() {
		}

		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return textView;
		}
	}
	
	/**
	 * Reloads all content only when username and token are both present. The progress overlay is
	 * hidden either by loadFinal or by a one-shot timer after TIME_TO_STOP_PROGRESS, whichever
	 * comes first.
	 */
	private void refreshData() {
		Logistic logistic = new Logistic();
		if (MasterData.userInfo != null && MasterData.userInfo.username != null && MasterData.userInfo.token != null) {
			showProgress(true);
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								showProgress(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			};

			timer.schedule(timerTask, Infrastructure.TIME_TO_STOP_PROGRESS);
			
			logistic.getContent(this, MasterData.userInfo.username, MasterData.userInfo.token, new LogisticHandler() {
				public void loadSuccess() {
					// Successful loads refresh every created page, and the toast shows only while
					// this activity is still the current context.
					loadAllFragmentData();
					String toastText = String.format(MainActivity.this.getResources().getString(R.string.load_data_success));
					if (Infrastructure.currentContext instanceof com.milato.main.MainActivity) {
						Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT).show();
					}
				}
	
				public void loadFail(Exception e) {
					if (e instanceof ServiceException) {
						ServiceException se = (ServiceException) e;
						// Code 0 shows the server message. Code 15 clears user data and cache,
						// then returns to login carrying the message. Any other code is ignored.
						if (se.code == 0) {
							showAlertDialog(se.message);
						} else if (se.code == 15) {
							MasterData.userInfo = null;
							MasterData.allData = null;
							Storage.clearCache(MainActivity.this);
							Intent i = new Intent(MainActivity.this, LoginActivity.class);
							i.putExtra("argument_error_message", se.message);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MainActivity.this.startActivity(i);
							MainActivity.this.exit();
						}
					} else if (e instanceof HttpHostConnectException) {
						showConnectionError();
					}
				}

				public void loadFinal() {
					showProgress(false);
				}
			});
		}
	}
	
	/**
	 * Shows a non-cancelable error dialog on the UI thread, skipped while another dialog holds
	 * Infrastructure.isDialogShowing. The show and dismiss listeners set and clear that flag.
	 */
	public void showAlertDialog(final String message) {
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_Holo))
					.setTitle(getString(R.string.service_error_title))
					.setMessage(message)
					.setIcon(R.drawable.alert_triangle)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.create();
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Infrastructure.isDialogShowing = false;
						}
					});
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface dialog) {
							Infrastructure.isDialogShowing = true;
						}
					});
					if (!Infrastructure.isDialogShowing) {
						alertDialog.show();
					}
				}
			});

	        
	}
	
	protected void loadProgressBar() {
		mProgressBar = findViewById(R.id.progress_status);
		// Consuming every touch lets the visible overlay block taps on the views beneath it.
		mProgressBar.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				return true;
			}
		});
	}

	/**
	 * On API 13 and up the overlay fades: it is made visible first so a fade-in can be seen, and
	 * the end listener sets GONE after a fade-out. Older versions just switch visibility.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			this.mProgressBar.setVisibility(View.VISIBLE);
			this.mProgressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				public void onAnimationEnd(Animator animation) {
					MainActivity.this.mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			this.mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
		mViewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}
	
	@Override
	public void onBackPressed() {
		confirmToExit();
	}
	
	/**
	 * Sets the global dialog flag right after showing; both buttons clear it, and only "yes" calls
	 * exit().
	 */
	private void confirmToExit() {
		new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo))
		.setMessage(getResources().getString(R.string.exit_app))
	    .setCancelable(false)
	    .setPositiveButton(getResources().getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	Infrastructure.isDialogShowing = false;
	        	exit();
	        }
	    })
	    .setNegativeButton(getResources().getString(R.string.exit_no), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            Infrastructure.isDialogShowing = false;
	        }
	    })
		.show();
		Infrastructure.isDialogShowing = true;
	}
	
	/**
	 * Stops audio on the first created radio tab, cancels the refresh task, dismisses the last
	 * error dialog, and finishes the activity.
	 */
	public void exit() {
		for (int i = 0; i < Infrastructure.TABS.length; i++) {
			if (Infrastructure.TABS[i] == Infrastructure.Radio && listFragment.get(i) != null) {
				((Radio2Fragment)listFragment.get(i)).stopAudio();
				break;
			}
		}
		
    	if (refreshTimer != null) {
    		refreshTimerTask.cancel();
    	}
    	
    	if (alertDialog != null) {
    		alertDialog.dismiss();
    	}
        this.finish();
	}
	
	@Override
    protected void onDestroy() {
       super.onDestroy();
       // Cancelling both timers stops refresh and message tasks once the activity is gone.
       if (refreshTimer != null) {
    	   refreshTimer.cancel();
       }
       if (messageTimer != null) {
    	   messageTimer.cancel();
       }
    }
	
	/**
	 * Each resume tests the connection with the progress overlay shown. On success, if
	 * DateUtils.checkValidSSL() is false, a dialog offers the system date settings. On failure, a
	 * connection alert is shown. Both paths hide the overlay.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showProgress(true);
		ConnectionDetector cd = ConnectionDetector.getInstance(this);
		cd.connectToUrl(Infrastructure.TEST_CONNECTION_URL, new ConnectionDetector.ConnectionHandler() {

			public void onSuccess() {
				if (!DateUtils.checkValidSSL()) {
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_Holo)).create();
			        alertDialog.setTitle("");
			        alertDialog.setMessage(getString(R.string.error_ssl_invalid));
			        alertDialog.setIcon(R.drawable.connection_fail);
			        alertDialog.setButton(getString(R.string.exit_no), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                return;
			            } });
			        alertDialog.setButton2(getString(R.string.error_ssl_invalid_reference), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
			            } });
			        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Infrastructure.isDialogShowing = false;
						}
					});
			        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface dialog) {
							Infrastructure.isDialogShowing = true;
						}
					});
			        if (!Infrastructure.isDialogShowing) {
			        	alertDialog.show();
			        }
				}
				showProgress(false);
			}

			public void onFail() {
				AlertUtils.showAlertDialog(MainActivity.this,
						MainActivity.this.getString(R.string.error_connection_fail_title),
						MainActivity.this.getString(R.string.error_connection_fail_content),
						false);
				showProgress(false);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports start and stop to the EasyTracker analytics instance.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK reloads every created fragment and applies the saved main screen index again.
		// The result code -991988 sends the user back to login.
		if(requestCode == REQUEST_CODE_SETTING && resultCode == RESULT_OK) {
			loadAllFragmentData();
			int screenIndex = getCurrentMainScreenIndex();
			mViewPager.setCurrentItem(screenIndex);
		} else if (requestCode == REQUEST_CODE_SETTING && resultCode == -991988) {
			Intent i = new Intent(this, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			exit();
		}
	}
	
	/**
	 * Reads the saved page index; a missing or non-numeric value gives 0. Example: "2" gives 2,
	 * "abc" gives 0.
	 */
	private int getCurrentMainScreenIndex() {
		int currentMainScreenIndex = 0;
		String value = Storage.readValueFrom(this, "key_main_screen_index");
		if (value != null) {
			try {
				currentMainScreenIndex = Integer.parseInt(value);
			} catch (Exception e) {
				currentMainScreenIndex = 0;
			}
		}
		return currentMainScreenIndex;
	}
	
	/**
	 * Calls refreshData on each page that has been created, casting by its tab type; null slots
	 * are skipped.
	 */
	private void loadAllFragmentData() {
		int size = listFragment.size();
		for (int i = 0; i < size; i++) {
			Fragment fragment = listFragment.get(i);
			if (fragment != null) {
				if (Infrastructure.TABS[i] == Infrastructure.TV) {
					((LiveTVFragment)fragment).refreshData();
				} else if (Infrastructure.TABS[i] == Infrastructure.VOD) {
					((VODV2Fragment)fragment).refreshData();
				} else if (Infrastructure.TABS[i] == Infrastructure.Programs) {
					((ProgramsFragment)fragment).refreshData();
				} else if (Infrastructure.TABS[i] == Infrastructure.Radio) {
					((Radio2Fragment)fragment).refreshData();
				} else if (Infrastructure.TABS[i] == Infrastructure.Favorite) {
					((FavoriteFragment)fragment).refreshData();
				}
			}
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "Keycode: " + keyCode);
		// Digit keys on the first tab build up a channel number typed on the remote
		if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9 && mViewPager.getCurrentItem() == Infrastructure.TV) {
			remoteChannel.setVisibility(View.VISIBLE);
			// Appends the digit's value as text; for example, pressing 1 then 2 builds "12". Each
			// press resets the countdown to 3 and starts a RemoteThread only if none is running,
			// so the number is committed about three seconds after the last digit.
			remoteChannelIndex += (keyCode - KeyEvent.KEYCODE_0);
			remoteChannel.setText(remoteChannelIndex);
			remoteThreadCount.set(3);
			if (remoteThread == null || !remoteThread.isAlive()) {
				remoteThread = new RemoteThread();
				remoteThread.start();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return super.onKeyLongPress(keyCode, event);
	}
	
	/**
	 * Runs on the Timer thread and moves refreshData onto the UI thread, since that method touches
	 * views.
	 */
	class RefreshTimerTask extends TimerTask
	{
	  public void run()
	  {
		  runOnUiThread(new Runnable() {
			  public void run() {
				  refreshData();
			  }
		  });
		  
	  }
	}
	
	/**
	 * Fetches messages on the timer thread. A connection failure runs showConnectionError, and any
	 * other failure shows its message; in both cases an empty list replaces messages.
	 */
	class MessagesTimerTask extends TimerTask {
		public void run() {
			// Fetched aside and swapped in on the UI thread, where the list reads it.
			List<Message> fetched = null;
			try {
				fetched = MessageService.getMessages(
						MasterData.userInfo.username,
						MasterData.userInfo.token);
			} catch (HttpHostConnectException e) {
				showConnectionError();
			} catch (Exception e) {
				if (e != null) {
					showAlertDialog(e.getMessage());
				}
			}
			if (fetched == null) {
				fetched = new ArrayList<Message>();
			}
			final List<Message> result = fetched;
			runOnUiThread(new Runnable() {
				public void run() {
					messages = result;
					messageAdapter.notifyDataSetChanged();
				}
			});
			highlightMessageIcon();
		}
	}
	
	/**
	 * Sleeps one second per count until remoteThreadCount reaches 0, then on the UI thread hides
	 * the number and passes it to the LiveTVFragment at index 0. That happens only if the current
	 * page still equals Infrastructure.TV, and the digits are cleared either way.
	 */
	class RemoteThread extends Thread {
		public void run() {
			try {
				while (remoteThreadCount.get() > 0) {
					Thread.sleep(1000);
					remoteThreadCount.decrementAndGet();
				}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		  runOnUiThread(new Runnable() {
				public void run() {
					remoteChannel.setVisibility(View.INVISIBLE);
					if (mViewPager.getCurrentItem() == Infrastructure.TV) {
						LiveTVFragment fr = (LiveTVFragment)listFragment.get(0);
						fr.loadNewChannelFromRemote(remoteChannelIndex);
					}
					remoteChannelIndex = "";
				}
			});
			super.run();
		}
	}
	
	/**
	 * Moves the pager to the first radio tab and starts the given channel on that tab's fragment.
	 */
	public void changeRadioFragment(ContentBase radio) {
		for (int i = 0; i < Infrastructure.TABS.length; i++) {
			if (Infrastructure.TABS[i] == Infrastructure.Radio) {
				mViewPager.setCurrentItem(i);
				Radio2Fragment fragment = (Radio2Fragment)listFragment.get(i);
				fragment.playAtChannel(radio);
				break;
			}
		}
	}
	
	/**
	 * Rechecks the test URL on the UI thread and alerts only if it is unreachable, so worker
	 * threads can call this after a connection exception.
	 */
	public void showConnectionError() {
		runOnUiThread(new Runnable() {
			public void run() {
				ConnectionDetector cd = ConnectionDetector.getInstance(MainActivity.this);
				cd.connectToUrl(Infrastructure.TEST_CONNECTION_URL, new ConnectionDetector.ConnectionHandler() {
					public void onSuccess() {
						
					}
					public void onFail() {
						AlertUtils.showAlertDialog(MainActivity.this,
								MainActivity.this.getString(R.string.error_connection_fail_title),
								MainActivity.this.getString(R.string.error_connection_fail_content),
								false);
					}
				});
			}
		});
	}
}
