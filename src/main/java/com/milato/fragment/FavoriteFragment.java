/*
 * Shows the user's favourites in four grids (live TV, VOD, radio and YouTube programs), with a
 * category list beside them that narrows the screen to one grid, or to all four through a separate
 * single "All" row. Each grid's list is rebuilt from the shared MasterData.fav favourite list. The
 * three internal lists come from matching content ids against MasterData.allData, and the YouTube
 * list from fetching videos for the stored video ids in a background YoutubeTask. A tap opens the
 * item in a player or the radio screen; a long press asks for confirmation and runs
 * DeleteFavoriteTask, whose success removes the entry from MasterData.fav and reloads the grids
 * for the current category. Views and adapters must be created in initOtherResource before
 * onCreateView wires the grid listeners, while selectedCat and selectedFav carry the chosen
 * category row and grid position between listeners, dialogs and tasks.
 */
package com.milato.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
import com.milato.storage.Storage;
import com.milato.support.youtube.SearchVideos;
import com.milato.support.youtube.YoutubePlayerActivity;
import com.milato.utils.DateUtils;
import com.google.api.services.youtube.model.Video;
import com.handlerexploit.prime.widgets.RemoteImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;

/**
 * As a RefreshDataCallback it exposes refreshData, which can reset the screen to the All category
 * and rebuild every grid from MasterData.
 */
public class FavoriteFragment extends BaseFragment implements RefreshDataCallback {
	
	/**
	 * categoryAll is a one-row list acting as the All entry, kept apart from categoryLV so its
	 * highlight is set through its own background colour rather than through selectedCat.
	 */
	private ListView categoryAll;
	private ListView			categoryLV;
	private LinearLayout		llLiveTV;
	private LinearLayout		llVOD;
	private LinearLayout		llRadio;
	private LinearLayout		llPrograms;
	
	private GridView			gvLiveTv;
	private GridView			gvVOD;
	private GridView			gvRadio;
	private GridView			gvPrograms;
	
	/**
	 * Genre names from MasterData; initOtherResource replaces the raw names TV, VOD, Radio and
	 * Programs with localized labels, and both the category listener and DeleteFavoriteTask
	 * compare against those labels, so the replacement must happen before any click.
	 */
	private List<String>	listCategory = new ArrayList<String>();
	
	/**
	 * SELECT_ALL (-1) never equals a list position, so catAdapter highlights no row while All is
	 * active; SELECT_NONE marks that no grid item has been touched yet.
	 */
	private int				SELECT_ALL	= -1;
	private int				SELECT_NONE	= -9999;
	private int				selectedCat	= SELECT_ALL;
	/**
	 * Position of the last tapped or long-pressed item in whichever grid fired; the delete dialogs
	 * read it when Yes is pressed, not when the dialog is built.
	 */
	private int				selectedFav	= SELECT_NONE;
	
	/**
	 * Backing lists for the four grids; reloads replace them with new lists instead of clearing
	 * them, and the adapters read the field on every call, so notifyDataSetChanged after a
	 * replacement is enough.
	 */
	private List<Video>		youtubeVideos;
	private List<ContentBase> internalVideos;
	private List<ContentBase> internalRadios;
	private List<ContentBase> internalLiveTVs;
	
	protected BaseAdapter liveTVAdapter;
	protected BaseAdapter vodAdapter;
	protected BaseAdapter radioAdapter;
	protected BaseAdapter programsAdapter;
	
	/**
	 * An AsyncTask runs only once, so reloadYoutubeList creates a fresh one per load; the instance
	 * made in the constructor only serves the first status check, where it is still PENDING.
	 */
	protected YoutubeTask loadYoutubeVideosTask;
	
	/**
	 * State codes passed to showView to choose which of the four section containers are visible.
	 */
	private static final int SHOW_TV = 1;
	private static final int SHOW_VOD = 2;
	private static final int SHOW_PROGRAMS = 3;
	private static final int SHOW_RADIO = 4;
	private static final int SHOW_ALL = 5;
	
	/**
	 * Lists start empty so every adapter reports zero items before the first reload.
	 */
	public FavoriteFragment() {
		super();
		youtubeVideos = new ArrayList<Video>();
		loadYoutubeVideosTask = new YoutubeTask();
		internalVideos = new ArrayList<ContentBase>();
		internalRadios = new ArrayList<ContentBase>();
		internalLiveTVs = new ArrayList<ContentBase>();
	}
	
