/*
 * Shows programme categories, their sub-categories and, for a chosen sub-category, the videos of a
 * YouTube channel in a two-column grid. A category click fills the sub-category list from
 * MasterData.allData. A sub-category click pulls a channel name from its first content URL and
 * fetches the videos on a background task. A tap opens the player, and a long press asks to add or
 * remove a favourite through one of two background tasks. The shared favourites cache in
 * MasterData.fav decides which rows show a star, and each favourite task updates that cache when
 * it succeeds.
 */
package com.milato.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.animator.support.DAnimatorSupport;
import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.inter.RefreshDataCallback;
import com.milato.main.MainActivity;
import com.milato.main.R;
import com.milato.model.ContentBase;
import com.milato.model.ContentCatPrograms;
import com.milato.model.FavoriteCode;
import com.milato.model.FavoriteItem;
import com.milato.model.FavoriteResult;
import com.milato.service.impl.FavoriteService;
import com.milato.support.youtube.SearchVideos;
import com.milato.support.youtube.YoutubePlayerActivity;
import com.milato.utils.DateUtils;
import com.google.api.services.youtube.model.PlaylistItem;
import com.handlerexploit.prime.widgets.RemoteImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.HttpHostConnectException;

public class ProgramsFragment extends BaseFragment implements RefreshDataCallback {

	private ListView categoryAll;
	private ListView categoryLV;
	private ListView categorySubLV;

	private List<ContentCatPrograms> listCategory = new ArrayList<ContentCatPrograms>();
	private List<ContentBase> listSubCategory = new ArrayList<ContentBase>();

	/**
	 * Sentinels for the selection indexes below: SELECT_ALL means the "all" row is chosen instead
	 * of a category, and SELECT_NONE means nothing is chosen. Both are negative, so they never
	 * equal a real adapter position and no row is highlighted for them.
	 */
	private int SELECT_ALL = -1;
	private int SELECT_NONE = -9999;
	private int selectedCat = SELECT_ALL;
	private int selectedSubCat = SELECT_NONE;
	private int selectedVideo = SELECT_NONE;
	
	/**
	 * Holds the id of the favourite record (FavoriteItem.id), not the video id; it is set by a
	 * long press on a video that is already a favourite and is later passed to DeleteFavoriteTask.
	 */
	private String favoriteYoutubeId;
	/**
	 * Set by the long press and read when the dialog's positive button is pressed, to choose
	 * between adding and deleting.
	 */
	private boolean favoriteAddAction;

	private static final String YOUTUBE_CHANNEL_PATTERN = "https://www.youtube.com/user/(.*?)/videos";
	/**
	 * Starts as a never-run task, so the first status check in loadYoutubeFromChannel sees PENDING
	 * rather than RUNNING and lets a fetch start.
	 */
	private AsyncTask<String, Void, List<PlaylistItem>> loadYoutubeVideosTask = new YoutubeTask();