	@Override
	protected String setHeaderForList() {
		return "";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The grid fields used by the handler methods below are assigned in initOtherResource, so
		// they must already be set when these calls run.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		gvProgramsHandler();
		gvVODHandler();
		gvLiveTVHandler();
		gvRadioHandler();
		
		// Starts on the All category: clickAllCategory shows all four sections and triggers all
		// four reloads, then the All row takes focus.
		selectedCat = SELECT_ALL;
		clickAllCategory();
		categoryAll.requestFocus();
		
		return v;
		
	}
	
	/**
	 * Program grid: a tap plays the YouTube video in YoutubePlayerActivity; a long press asks to
	 * delete the favourite.
	 */
	private void gvProgramsHandler() {
		gvPrograms.setVisibility(View.VISIBLE);
		gvPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				Intent intent = new Intent(getActivity(), YoutubePlayerActivity.class);
				// The position indexes youtubeVideos directly because ProgramsAdapter renders that
				// same list in the same order.
				intent.putExtra("videoID", youtubeVideos.get(position).getId());
				// With FLAG_ACTIVITY_CLEAR_TOP, an existing player instance in the task receives
				// the intent and the activities above it are closed, instead of another copy being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		
		gvPrograms.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				
				String videoName = youtubeVideos.get(selectedFav).getSnippet().getTitle();
				
				// The dialog uses the Holo theme and cannot be cancelled, so only the Yes and No
				// buttons dismiss it; both clear Infrastructure.isDialogShowing, which keeps that
				// shared flag from staying set.
				AlertDialog
						alertdlg =
								new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
										android.R.style.Theme_Holo))
										.setTitle(
												getResources().getString(
														R.string.delete_favorite_dialog_title))
										.setIcon(R.drawable.favorite_icon_gray)
										.setMessage(
												getResources().getString(
														R.string.delete_favorite_dialog_content,
														videoName, ""))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(R.string.exit_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														// The flag is cleared before the request starts, so
														// another long press can open a dialog while the
														// delete is running.
														Infrastructure.isDialogShowing = false;
														
														// call to server
														DeleteFavoriteTask task = new DeleteFavoriteTask();
														
														// The server call needs the favourite entry's own
														// id, not the video id, so MasterData.fav is
														// searched for the first entry whose video_id equals
														// the selected video; if none matches, deleteFavId
														// keeps its initial value and is sent unchanged.
														String deleteFavVideoId = youtubeVideos.get(selectedFav).getId();
														String deleteFavId = "";
														List<FavoriteItem> list = MasterData.fav.favoriteList;
														for (int i = 0; i < list.size(); i++) {
															String favVideoId = list.get(i).video_id;
															if ((deleteFavVideoId).equals(favVideoId)) {
																deleteFavId = list.get(i).id;
																break;
															}
														}
														
														
														task.execute(deleteFavId);
													}
												})
										.setNegativeButton(
												getResources().getString(R.string.exit_no),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
													}
												}).create();
				// Infrastructure.isDialogShowing is shared across the app; when another dialog is
				// already marked as showing, this one is built but never shown.
				if (!Infrastructure.isDialogShowing) {
					alertdlg.show();
					Infrastructure.isDialogShowing = true;
				}					
				// Returning true consumes the long press, so the item click listener does not also
				// fire and start playback.
				return true;
			}
		});
		
	}
	
	/**
	 * VOD grid: a tap opens the VOD engine activity chosen by Storage, with the item's details as
	 * extras; a long press offers deletion.
	 */
	private void gvVODHandler() {
		gvVOD.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				Intent intent =
						new Intent(getActivity(), Storage.getVODEngineClass(getActivity()));
				intent.putExtra("content_type", "VOD");
				// selectedFav was just set to position, so the extras that index by either one
				// read the same item.
				intent.putExtra("media_id", internalVideos.get(selectedFav).id);
				intent.putExtra("media_index", internalVideos.get(position).index);
				intent.putExtra("media_name", internalVideos.get(selectedFav).name);
				intent.putExtra("media_description", internalVideos.get(position).description);
				intent.putExtra("media_thumbnail", internalVideos.get(position).logo_image_url);
				// media_position is the position within this favourites grid, not within the full
				// VOD catalogue.
				intent.putExtra("media_position", position);
				intent.putExtra("media_url", internalVideos.get(selectedFav).content_url);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		gvVOD.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				
				String videoName = internalVideos.get(selectedFav).name;
				
				AlertDialog
						alertdlg =
								new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
										android.R.style.Theme_Holo))
										.setTitle(
												getResources().getString(
														R.string.delete_favorite_dialog_title))
										.setIcon(R.drawable.favorite_icon_gray)
										.setMessage(
												getResources().getString(
														R.string.delete_favorite_dialog_content,
														videoName, ""))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(R.string.exit_yes),
												new DialogInterface.OnClickListener() {
													
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
														
														// call to server
														DeleteFavoriteTask task = new DeleteFavoriteTask();
														
														// Internal content is matched on content_id, unlike
														// the YouTube grid, which matches video_id; the
														// first matching favourite supplies the id to
														// delete.
														String deleteFavVideoId = internalVideos.get(selectedFav).id;
														String deleteFavId = "";
														List<FavoriteItem> list = MasterData.fav.favoriteList;
														for (int i = 0; i < list.size(); i++) {
															String favVideoId = list.get(i).content_id;
															if ((deleteFavVideoId).equals(favVideoId)) {
																deleteFavId = list.get(i).id;
																break;
															}
														}
														
														
														task.execute(deleteFavId);
													}
												})
										.setNegativeButton(
												getResources().getString(R.string.exit_no),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
													}
												}).create();
				if (!Infrastructure.isDialogShowing) {
					alertdlg.show();
					Infrastructure.isDialogShowing = true;
				}	
				return true;
			}
		});
	}
	
	/**
	 * Radio grid: a tap hands the channel to MainActivity, which swaps in the radio fragment, so
	 * this fragment must be hosted by MainActivity for the cast to succeed.
	 */
	private void gvRadioHandler() {
		gvRadio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				MainActivity activity = (MainActivity) getActivity();
				activity.changeRadioFragment(internalRadios.get(position));
			}
		});
		
		gvRadio.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				
				String radioName = internalRadios.get(selectedFav).name;
				
				AlertDialog
						alertdlg =
								new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
										android.R.style.Theme_Holo))
										.setTitle(
												getResources().getString(
														R.string.delete_favorite_dialog_title))
										.setIcon(R.drawable.favorite_icon_gray)
										.setMessage(
												getResources().getString(
														R.string.delete_favorite_dialog_content,
														radioName, ""))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(R.string.exit_yes),
												new DialogInterface.OnClickListener() {
													
													
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
														// call to server
														DeleteFavoriteTask task = new DeleteFavoriteTask();
														
														// Same lookup as in the VOD grid: the first
														// favourite whose content_id equals the radio's id
														// supplies the favourite id.
														String deleteFavRadioId = internalRadios.get(selectedFav).id;
														String deleteFavId = "";
														List<FavoriteItem> list = MasterData.fav.favoriteList;
														for (int i = 0; i < list.size(); i++) {
															String favRadioId = list.get(i).content_id;
															if ((deleteFavRadioId).equals(favRadioId)) {
																deleteFavId = list.get(i).id;
																break;
															}
														}
														
														task.execute(deleteFavId);
													}
												})
										.setNegativeButton(
												getResources().getString(R.string.exit_no),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
													}
												}).create();
				if (!Infrastructure.isDialogShowing) {
					alertdlg.show();
					Infrastructure.isDialogShowing = true;
				}	
				return true;
			}
		});
	}
	
	/**
	 * Live TV grid: a tap records the channel in Infrastructure.latestLiveTVId and opens the live
	 * engine activity; a long press offers deletion.
	 */
	private void gvLiveTVHandler() {
		gvLiveTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				// The channel id is stored on the shared Infrastructure object before the player
				// activity is started.
				Infrastructure.latestLiveTVId = internalLiveTVs.get(selectedFav).id;
				
				Intent intent =
						new Intent(getActivity(), Storage.getLiveEngineClass(getActivity()));
				intent.putExtra("content_type", "TV");
				intent.putExtra("media_id", internalLiveTVs.get(selectedFav).id);
				intent.putExtra("media_index", internalLiveTVs.get(selectedFav).index);
				intent.putExtra("media_name", internalLiveTVs.get(selectedFav).name);
				intent.putExtra("media_description", internalLiveTVs.get(position).description);
				intent.putExtra("media_thumbnail", internalLiveTVs.get(position).logo_image_url);
				intent.putExtra("media_position", position);
				intent.putExtra("media_url", internalLiveTVs.get(selectedFav).content_url);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		gvLiveTv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFav = position;
				String channelName = internalLiveTVs.get(selectedFav).name;
				
				AlertDialog
						alertdlg =
								new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
										android.R.style.Theme_Holo))
										.setTitle(
												getResources().getString(
														R.string.delete_favorite_dialog_title))
										.setIcon(R.drawable.favorite_icon_gray)
										.setMessage(
												getResources().getString(
														R.string.delete_favorite_dialog_content,
														channelName, ""))
										.setCancelable(false)
										.setPositiveButton(
												getResources().getString(R.string.exit_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
														// call to server
														DeleteFavoriteTask task = new DeleteFavoriteTask();
														
														// The first favourite whose content_id equals the
														// channel id gives the favourite id to delete.
														String deleteFavVideoId = internalLiveTVs.get(selectedFav).id;
														String deleteFavId = "";
														List<FavoriteItem> list = MasterData.fav.favoriteList;
														for (int i = 0; i < list.size(); i++) {
															String favVideoId = list.get(i).content_id;
															if ((deleteFavVideoId).equals(favVideoId)) {
																deleteFavId = list.get(i).id;
																break;
															}
														}
														
														
														task.execute(deleteFavId);
													}
												})
										.setNegativeButton(
												getResources().getString(R.string.exit_no),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														Infrastructure.isDialogShowing = false;
													}
												}).create();
				if (!Infrastructure.isDialogShowing) {
					alertdlg.show();
					Infrastructure.isDialogShowing = true;
				}
					
				return true;
			}
		});
	}
	
	@Override
	public int loadOtherLayout() {
		// Layout holding both category lists and the four section containers looked up in
		// initOtherResource.
		return R.layout.fragment_favorite;
	}
	
	@Override
	public String getContentType() {
		return "Programs";
	}
	
	@Override
	protected void initOtherResource(View v) {
		
		// Base resources come first; itemListContainer from the base class is the view that the
		// reload methods fade in and out.
		super.initOtherResource(v);
		
		categoryLV = (ListView) v.findViewById(R.id.list_category);
		categoryLV.setVisibility(View.VISIBLE);
		// bringToFront raises each category list above its siblings in the parent's drawing order.
		categoryLV.bringToFront();
		
		categoryAll = (ListView) v.findViewById(R.id.cat_all);
		categoryAll.setVisibility(View.VISIBLE);
		categoryAll.bringToFront();
		
		// Fixed single-row adapter for the All entry; its highlight is set by clickAllCategory and
		// removed by the category listener through the list's background, not in getView.
		categoryAll.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout tv;
				if (convertView != null)
					tv = (LinearLayout) convertView;
				else
					tv =
							(LinearLayout) LayoutInflater.from(getActivity()).inflate(
									R.layout.cat_item, parent, false);
				
				TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
				
				String text = getString(R.string.category_favorites_all);
				tvName.setTextColor(0xFFCCCCCC);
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
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
				clickAllCategory();
			}
		});
		
		// The returned names are rewritten in place: raw TV, VOD, Radio and Programs become the
		// localized lowercase section titles, and any other name is left unchanged. For example,
		// "VOD" becomes the title_section_vod_lowercase string, which is exactly what
		// onCatLVClickListener compares against later.
		listCategory = MasterData.allData.getContentGenreNames();
		
		for (int i = 0; i < listCategory.size(); i++) {
			if (StringUtils.equals(listCategory.get(i), "TV")) {
				listCategory.set(i,
                        getActivity().getString(R.string.title_section_livetv_lowercase));
			} else if (StringUtils.equals(listCategory.get(i), "VOD")) {
				listCategory.set(i, getActivity().getString(R.string.title_section_vod_lowercase));
			} else if (StringUtils.equals(listCategory.get(i), "Radio")) {
                listCategory.set(i,
                        getActivity().getString(R.string.title_section_radio_lowercase));
			} else if (StringUtils.equals(listCategory.get(i), "Programs")) {
                listCategory.set(i,
                        getActivity().getString(R.string.title_section_programs_lowercase));
			}
		}
		
		// With categories present the screen starts on All; onCreateView assigns the same value
		// again.
		if (listCategory != null && listCategory.size() > 0) {
			selectedCat = SELECT_ALL;
		}
		
		categoryLV.setAdapter(catAdapter);
		categoryLV.setOnItemClickListener(onCatLVClickListener);
		
		// Grids and their section containers; showView toggles the containers, not the grids
		// themselves.
		gvLiveTv = (GridView) v.findViewById(R.id.livetv_list_container);
		gvVOD = (GridView) v.findViewById(R.id.vod_list_container);
		gvRadio = (GridView) v.findViewById(R.id.radio_list_container);
		gvPrograms = (GridView) v.findViewById(R.id.programs_list_container);
		
		llLiveTV = (LinearLayout) v.findViewById(R.id.livetv_ll_container);
		llVOD = (LinearLayout) v.findViewById(R.id.vod_ll_container);
		llPrograms = (LinearLayout) v.findViewById(R.id.programs_ll_container);
		llRadio = (LinearLayout) v.findViewById(R.id.radio_ll_container);
		
		// One adapter per grid, each reading its own backing list field.
		liveTVAdapter = new LiveTVAdapter();
		vodAdapter = new VODAdapter();
		radioAdapter = new RadioAdapter();
		programsAdapter = new ProgramsAdapter();
		
		gvLiveTv.setAdapter(liveTVAdapter);
		gvVOD.setAdapter(vodAdapter);
		gvRadio.setAdapter(radioAdapter);
		gvPrograms.setAdapter(programsAdapter);
	}
	
	/**
	 * Selects All: highlights the All row and clears any row highlight in categoryLV, because
	 * SELECT_ALL matches no position. It then fades the container out and reloads all four grids;
	 * whichever reload finishes with content fades the container back in.
	 */
	private void clickAllCategory(){
		selectedCat = SELECT_ALL;
		categoryAll.setBackgroundColor(0xFF1286BF);
		catAdapter.notifyDataSetChanged();
		
		// The fade-out runs only when the container is visible with alpha above zero; a hidden or
		// fully transparent container is left as it is.
		if (itemListContainer.getVisibility() == View.VISIBLE
                && itemListContainer.getAlpha() > 0)
			DAnimatorSupport.fadeOut(itemListContainer, 300);
		
		showView(SHOW_ALL);
		reloadLiveTVList();
		reloadVideoList();
		reloadYoutubeList();
		reloadRadioList();
	}
	
	/**
	 * Collects the video_id of each favourite that has one and fetches those videos in a
	 * YoutubeTask; when MasterData.fav or its list is null, nothing is fetched and youtubeVideos
	 * keeps its old contents.
	 */
	private void reloadYoutubeList() {
		FavoriteResult favRes = MasterData.fav;
		List<String> idList = new ArrayList<String>();
		
		if (favRes != null && favRes.favoriteList != null) {
			List<FavoriteItem> favItems = favRes.favoriteList;
			
			for (int i = 0; i < favItems.size(); i++) {
				FavoriteItem fav = favItems.get(i);
				if (fav.video_id != null) {
					idList.add(fav.video_id);
				}
			}
			// If a fetch is still running, this request is dropped and the running task's result
			// is what appears; otherwise the progress indicator is shown and a new task is
			// started.
			if (loadYoutubeVideosTask.getStatus() != AsyncTask.Status.RUNNING) {
				((MainActivity) getActivity()).showProgress(true);
				loadYoutubeVideosTask = new YoutubeTask();
				loadYoutubeVideosTask.execute(idList);
			}
		}
	}
	
	/**
	 * Rebuilds internalVideos in favourite order: each favourite with a content_id is matched
	 * against the VOD catalogue, and the first catalogue entry with the same id is added. For
	 * favourites A and B where only B is a VOD, the list ends as [B]; ids of other content types
	 * find no match.
	 */
	private void reloadVideoList() {
		FavoriteResult favRes = MasterData.fav;
		List<ContentBase> videos = MasterData.allData.getListBy("VOD");
		
		internalVideos = new ArrayList<ContentBase>();
		
		if (favRes != null && favRes.favoriteList != null) {
			List<FavoriteItem> favItems = favRes.favoriteList;
			
			for (int i = 0; i < favItems.size(); i++) {
				FavoriteItem fav = favItems.get(i);
				if (fav.content_id != null) {
					for (int j = 0; j < videos.size(); j++) {
						if (fav.content_id.equals(videos.get(j).id)) {
							internalVideos.add(videos.get(j));
							break;
						}
					}
				}
			}
		}
		// Only a non-empty result makes the container visible, hides the progress indicator and
		// fades the container in over 1000 ms; an empty VOD list leaves that to the other reloads.
		if (internalVideos != null && internalVideos.size() > 0) {
			if (itemListContainer.getVisibility() != View.VISIBLE)
				itemListContainer.setVisibility(View.VISIBLE);
			((MainActivity
                    ) getActivity()).showProgress(false);
			DAnimatorSupport.fadeIn(itemListContainer,
                    1000);
		}
		// The adapter is notified even when the list is empty, so a grid that lost its last item
		// redraws with zero entries.
		vodAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same matching as reloadVideoList, against the Radio catalogue.
	 */
	private void reloadRadioList() {
		FavoriteResult favRes = MasterData.fav;
		List<ContentBase> radios = MasterData.allData.getListBy("Radio");
		
		internalRadios = new ArrayList<ContentBase>();
		
		if (favRes != null && favRes.favoriteList != null) {
			List<FavoriteItem> favItems = favRes.favoriteList;
			
			for (int i = 0; i < favItems.size(); i++) {
				FavoriteItem fav = favItems.get(i);
				if (fav.content_id != null) {
					for (int j = 0; j < radios.size(); j++) {
						if (fav.content_id.equals(radios.get(j).id)) {
							internalRadios.add(radios.get(j));
							break;
						}
					}
				}
			}
		}
		if (internalRadios != null && internalRadios.size() > 0) {
			if (itemListContainer.getVisibility() != View.VISIBLE)
				itemListContainer.setVisibility(View.VISIBLE);
			((MainActivity
                    ) getActivity()).showProgress(false);
			DAnimatorSupport.fadeIn(itemListContainer,
                    1000);
		}
		radioAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same matching as reloadVideoList, against the TV catalogue.
	 */
	private void reloadLiveTVList() {
		FavoriteResult favRes = MasterData.fav;
		List<ContentBase> channels = MasterData.allData.getListBy("TV");
		
		internalLiveTVs = new ArrayList<ContentBase>();
		
		if (favRes != null && favRes.favoriteList != null) {
			List<FavoriteItem> favItems = favRes.favoriteList;
			
			for (int i = 0; i < favItems.size(); i++) {
				FavoriteItem fav = favItems.get(i);
				if (fav.content_id != null) {
					for (int j = 0; j < channels.size(); j++) {
						if (fav.content_id.equals(channels.get(j).id)) {
							internalLiveTVs.add(channels.get(j));
							break;
						}
					}
				}
			}
		}
		if (internalLiveTVs != null && internalLiveTVs.size() > 0) {
			if (itemListContainer.getVisibility() != View.VISIBLE)
				itemListContainer.setVisibility(View.VISIBLE);
			((MainActivity
                    ) getActivity()).showProgress(false);
			DAnimatorSupport.fadeIn(itemListContainer,
                    1000);
		}
		liveTVAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Every section starts hidden and only those named by state are shown; SHOW_ALL shows all
	 * four, and an unknown code leaves all four hidden.
	 */
	private void showView(int state) {
		int liveTVState = View.GONE, VODState = View.GONE, ProgramsState = View.GONE, RadioState = View.GONE;
		switch (state) {
			case SHOW_TV:
				liveTVState = View.VISIBLE;
				break;
			case SHOW_PROGRAMS:
				ProgramsState = View.VISIBLE;
				break;
			case SHOW_VOD:
				VODState = View.VISIBLE;
				break;
			case SHOW_RADIO:
				RadioState = View.VISIBLE;
				break;
			case SHOW_ALL:
				liveTVState = View.VISIBLE;
				VODState = View.VISIBLE;
				ProgramsState = View.VISIBLE;
				RadioState = View.VISIBLE;
				break;
			default:
				break;
		}
		
		llLiveTV.setVisibility(liveTVState);
		llPrograms.setVisibility(ProgramsState);
		llVOD.setVisibility(VODState);
		llRadio.setVisibility(RadioState);
	}
	
	/**
	 * The branches compare against the localized labels stored in listCategory. A title that matches none of
	 * them still moves the selection highlight but shows and reloads nothing.
	 */
	private AdapterView.OnItemClickListener onCatLVClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
			if (itemListContainer.getVisibility() == View.VISIBLE
                    && itemListContainer.getAlpha() > 0)
				DAnimatorSupport.fadeOut(itemListContainer, 300);
			
			// The tapped row becomes selectedCat and catAdapter redraws its highlight, while the
			// All row swaps its highlight colour for the gradient background.
			selectedCat = position;
			catAdapter.notifyDataSetChanged();
			categoryAll.setBackgroundResource(R.drawable.menu_gradient);
			
			// The label was localized in initOtherResource, so it is compared against the same
			// string resources used there.
			String categoryTitle = listCategory.get(position);
			
			if (getString(R.string.title_section_programs_lowercase).equals(categoryTitle)) {
				showView(SHOW_PROGRAMS);
				reloadYoutubeList();
			} else if (getString(R.string.title_section_vod_lowercase).equals(categoryTitle)) {
				showView(SHOW_VOD);
				reloadVideoList();
			} else if (getString(R.string.title_section_livetv_lowercase).equals(categoryTitle)) {
				showView(SHOW_TV);
				reloadLiveTVList();
			} else if (getString(R.string.title_section_radio_lowercase).equals(categoryTitle)) {
				showView(SHOW_RADIO);
				reloadRadioList();
			}
		}
	};
	
	/**
	 * Category list adapter over listCategory; the row at selectedCat gets the highlight
	 * background and dark text.
	 */
	private BaseAdapter catAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null)
				tv = (LinearLayout) convertView;
			else
				tv =
						(LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cat_item,
								parent, false);
			TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
			String text = listCategory.get(position);
			tvName.setTextColor(0xFFCCCCCC);
			
			// Casing is changed for display only: a label equal to "vod" or "youtube", ignoring
			// case, is shown as VOD or YouTube, while listCategory keeps the original, so click
			// matching is unaffected.
			if (StringUtils.equalsIgnoreCase(text, "Vod"))
				text = "VOD";
			else if (StringUtils.equalsIgnoreCase(text, "Youtube"))
				text = "YouTube";
			// Labels are rendered through Html.fromHtml, so any HTML markup or entities in a genre
			// name are interpreted.
			tvName.setText(Html.fromHtml(text));
			
			if (selectedCat == position) {
				tv.setBackgroundColor(0xFF1286BF);
				tvName.setTextColor(0xFF272727);
			} else {
				// Recycled rows must have their background reset, or a previously selected row's
				// highlight would reappear at another position.
				tv.setBackgroundColor(0x00000000);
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
	 * VOD grid adapter over internalVideos, showing each item's index and name.
	 */
	class VODAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null)
				tv = (LinearLayout) convertView;
			else
				tv =
						(LinearLayout) LayoutInflater.from(getActivity()).inflate(
								R.layout.vod_fav_list_item, parent, false);
			TextView tvID = (TextView) tv.findViewById(R.id.item_id);
			// Concatenating with a string turns the value into a String, so the text overload of
			// setText is used rather than a resource-id lookup.
			tvID.setText(internalVideos.get(position).index + "");
			
			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			tvName.setText(internalVideos.get(position).name + "");
			
			return tv;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int index) {
			return internalVideos.get(index);
		}
		
		@Override
		public int getCount() {
			return internalVideos.size();
		}
	}
	
	/**
	 * Radio adapter over internalRadios, reusing the VOD item layout.
	 */
	class RadioAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null)
				tv = (LinearLayout) convertView;
			else
				tv =
						(LinearLayout) LayoutInflater.from(getActivity()).inflate(
								R.layout.vod_fav_list_item, parent, false);
			TextView tvID = (TextView) tv.findViewById(R.id.item_id);
			tvID.setText(internalRadios.get(position).index + "");
			
			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			tvName.setText(internalRadios.get(position).name + "");
			
			return tv;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int index) {
			return internalRadios.get(index);
		}
		
		@Override
		public int getCount() {
			return internalRadios.size();
		}
	}
	
	/**
	 * Live TV adapter over internalLiveTVs, with its own item layout.
	 */
	class LiveTVAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null)
				tv = (LinearLayout) convertView;
			else
				tv =
						(LinearLayout) LayoutInflater.from(getActivity()).inflate(
								R.layout.livetv_fav_list_item, parent, false);
			TextView tvID = (TextView) tv.findViewById(R.id.item_id);
			tvID.setText(internalLiveTVs.get(position).index + "");
			
			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			tvName.setText(internalLiveTVs.get(position).name + "");
			
			return tv;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int index) {
			return internalLiveTVs.get(index);
		}
		
		@Override
		public int getCount() {
			return internalLiveTVs.size();
		}
	}
	
	/**
	 * YouTube adapter over youtubeVideos, showing the thumbnail, title, publish date and
	 * description from each video's snippet.
	 */
	class ProgramsAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null)
				tv = (LinearLayout) convertView;
			else
				tv =
						(LinearLayout) LayoutInflater.from(getActivity()).inflate(
								R.layout.youtube_list_item, parent, false);
			
			RemoteImageView thumbnailView = (RemoteImageView) tv.findViewById(R.id.item_thumbnail);
			// The default drawable is the background, so it sits behind the remote thumbnail until
			// that image is drawn.
			thumbnailView.setBackgroundResource(R.drawable.youtube_thumnail_default);
			thumbnailView.setImageURL(youtubeVideos.get(position).getSnippet().getThumbnails()
					.getDefault().getUrl());
			
			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			tvName.setText(youtubeVideos.get(position).getSnippet().getTitle() + "");
			
			TextView tvTime = (TextView) tv.findViewById(R.id.item_time);
			// The publish time is reformatted as the full month name, a two-digit day and a
			// four-digit year, then prefixed with the posted_on label.
			String postedTime =
					DateUtils.convertDateTime(youtubeVideos.get(position).getSnippet()
							.getPublishedAt(), "MMMM dd, yyyy");
			postedTime = getString(R.string.posted_on) + postedTime;
			tvTime.setText(postedTime);
			
			TextView tvDescription = (TextView) tv.findViewById(R.id.item_description);
			tvDescription.setText(youtubeVideos.get(position).getSnippet().getDescription() + "");
			
			return tv;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int index) {
			return youtubeVideos.get(index);
		}
		
		@Override
		public int getCount() {
			return youtubeVideos.size();
		}
	}
	
	@Override
	protected int setHeaderColumn() {
		return 3;
	}
	
	/**
	 * Loads the favorite YouTube videos by their ids.
	 */
	private class YoutubeTask extends AsyncTask<List<String>, Void, List<Video>> {
		@Override
		protected List<Video> doInBackground(List<String>... params) {
			// No YouTube favourite left: an empty list, so the grid drops the removed video.
			return params[0].isEmpty() ? new ArrayList<Video>() : SearchVideos.getVideosFromID(getActivity(), params[0]);
		}
		
		/**
		 * A null result keeps the previous youtubeVideos; in every case the container is made
		 * visible, the progress indicator is hidden and the container fades in.
		 */
		@Override
		protected void onPostExecute(List<Video> result) {
			super.onPostExecute(result);
			if (result != null) {
				youtubeVideos = result;
				programsAdapter.notifyDataSetChanged();
			}
				
			if (itemListContainer.getVisibility() != View.VISIBLE)
				itemListContainer.setVisibility(View.VISIBLE);
			((MainActivity) getActivity()).showProgress(false);
			DAnimatorSupport.fadeIn(itemListContainer, 1000);
		}
	}
	
	/**
	 * The local listCategory shadows the field: program categories here only decide whether to
	 * reset to All, and the category list itself is not replaced.
	 */
	@Override
	public void refreshData() {
		List<ContentCatPrograms> listCategory = MasterData.allData.getListProgramsCat();
		
		// When program categories exist, the screen returns to All and all four grids are rebuilt;
		// catAdapter is notified either way, so the row highlight matches selectedCat.
		if (listCategory != null && listCategory.size() > 0) {
			selectedCat = SELECT_ALL;
			showView(SHOW_ALL);
			reloadLiveTVList();
			reloadVideoList();
			reloadYoutubeList();
			reloadRadioList();
			categoryAll.setBackgroundColor(0xFF1286BF);
		}
		catAdapter.notifyDataSetChanged();
		// Then the base class reloads its own data and its item adapter is notified.
		loadData();
		itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sends one favourite deletion to FavoriteService in the background, then updates
	 * MasterData.fav and the grids in onPostExecute.
	 */
	private class DeleteFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {
		
		@Override
		protected FavoriteCode doInBackground(String... params) {
			String favoriteId = params[0];
			// code stays null when either caught exception is thrown, and onPostExecute treats
			// null only by hiding the progress indicator.
			FavoriteCode code = null;
			try {
				code = FavoriteService.deleteFavorite(MasterData.userInfo.username, MasterData.userInfo.token, favoriteId);
			} catch (HttpHostConnectException e) {
				((MainActivity) getActivity()).showConnectionError();
			} catch (ServiceException e) {
				e.printStackTrace();
				if (e.message != null) {
					((MainActivity) getActivity()).showAlertDialog(e.message);
				}
			}

			return code;
		}
		
		@Override
		protected void onPostExecute(FavoriteCode result) {
			super.onPostExecute(result);
			if (result != null) {
				// A response of "1" is the success case; any other response shows the server's
				// message in a toast.
				if ("1".equals(result.response)) {
					// The favourite cache is created if missing, so the loop below always has a
					// list to scan.
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					
					// Removes the first cached favourite whose id equals the id the server reports
					// as deleted, taken from the response rather than from the id that was sent.
					for (int i = 0; i < MasterData.fav.favoriteList.size(); i++) {
						FavoriteItem item = MasterData.fav.favoriteList.get(i);
						
						if (item.id.equals(result.favorite_id)) {
							MasterData.fav.favoriteList.remove(i);
							break;
						}
					}
					
					// The reload scope follows the current category: All reloads every grid;
					// otherwise the label at selectedCat picks a single grid, matching the choice
					// made in onCatLVClickListener.
					if (selectedCat == SELECT_ALL) {
						reloadLiveTVList();
						reloadVideoList();
						reloadYoutubeList();
						reloadRadioList();						
					} else {
						if (getString(R.string.title_section_programs_lowercase).equals(listCategory.get(selectedCat))) {
							reloadYoutubeList();
						} else if (getString(R.string.title_section_vod_lowercase).equals(listCategory.get(selectedCat))) {
							reloadVideoList();
						} else if (getString(R.string.title_section_livetv_lowercase).equals(listCategory.get(selectedCat))) {
							reloadLiveTVList();
						} else if (getString(R.string.title_section_radio_lowercase).equals(listCategory.get(selectedCat))) {
							reloadRadioList();
						}						
					}

					Toast.makeText(getActivity(), getString(R.string.delete_favorite_item), Toast.LENGTH_SHORT).show();
					
				} else {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity) getActivity()).showProgress(false);
			}
		}
	}
}