	private List<PlaylistItem> youtubeVideos = new ArrayList<PlaylistItem>();
	/**
	 * Adapter for the video grid, read from youtubeVideos; YoutubeTask swaps in a new list and
	 * then calls notifyDataSetChanged.
	 */
	protected BaseAdapter itemAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return youtubeVideos.size();
		}

		@Override
		public Object getItem(int position) {
			return youtubeVideos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout tv = null;
			if (convertView != null) {
				tv = (LinearLayout) convertView;
			} else {
				tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.youtube_list_item, parent, false);
			}

			View topBorderView = tv.findViewById(R.id.list_item_top_border);

			// itemList is given two columns in initOtherResource, so positions 0 and 1 make up the
			// first row, the only one that shows a top border.
			if (position >= 0 && position <= 1) {
				topBorderView.setVisibility(View.VISIBLE);
			} else {
				topBorderView.setVisibility(View.INVISIBLE);
			}
			
			ImageView favImage = (ImageView) tv.findViewById(R.id.item_fav_image);
			// The star is hidden first because recycled rows may still show it from an earlier
			// video; it is shown again only if a linear scan of the cached favourites finds this
			// row's video id.
			favImage.setVisibility(View.GONE);
			List<FavoriteItem> favList = null;
			if (MasterData.fav != null) {
				favList = MasterData.fav.favoriteList;
			}
			if (favList != null) {
				for (int i = 0; i < favList.size(); i++) {
					if (youtubeVideos.get(position).getSnippet().getResourceId().getVideoId().equals(favList.get(i).video_id)) {
						favImage.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

			RemoteImageView thumbnailView = (RemoteImageView) tv.findViewById(R.id.item_thumbnail);
			// The default background stays behind the thumbnail while the remote image loads.
			thumbnailView.setBackgroundResource(R.drawable.youtube_thumnail_default);
			thumbnailView.setImageURL(youtubeVideos.get(position).getSnippet().getThumbnails().getDefault().getUrl());

			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			tvName.setText(String.valueOf(youtubeVideos.get(position).getSnippet().getTitle()));

			TextView tvTime = (TextView) tv.findViewById(R.id.item_time);
			String time = DateUtils.convertDateTime(youtubeVideos.get(position).getSnippet().getPublishedAt(), "MMMM dd, yyyy");
			time = getString(R.string.posted_on) + time;
			tvTime.setText(time);

			TextView tvDescription = (TextView) tv.findViewById(R.id.item_description);
			tvDescription.setText(String.valueOf(youtubeVideos.get(position).getSnippet().getDescription()));

			return tv;
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listeners and clickAllCategory below use itemList, categoryAll and categorySubLV, so
		// this code has to run after the base view has been built and bound.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		itemList.setAdapter(itemAdapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// selectedVideo is recorded so that the long-press dialog and its button handler
				// can find the same video again.
				selectedVideo = position;
				Intent intent = new Intent(getActivity(), YoutubePlayerActivity.class);
				intent.putExtra("videoID", youtubeVideos.get(position).getSnippet().getResourceId().getVideoId());
				// FLAG_ACTIVITY_CLEAR_TOP removes any player activity already on the back stack
				// above an earlier one, so repeated taps do not stack up players.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				selectedVideo = position;
				String videoId = youtubeVideos.get(position).getSnippet().getResourceId().getVideoId();
				// add stays true unless the scan below finds the video among the cached
				// favourites; in that case the dialog offers deletion and favoriteYoutubeId holds
				// the record to delete.
				boolean add = true;
				
				List<FavoriteItem> favList = null;
				if (MasterData.fav != null) {
					favList = MasterData.fav.favoriteList;
				}
				if (favList != null) {
					for (int i = 0; i < favList.size(); i++) {
						if (videoId.equals(favList.get(i).video_id)) {
							add = false;
							favoriteYoutubeId = favList.get(i).id;
							break;
						}
					}
				}
				favoriteAddAction = add;
				
				int favDlgTitle = R.string.add_favorite_dialog_title;
				int favDlgContent = R.string.add_favorite_dialog_content;
				if (!add) {
					favDlgTitle = R.string.delete_favorite_dialog_title;
					favDlgContent = R.string.delete_favorite_dialog_content;
				}

				// The dialog is built on every long press but shown only when the shared
				// Infrastructure.isDialogShowing flag is false. Both buttons clear that flag, so
				// at most one such dialog is open at a time. setCancelable(false) means a button
				// press is the only way to close it and reset the flag.
				AlertDialog alertdlg = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo))
						.setTitle(getResources().getString(favDlgTitle))
						.setIcon(R.drawable.favorite_icon_gray)
						.setMessage(
								getResources().getString(favDlgContent,
										youtubeVideos.get(selectedVideo).getSnippet().getTitle(), ""))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Infrastructure.isDialogShowing = false;
								((MainActivity) getActivity()).showProgress(true);
								if (favoriteAddAction) {
									SetFavoriteTask task = new SetFavoriteTask();
									PlaylistItem playlistItem = youtubeVideos.get(selectedVideo);
									// The stream type comes from the selected sub-category, so
									// this relies on selectedSubCat still pointing at the
									// sub-category whose videos are on screen.
									task.execute(playlistItem.getSnippet().getResourceId().getVideoId(), listSubCategory.get(selectedSubCat).stream_type);
								} else {
									DeleteFavoriteTask task = new DeleteFavoriteTask();
									task.execute(favoriteYoutubeId);
								}
							}
						}).setNegativeButton(getResources().getString(R.string.exit_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Infrastructure.isDialogShowing = false;
							}
						}).create();
				if (!Infrastructure.isDialogShowing) {
					alertdlg.show();
					Infrastructure.isDialogShowing = true;
				}
				
				// Returning true consumes the long press, so the tap listener does not also open
				// the player.
				return true;
			}
		});

		// The screen starts on the "all" entry, which loads every programme sub-category.
		selectedCat = SELECT_ALL;
		clickAllCategory();
		categoryAll.requestFocus();

		return v;
	}

	/**
	 * Fetches the playlist items for one channel name off the UI thread and puts them in the video
	 * grid.
	 */
	private class YoutubeTask extends AsyncTask<String, Void, List<PlaylistItem>> {

		@Override
		protected List<PlaylistItem> doInBackground(String... params) {
			return getListVideosFromChannel(params[0]);
		}

		@Override
		protected void onPostExecute(List<PlaylistItem> listResult) {
			super.onPostExecute(listResult);
			// The fragment may have left its activity while the fetch ran.
			if (!isAdded()) {
				return;
			}
			// A null result keeps the previous videos, but the container is still made visible and
			// faded in, so the old list reappears.
			if (listResult != null) {
				youtubeVideos = listResult;
				itemAdapter.notifyDataSetChanged();
			}
			if (itemListContainer.getVisibility() == View.INVISIBLE) {
				itemListContainer.setVisibility(View.VISIBLE);
			}
			
			((MainActivity) getActivity()).showProgress(false);
			DAnimatorSupport.fadeIn(itemListContainer, 1000);
			
			// Scrolling to and selecting position 0 puts the focus on the first video when a new
			// list arrives.
			if (youtubeVideos != null && youtubeVideos.size() > 0) {
				itemList.smoothScrollToPosition(0);
				itemList.requestFocus();
				itemList.setSelection(0);
			}
		}
	}

	/**
	 * Each match of the channel pattern starts a fetch only when no fetch is running.
	 * AsyncTask.execute marks the task RUNNING before it returns, so any later match in the same
	 * loop, or a click during a fetch, starts nothing. A new YoutubeTask is created each time
	 * because an AsyncTask can run only once.
	 */
	private void loadYoutubeFromChannel(String channelUrl) {

		Pattern MY_PATTERN = Pattern.compile(YOUTUBE_CHANNEL_PATTERN);
		Matcher m = MY_PATTERN.matcher(channelUrl);
		while (m.find()) {
			String youtubeChannelName = m.group(1);
			if (loadYoutubeVideosTask.getStatus() != YoutubeTask.Status.RUNNING) {
				((MainActivity) getActivity()).showProgress(true);
				loadYoutubeVideosTask = new YoutubeTask();
				loadYoutubeVideosTask.execute(youtubeChannelName);
			}
		}
	}

	@Override
	protected int setHeaderColumn() {
		// The header grid is also set to two columns in initOtherResource.
		return 2;
	}

	@Override
	protected String setHeaderForList() {
		return "";
	}

	@Override
	public int loadOtherLayout() {
		return R.layout.fragment_programs;
	}

	public List<PlaylistItem> getListVideosFromChannel(String channelName) {
		return SearchVideos.usingChannelList(getActivity(), channelName);
	}

	@Override
	public String getContentType() {
		// The same "Programs" key is passed to MasterData.allData.getListBy when the sub-category
		// lists are filled.
		return "Programs";
	}

	@Override
	protected void initOtherResource(View v) {
		super.initOtherResource(v);
		// Two columns here are what the first-row border check in itemAdapter assumes.
		headerList.setNumColumns(2);
		itemList.setNumColumns(2);

		categoryLV = (ListView) v.findViewById(R.id.list_category);
		categoryLV.setVisibility(View.VISIBLE);
		categoryLV.bringToFront();

		categoryAll = (ListView) v.findViewById(R.id.cat_all);
		categoryAll.setVisibility(View.VISIBLE);
		categoryAll.bringToFront();
		// A one-row list that holds the "all" entry; clicking it runs clickAllCategory, and its
		// background colour is the only thing that marks it as selected.
		categoryAll.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout tv = null;
				if (convertView != null) {
					tv = (LinearLayout) convertView;
				} else {
					tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cat_item, parent, false);
				}
				TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
				String text = getString(R.string.category_youtube_all);
				tvName.setTextColor(Color.LTGRAY);
				tvName.setText(text);
				tvName.setTypeface(Typeface.DEFAULT_BOLD);
				return tv;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return 1;
			}
		});
		categoryAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				clickAllCategory();
			}
		});

		// Categories are read once here; refreshData reloads them later.
		listCategory = MasterData.allData.getListProgramsCat();
		if (listCategory != null && listCategory.size() > 0) {
			selectedCat = SELECT_ALL;
		}
		categoryLV.setAdapter(catAdapter);
		categoryLV.setOnItemClickListener(onCatLVClickListener);

		categorySubLV = (ListView) v.findViewById(R.id.list_sub_category);
		categorySubLV.setAdapter(catSubAdapter);
		categorySubLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// The grid fades out before the new channel loads, and YoutubeTask fades it back
				// in. If the sub-category has no content URL, no fetch starts and nothing here
				// fades it back in.
				DAnimatorSupport.fadeOut(itemListContainer, 300);

				selectedSubCat = position;

				ContentBase subCat = listSubCategory.get(position);
				if (subCat != null && subCat.content_url != null && subCat.content_url.size() > 0) {
					String channelUrl = subCat.content_url.get(0);
					loadYoutubeFromChannel(channelUrl);
				}
				// Redraws the sub-category list so that the clicked row takes the highlight.
				catSubAdapter.notifyDataSetChanged();

			}
		});
	}
	
	/**
	 * Switches to a category's sub-categories. If the sub-category list is hidden, it slides in
	 * with the new contents at once. Otherwise it slides out first and is refilled and slid back
	 * in when that animation ends.
	 */
	private AdapterView.OnItemClickListener onCatLVClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (itemListContainer.getVisibility() == View.VISIBLE && itemListContainer.getAlpha() > 0.0f) {
				DAnimatorSupport.fadeOut(itemListContainer, 300);
			}
			
			selectedCat = position;
			if (categorySubLV.getVisibility() == View.INVISIBLE) {
				Animation animationSlideLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
				categorySubLV.startAnimation(animationSlideLeft);
				if (categorySubLV.getVisibility() == View.INVISIBLE) {
					categorySubLV.setVisibility(View.VISIBLE);
				}

				listSubCategory = MasterData.allData.getListBy("Programs", listCategory.get(position).name);
				catSubAdapter.notifyDataSetChanged();

				catAdapter.notifyDataSetChanged();
				// Darkens the "all" row, because a real category is now selected instead.
				categoryAll.setBackgroundColor(0xff222222);
				// Clears the sub-category choice, since the old position would point into a
				// different list.
				selectedSubCat = SELECT_NONE;
				catSubAdapter.notifyDataSetChanged();

			} else {
				Animation animationSlideRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right);
				animationSlideRight.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Animation animationSlideLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
						categorySubLV.startAnimation(animationSlideLeft);

						// This reads selectedCat when the animation ends, not the clicked
						// position, so a second click during the slide-out decides which category
						// is loaded.
						listSubCategory = MasterData.allData.getListBy("Programs", listCategory.get(selectedCat).name);
						catSubAdapter.notifyDataSetChanged();

						catAdapter.notifyDataSetChanged();
						categoryAll.setBackgroundColor(0xff222222);
						selectedSubCat = SELECT_NONE;
						catSubAdapter.notifyDataSetChanged();
					}
				});
				categorySubLV.startAnimation(animationSlideRight);
			}
		}
	};
	

	/**
	 * Category list adapter; the row whose position equals selectedCat gets the highlight colours.
	 * With selectedCat at SELECT_ALL (-1), no row is highlighted.
	 */
	private BaseAdapter catAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv = null;
			if (convertView != null) {
				tv = (LinearLayout) convertView;
			} else {
				tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cat_item, parent, false);
			}
			TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
			String text = listCategory.get(position).name;
			tvName.setTextColor(Color.LTGRAY);
			// Names are parsed as HTML, so entities and tags in them are rendered, not shown raw.
			tvName.setText(Html.fromHtml(text));

			if (selectedCat == position) {
				tv.setBackgroundColor(0xff1286bf);
				tvName.setTextColor(0xff272727);
			} else {
				tv.setBackgroundColor(Color.TRANSPARENT);
			}
			return tv;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return listCategory.get(position);
		}

		@Override
		public int getCount() {
			return listCategory.size();
		}
	};

	/**
	 * Sub-category adapter with the same highlight rule, based on selectedSubCat.
	 */
	private BaseAdapter catSubAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv = null;
			if (convertView != null) {
				tv = (LinearLayout) convertView;
			} else {
				tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cat_item, parent, false);
			}
			TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
			String text = listSubCategory.get(position).name;
			tvName.setTextColor(Color.LTGRAY);
			tvName.setText(Html.fromHtml(text));

			if (selectedSubCat == position) {
				tv.setBackgroundColor(0xff1286bf);
				tvName.setTextColor(0xff272727);
			} else {
				tv.setBackgroundColor(Color.TRANSPARENT);
			}

			return tv;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return listSubCategory.get(position);
		}

		@Override
		public int getCount() {
			return listSubCategory.size();
		}
	};

	/**
	 * Selects the "all" entry and fills the sub-category list with every programme sub-category.
	 * It uses the same slide-in or slide-out-then-in order as a category click.
	 */
	private void clickAllCategory() {
		if (itemListContainer.getVisibility() == View.VISIBLE && itemListContainer.getAlpha() > 0.0f) {
			DAnimatorSupport.fadeOut(itemListContainer, 300);
		}
		if (categorySubLV.getVisibility() == View.INVISIBLE) {
			Animation animationSlideLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
			categorySubLV.startAnimation(animationSlideLeft);
			if (categorySubLV.getVisibility() == View.INVISIBLE) {
				categorySubLV.setVisibility(View.VISIBLE);
			}

			listSubCategory = MasterData.allData.getListBy("Programs");
			catSubAdapter.notifyDataSetChanged();

			selectedCat = SELECT_ALL;
			// Highlights the "all" row; selectedCat at SELECT_ALL leaves no category row
			// highlighted after catAdapter redraws.
			categoryAll.setBackgroundColor(0xff1286bf);

			catAdapter.notifyDataSetChanged();
			selectedSubCat = SELECT_NONE;
			catSubAdapter.notifyDataSetChanged();
		} else {
			Animation animationSlideRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right);
			animationSlideRight.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation animationSlideLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
					categorySubLV.startAnimation(animationSlideLeft);

					listSubCategory = MasterData.allData.getListBy("Programs");
					catSubAdapter.notifyDataSetChanged();

					selectedCat = SELECT_ALL;
					categoryAll.setBackgroundColor(0xff1286bf);

					catAdapter.notifyDataSetChanged();
					selectedSubCat = SELECT_NONE;
					catSubAdapter.notifyDataSetChanged();
				}
			});
			categorySubLV.startAnimation(animationSlideRight);
		}
	}

	@Override
	public void refreshData() {
		listCategory = MasterData.allData.getListProgramsCat();
		catAdapter.notifyDataSetChanged();
		if (listCategory != null && listCategory.size() > 0) {
			// Simulates a click on the "all" row, which runs clickAllCategory through its
			// listener. This happens only when there are categories to show.
			categoryAll.performItemClick(null, 0, 0);
		}
	}
	
	/**
	 * Adds the video to the user's favourites on the server, then caches the new favourite
	 * locally.
	 */
	private class SetFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {
		// The video that the task was started for.
		private String videoId, streamType;
		
		@Override
		protected FavoriteCode doInBackground(String... params) {
			FavoriteCode result = null;
			
			// The arguments are kept in fields because onPostExecute needs them to build the
			// cached item.
			videoId = params[0];
			streamType = params[1];
			try {
				result = FavoriteService.setFavorite(MasterData.userInfo.username, MasterData.userInfo.token, null, videoId, streamType);
			} catch (HttpHostConnectException e) {
				((MainActivity) getActivity()).showConnectionError();
			} catch (ServiceException e) {
				e.printStackTrace();
				if (e.message != null) {
					((MainActivity) getActivity()).showAlertDialog(e.message);
				}
			}
			// Stays null when either exception was caught, and onPostExecute then only hides the
			// progress indicator.
			return result;
		}

		@Override
		protected void onPostExecute(FavoriteCode result) {
			super.onPostExecute(result);
			if (result != null) {
				// A response of "1" is treated as success; any other response is shown to the user
				// as the server's message.
				if ("1".equals(result.response)) {
					// The favourites cache may not exist yet, so it is created on demand before
					// the item is added.
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					// The new favourite is cached locally so the star appears without reloading
					// the favourites. It is the video the request was sent for.
					MasterData.fav.favoriteList.add(FavoriteItem.createProgramFavItem(result.favorite_id, streamType, videoId));
					itemAdapter.notifyDataSetChanged();
					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(), getString(R.string.add_favorite_item), Toast.LENGTH_SHORT).show();
				} else {
					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity) getActivity()).showProgress(false);
			}
		}
	}
	
	/**
	 * Deletes a favourite record on the server by its record id and removes it from the local
	 * cache.
	 */
	private class DeleteFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {
		@Override
		protected FavoriteCode doInBackground(String... params) {
			String favoriteId = params[0];
			FavoriteCode result = null;
			try {
				result = FavoriteService.deleteFavorite(MasterData.userInfo.username, MasterData.userInfo.token, favoriteId);
			} catch (HttpHostConnectException e) {
				((MainActivity) getActivity()).showConnectionError();
			} catch (ServiceException e) {
				e.printStackTrace();
				if (e.message != null) {
					((MainActivity) getActivity()).showAlertDialog(e.message);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(FavoriteCode result) {
			super.onPostExecute(result);
			if (result != null) {
				// As with adding, a response of "1" is treated as success; otherwise the server's
				// message is shown.
				if ("1".equals(result.response)) {
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					// Removes only the first cached item whose id matches the favorite_id returned
					// by the server, then redraws the grid so that its star goes away.
					for (int i = 0; i < MasterData.fav.favoriteList.size(); i++) {
						FavoriteItem item = MasterData.fav.favoriteList.get(i);
						if (item.id.equals(result.favorite_id)) {
							MasterData.fav.favoriteList.remove(i);
							break;
						}
					}
					itemAdapter.notifyDataSetChanged();
					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(), getString(R.string.delete_favorite_item), Toast.LENGTH_SHORT).show();
				} else {
					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity) getActivity()).showProgress(false);
			}
		}
	}
}
