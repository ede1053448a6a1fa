/*
 * Shows the VOD catalogue as three linked lists: a single "all" row, top-level categories built
 * from the VOD category names in MasterData.allData, and the sub-categories of the current choice.
 * Picking a category or sub-category loads its videos from MasterData.allData into a two-column
 * grid. convertList splits names of the form "main|sub" into Category objects with SubCategory
 * children and sorts them before display. The fields selectedCat, selectedSubCat and
 * listSubCategory are shared by the click listeners and the adapters, so each listener updates
 * them before notifying the adapters that redraw highlighting from them. A tap on a video starts
 * the player activity with the item's details, while a long press offers to add or remove it as a
 * favourite through background tasks that update MasterData.fav on success.
 */
package com.milato.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.milato.model.Category;
import com.milato.model.ContentBase;
import com.milato.model.ContentCatPrograms;
import com.milato.model.ContentCatVOD;
import com.milato.model.FavoriteCode;
import com.milato.model.FavoriteItem;
import com.milato.model.FavoriteResult;
import com.milato.model.SubCategory;
import com.milato.model.SuperContent;
import com.milato.service.impl.FavoriteService;
import com.milato.storage.Storage;
import com.milato.support.youtube.SearchVideos;
import com.google.api.services.youtube.model.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;

public class VODV2Fragment extends BaseFragment implements RefreshDataCallback {
	/**
	 * Orders sub-categories by their index parsed as an integer, so "3" comes before "10", which a
	 * plain string comparison would not give; if either index is not numeric the exception is
	 * logged and 1 is returned.
	 */
	private static Comparator<SubCategory> COMPARATOR_SUB = new Comparator<SubCategory>() {

		@Override
		public int compare(SubCategory o1, SubCategory o2) {

			int ret = 1;
			try {
				int id1 = Integer.parseInt(o1.index);
				int id2 = Integer.parseInt(o2.index);
				ret = id1 - id2;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return ret;
		}
	};
	/**
	 * Orders categories by catName with String.compareTo, which is case-sensitive; if this throws,
	 * the exception is logged and 1 is returned.
	 */
	private static Comparator<Category> COMPARATOR_MAIN = new Comparator<Category>() {
		@Override
		public int compare(Category o1, Category o2) {
			int ret = 1;

			try {
				ret = o1.catName.compareTo(o2.catName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return ret;
		}
	};
	private ListView categoryLV;
	private ListView categorySubLV;
	private ListView categoryAll;
	private List<SubCategory> listSubCategory = new ArrayList<SubCategory>();

	/**
	 * Marker values for the selection fields: SELECT_ALL means the "all" row is chosen instead of
	 * a category position, SELECT_NONE means nothing is highlighted; both are negative, so they
	 * never equal a row position the adapters compare against.
	 */
	private int SELECT_ALL = -1;
	private int SELECT_NONE = -9999;

	/**
	 * Position in listFormatCat, or SELECT_ALL while the "all" row is active.
	 */
	private int selectedCat = SELECT_ALL;
	/**
	 * Position in listSubCategory, reset to SELECT_NONE whenever listSubCategory is replaced.
	 */
	private int selectedSubCat = SELECT_NONE;
	/**
	 * Position in videos, set by tap and long press and read later by the favourite dialog's
	 * positive button.
	 */
	private int selectedVideo = SELECT_NONE;
	/**
	 * The favourite entry's own id (not the content id) found by the long-press lookup; handed to
	 * DeleteFavoriteTask when removal is confirmed.
	 */
	private String favoriteContentId;
	/**
	 * Kept in a field because the dialog button runs later and decides from it whether to add or
	 * delete.
	 */
	private boolean favoriteAddAction;

	/**
	 * Category tree produced by convertList; backs catAdapter and is searched to find the parent
	 * of a sub-category.
	 */
	private List<com.milato.model.Category> listFormatCat = new ArrayList<com.milato.model.Category>();
	/**
	 * Videos currently in the grid; backs itemAdapter, so click handlers index it with grid
	 * positions and it must match what the grid shows.
	 */
	private List<ContentBase> videos = new ArrayList<ContentBase>();

	@Override
	protected String setHeaderForList() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base view is created first because itemList and categoryAll are used below.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		itemList.setAdapter(itemAdapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedVideo = position;
				// Storage picks the player activity class; FLAG_ACTIVITY_CLEAR_TOP makes an
				// already running instance in the task come to the top with the activities above
				// it closed, instead of stacking a new one.
				Intent t = new Intent(getActivity(), Storage
						.getVODEngineClass(getActivity()));
				t.putExtra("content_type", getContentType());
				t.putExtra("media_id",
						videos.get(position).id);
				t.putExtra("media_name",
						videos.get(position).name);
				t.putExtra("media_description",
						videos.get(position).description);
				t.putExtra("media_thumbnail",
						videos.get(position).logo_image_url);
				t.putExtra("media_position", position);
				t.putExtra("media_url", videos.get(position).content_url);
				t.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(t);
			}
		});

		itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedVideo = position;
				boolean addFavorite = true;
				int resTitle, resContent;
				// Checks whether the pressed video is already a favourite by matching its id
				// against each content_id in MasterData.fav; a null fav or list counts as not a
				// favourite.
				String contentId = videos.get(position).id;
				List<FavoriteItem> listFavorite = (MasterData.fav != null) ? MasterData.fav.favoriteList
						: null;
				if (listFavorite != null) {
					for (int i = 0; i < listFavorite.size(); i++) {
						if (contentId.equals(listFavorite.get(i).content_id)) {
							addFavorite = false;
							favoriteContentId = listFavorite.get(i).id;
							break;
						}
					}
				}
				favoriteAddAction = addFavorite;
				if (addFavorite) {
					resTitle = R.string.add_favorite_dialog_title;
					resContent = R.string.add_favorite_dialog_content;
				} else {
					resTitle = R.string.delete_favorite_dialog_title;
					resContent = R.string.delete_favorite_dialog_content;
				}
				// The message resource receives the video name and an empty string as format
				// arguments; with setCancelable(false) only the two buttons close the dialog, and
				// each clears Infrastructure.isDialogShowing.
				AlertDialog alertdlg = new AlertDialog.Builder(
						new ContextThemeWrapper(getActivity(),
								android.R.style.Theme_Holo))
						.setTitle(getResources().getString(resTitle))
						.setIcon(com.milato.main.R.drawable.favorite_icon_gray)
						.setMessage(
								getResources()
										.getString(resContent,
												videos.get(selectedVideo).name,
												"")).setCancelable(false)
						.setPositiveButton(
								getResources().getString(R.string.exit_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Progress is shown before the task starts; the task's
										// onPostExecute hides it on every outcome.
										Infrastructure.isDialogShowing = false;
										((MainActivity) getActivity())
												.showProgress(true);
										if (favoriteAddAction) {
											SetFavoriteTask task = new SetFavoriteTask();
											// Passes the id and stream_type of the entry at
											// selectedVideo when the button is pressed, in that
											// order.
											task.execute(videos
													.get(selectedVideo).id,
													videos.get(selectedVideo).stream_type);
										} else {
											DeleteFavoriteTask task = new DeleteFavoriteTask();
											task.execute(favoriteContentId);
										}
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.exit_no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Infrastructure.isDialogShowing = false;
									}
								}).create();
				// Infrastructure.isDialogShowing is a shared flag: when a dialog is already marked
				// as showing, this one is built but not shown, and the flag is set only when this
				// one appears.
				if (!Infrastructure.isDialogShowing) {
					alertdlg.show();
					Infrastructure.isDialogShowing = true;
				}

				// Returning true consumes the long press, so no normal item click follows it.
				return true;
			}
		});

		// Opens in the "all" view, where the sub-category list holds the sub-categories of every
		// category.
		selectedCat = SELECT_ALL;
		clickAllCategory();
		categoryAll.requestFocus();
		return v;
	}

	@Override
	public int loadOtherLayout() {
		return R.layout.fragment_vodv2;
	}

	public List<PlaylistItem> getListVideosFromChannel(String channelName) {
		// Delegates to SearchVideos.usingChannelList with the hosting activity as context.
		return SearchVideos.usingChannelList(getActivity(), channelName);
	}

	@Override
	public String getContentType() {
		// Sent as the content_type extra to the player activity.
		return "VOD";
	}

	@Override
	protected void initOtherResource(View v) {
		super.initOtherResource(v);
		// header list
		headerList.setNumColumns(2);
		itemList.setNumColumns(2);
		// header of category
		categoryLV = (ListView) v.findViewById(R.id.list_category);
		categoryLV.setVisibility(View.VISIBLE);
		categoryLV.bringToFront();
		categoryAll = (ListView) v.findViewById(R.id.cat_all);
		categoryAll.bringToFront();
		// Adapter with exactly one row, the bold "all categories" label; getItem returns null and
		// getItemId 0 because only the click on that row is used.
		categoryAll.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout tv;
				if (convertView != null) {
					tv = (LinearLayout) convertView;
				} else {
					tv = (LinearLayout) LayoutInflater.from(getActivity())
							.inflate(R.layout.cat_item, parent, false);
				}

				TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
				String text = getString(R.string.category_all);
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

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Ignores the click until MasterData.allData has been loaded.
				if (MasterData.allData != null) {
					clickAllCategory();
				}
			}
		});

		categorySubLV = (ListView) v.findViewById(R.id.list_sub_category);

		// Adapters and listeners for the category lists are attached only when allData exists at
		// this point; listFormatCat is replaced only by a non-empty VOD category list.
		if (MasterData.allData != null) {
			List<ContentCatVOD> listCategory = MasterData.allData
					.getListVODCat();
			if (listCategory != null && listCategory.size() > 0) {
				listFormatCat = convertList(listCategory);
			}
			categoryLV.setAdapter(catAdapter);
			categoryLV.setOnItemClickListener(onCatLVClickListener);

			categorySubLV.setAdapter(catSubAdapter);
			categorySubLV
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							// The grid fades out first and fades back in only when the
							// sub-category has videos, so an empty result leaves it hidden.
							DAnimatorSupport.fadeOut(itemListContainer, 300);

							selectedSubCat = position;
							catSubAdapter.notifyDataSetChanged();
							String catName = "";
							// In "all" mode listSubCategory mixes every category's sub-categories,
							// so the parent category is found by searching each category's
							// subCategories for the chosen object with indexOf.
							if (selectedCat == SELECT_ALL) {
								int i;
								for (i = 0; i < listFormatCat.size(); i++) {
									com.milato.model.Category cat = listFormatCat
											.get(i);
									int idxSubCat = cat.subCategories
											.indexOf(listSubCategory
													.get(selectedSubCat));
									if (idxSubCat >= 0) {
										break;
									}
								}
								catName = listFormatCat.get(i).catName;

							} else {
								catName = listFormatCat.get(selectedCat).catName;
							}
							// Builds the lookup key in the same "main|sub" form that convertList
							// split, e.g. category "Movies" and sub-category "Drama" give
							// "Movies|Drama".
							catName += "|"
									+ listSubCategory.get(selectedSubCat).subCatName;

							// Load content of the selected sub category
							videos = MasterData.allData.getListBy(
									"VOD", catName);

							if (videos != null && videos.size() > 0) {
								if (itemListContainer.getVisibility() == View.INVISIBLE) {
									itemListContainer.setVisibility(View.VISIBLE);
								}
								itemAdapter.notifyDataSetChanged();
								DAnimatorSupport.fadeIn(itemListContainer, 1000);
								if (videos != null && videos.size() > 0) {
									// Scrolls back to the top, gives the grid focus and selects
									// the first video.
									itemList.smoothScrollToPosition(0);
									itemList.requestFocus();
									itemList.setSelection(0);

								}
							}

						}
					});
		}
	}

	/**
	 * Switches to the "all" view. If the sub-category list is hidden it slides in at once and is
	 * refilled; if it is showing, it slides out first and the refill and slide-in run in
	 * onAnimationEnd, so its content changes only while off-screen. Either way listSubCategory
	 * becomes every category's sub-categories concatenated in listFormatCat order, the "all" row
	 * is highlighted and no sub-category is selected. The grid is faded out here and not refilled.
	 */
	private void clickAllCategory() {
		// Fades only a grid that is visible and not already transparent.
		if (itemListContainer.getVisibility() == View.VISIBLE
				&& itemListContainer.getAlpha() > 0) {
			DAnimatorSupport.fadeOut(itemListContainer, 300);
		}

		if (categorySubLV.getVisibility() == View.INVISIBLE) {
			Animation animationSlideLeft = AnimationUtils
					.loadAnimation(getActivity(), R.anim.slide_left);
			categorySubLV.startAnimation(animationSlideLeft);
			if (categorySubLV.getVisibility() == View.INVISIBLE) {
				categorySubLV.setVisibility(View.VISIBLE);
			}

			// A new list is built instead of adding to the old one, because after a category click
			// listSubCategory is that category's own subCategories list and addAll would change
			// the category itself.
			listSubCategory = new ArrayList<SubCategory>();

			for (int i = 0; i < listFormatCat.size(); i++) {
				List<SubCategory> more = listFormatCat.get(i).subCategories;
				listSubCategory.addAll(more);
			}
			catSubAdapter.notifyDataSetChanged();
			selectedCat = SELECT_ALL;
			// Same highlight colour that catAdapter and catSubAdapter use for selected rows.
			categoryAll.setBackgroundColor(0xFF1286BF);
			catAdapter.notifyDataSetChanged();
			selectedSubCat = SELECT_NONE;
			catSubAdapter.notifyDataSetChanged();

		} else {
			Animation animationSlideRight = AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_right);
			animationSlideRight.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation animationSlideLeft = AnimationUtils
							.loadAnimation(getActivity(), R.anim.slide_left);
					categorySubLV.startAnimation(animationSlideLeft);

					listSubCategory = new ArrayList<SubCategory>();

					for (int i = 0; i < listFormatCat.size(); i++) {
						List<SubCategory> more = listFormatCat.get(i).subCategories;
						listSubCategory.addAll(more);
					}
					catSubAdapter.notifyDataSetChanged();
					selectedCat = SELECT_ALL;
					categoryAll.setBackgroundColor(0xFF1286BF);
					catAdapter.notifyDataSetChanged();
					selectedSubCat = SELECT_NONE;
					catSubAdapter.notifyDataSetChanged();
				}
			});
			categorySubLV.startAnimation(animationSlideRight);
		}
	}

	/**
	 * Builds the top-level category rows; text colour and background are set on every bind because
	 * convertView may be a recycled row that was highlighted before.
	 */
	private BaseAdapter catAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null) {
				tv = (LinearLayout) convertView;
			} else {
				tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
						R.layout.cat_item, parent, false);
			}

			TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
			String text = listFormatCat.get(position).catName;
			tvName.setTextColor(Color.LTGRAY);
			tvName.setText(text);

			// selectedCat is SELECT_ALL (-1) in "all" mode, so no category row is highlighted
			// then.
			if (selectedCat == position) {
				tv.setBackgroundColor(0xFF1286BF);
				tvName.setTextColor(0xFF272727);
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
			return listFormatCat.get(position);
		}

		@Override
		public int getCount() {
			return listFormatCat.size();
		}

	};

	/**
	 * Selects a top-level category: records its position, swaps the sub-category list to that
	 * category's own subCategories with the same slide-out and slide-in sequence as
	 * clickAllCategory, dims the "all" row, and at once loads every video of the category sorted
	 * by index.
	 */
	private AdapterView.OnItemClickListener onCatLVClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View selectedView,
				int position, long id) {
			if (itemListContainer.getVisibility() == View.VISIBLE
					&& itemListContainer.getAlpha() > 0) {
				DAnimatorSupport.fadeOut(itemListContainer, 300);
			}

			// Set before the animation starts, because onAnimationEnd reads selectedCat when it
			// runs, not the clicked position.
			selectedCat = position;

			if (categorySubLV.getVisibility() == View.INVISIBLE) {
				Animation animationSlideLeft = AnimationUtils
						.loadAnimation(getActivity(), R.anim.slide_left);
				categorySubLV.startAnimation(animationSlideLeft);
				if (categorySubLV.getVisibility() == View.INVISIBLE) {
					categorySubLV.setVisibility(View.VISIBLE);
				}
				// Assigned by reference, so the sub-category list shows the category's own list
				// object.
				listSubCategory = listFormatCat.get(selectedCat).subCategories;
				catSubAdapter.notifyDataSetChanged();
				catAdapter.notifyDataSetChanged();

				categoryAll
						.setBackgroundColor(0xFF222222);
				selectedSubCat = SELECT_NONE;
				catSubAdapter.notifyDataSetChanged();

			} else {
				Animation animationSlideRight = AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_right);
				animationSlideRight.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Animation animationSlideLeft = AnimationUtils
								.loadAnimation(getActivity(), R.anim.slide_left);
						categorySubLV.startAnimation(animationSlideLeft);
						listSubCategory = listFormatCat.get(selectedCat).subCategories;
						catSubAdapter.notifyDataSetChanged();
						catAdapter.notifyDataSetChanged();
						categoryAll
								.setBackgroundColor(0xFF222222);
						selectedSubCat = SELECT_NONE;
						catSubAdapter.notifyDataSetChanged();
					}
				});
				categorySubLV.startAnimation(animationSlideRight);
			}
			DAnimatorSupport.fadeOut(itemListContainer, 500);

			// Queries with the bare category name, with no "|sub" part, and sorts the returned
			// list in place by SuperContent.COMPARATOR_INDEX_ASC.
			String catName = listFormatCat.get(selectedCat).catName;

			videos = MasterData.allData.getListBy("VOD", catName);
			Collections.sort(videos, SuperContent.COMPARATOR_INDEX_ASC);

			if (videos != null && videos.size() > 0) {
				if (itemListContainer.getVisibility() == View.INVISIBLE) {
					itemListContainer.setVisibility(View.VISIBLE);
				}
				itemAdapter.notifyDataSetChanged();
				DAnimatorSupport.fadeIn(itemListContainer, 1000);
				if (videos != null && videos.size() > 0) {
					itemList.smoothScrollToPosition(0);
					itemList.requestFocus();
					itemList.setSelection(0);

				}
			}
		}
	};

	/**
	 * Sub-category rows, drawn from whichever list listSubCategory currently refers to, either the
	 * merged list or one category's own.
	 */
	private BaseAdapter catSubAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null) {
				tv = (LinearLayout) convertView;
			} else {
				tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
						R.layout.cat_item, parent, false);
			}

			TextView tvName = (TextView) tv.findViewById(R.id.cat_name);
			String text = listSubCategory.get(position).subCatName;
			tvName.setText(text);
			tvName.setTextColor(Color.LTGRAY);

			if (selectedSubCat == position) {
				tv.setBackgroundColor(0xFF1286BF);
				tvName.setTextColor(0xFF272727);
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
	 * Video grid cells drawn from videos; each cell shows the name, a favourite icon and a top
	 * border on the first grid row.
	 */
	protected BaseAdapter itemAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			if (convertView != null) {
				tv = (LinearLayout) convertView;
			} else {
				tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
						R.layout.vod_list_item, parent, false);
			}

			View topBorderView = tv.findViewById(R.id.list_item_top_border);
			// With two columns, positions 0 and 1 form the first row, the only cells that show the
			// top border.
			if (position >= 0 && position <= 1) {
				topBorderView.setVisibility(View.VISIBLE);
			} else {
				topBorderView.setVisibility(View.INVISIBLE);
			}

			ImageView favImage = (ImageView) tv
					.findViewById(R.id.item_fav_image);
			// Hidden first because rows are recycled, then shown only when the video's id matches
			// some content_id in MasterData.fav.
			favImage.setVisibility(View.GONE);
			List<FavoriteItem> listFavorite = (MasterData.fav != null) ? MasterData.fav.favoriteList
					: null;
			if (listFavorite != null) {
				for (int i = 0; i < listFavorite.size(); i++) {
					if (videos.get(position).id
							.equals(listFavorite.get(i).content_id)) {
						favImage.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			// String.valueOf renders a null name as "null" instead of throwing.
			tvName.setText(String.valueOf(videos
					.get(position).name));
			return tv;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int index) {
			return videos.get(index);
		}

		@Override
		public int getCount() {
			return videos.size();
		}

	};

	/**
	 * Builds the category tree from raw VOD category names. Each non-blank name is split on '|':
	 * two parts give a category and a sub-category, e.g. "Movies|Drama"; any other count keeps
	 * only the first part as a category with no sub-category, so "A|B|C" yields just "A".
	 * StringUtils.split drops empty tokens, so "Movies|" gives one part. Sub-categories are then
	 * sorted numerically by index, categories by name, and the category named by the literal below
	 * is moved to the front.
	 */
	private List<com.milato.model.Category> convertList(
			List<ContentCatVOD> from) {
		List<com.milato.model.Category> to = new ArrayList<Category>();

		for (int i = 0; i < from.size(); i++) {
			ContentCatVOD thisItem = from.get(i);
			String bundleCatName = thisItem.name;
			// Blank names are skipped and add nothing to the tree.
			if (StringUtils.isNotBlank(bundleCatName)) {
				String[] parseRes = StringUtils.split(bundleCatName, '|');
				if (parseRes.length == 2) {
					addToListCat(to, thisItem.index, parseRes[0], parseRes[1]);
				} else {
					addToListCat(to, thisItem.index, parseRes[0], null);
				}
			}
		}
		// Sort here
		for (int i = 0; i < to.size(); i++) {
			Category cat = to.get(i);
			if (cat.subCategories != null && cat.subCategories.size() > 0) {
				Collections.sort(cat.subCategories, COMPARATOR_SUB);
			}
		}
		Collections.sort(to, COMPARATOR_MAIN);

		// Find the special category and move it to first position
		int idxSpecialCat = -1;
		// Moves the first category whose name equals the literal to index 0, keeping the rest in
		// sorted order; if none matches the order is unchanged.
		for (int i = 0; i < to.size(); i++) {
			if (StringUtils
					.equals(to.get(i).catName, "Video në Kërkim")) {
				idxSpecialCat = i;
				break;
			}
		}
		if (idxSpecialCat >= 0) {
			Category specialCat = to.get(idxSpecialCat);
			to.remove(idxSpecialCat);
			to.add(0, specialCat);
		}

		return to;
	}

	/**
	 * Appends a SubCategory to the first category with the same name, or, when the loop ends
	 * without a break (i equals list.size()), adds a new Category built from index, catName and
	 * subCatName. Names without a sub-category always append a new Category, so the same name can
	 * appear more than once. Callers pass the list to fill.
	 */
	private void addToListCat(List<com.milato.model.Category> list,
			String index, String catName, String subCatName) {
		if (list == null) {
			list = new ArrayList<Category>();
		}
		if (subCatName != null) {
			int i;
			for (i = 0; i < list.size(); i++) {
				com.milato.model.Category thisCat = list.get(i);
				if (StringUtils.equals(thisCat.catName, catName)) {
					thisCat.subCategories.add(new SubCategory(index, subCatName));
					break;
				}
			}
			if (i == list.size()) {
				list.add(new com.milato.model.Category(index, catName,
						subCatName));
			}
		} else {
			list.add(new com.milato.model.Category(index, catName, null));
		}
	}

	@Override
	protected int setHeaderColumn() {
		return 2;
	}

	/**
	 * Data callback: when VOD categories exist it returns to the "all" selection, rebuilds
	 * listFormatCat and loads videos with an empty name, then redraws the category list, calls
	 * loadData and redraws the grid. MasterData.allData is used without a null check, so it must
	 * be set before this runs.
	 */
	@Override
	public void refreshData() {
		List<ContentCatVOD> listCategory = MasterData.allData
				.getListVODCat();
		if (listCategory != null && listCategory.size() > 0) {
			selectedCat = SELECT_ALL;
			listFormatCat = convertList(listCategory);
			videos = MasterData.allData.getListBy("VOD", "");
			itemAdapter.notifyDataSetChanged();
			categoryAll.setBackgroundColor(0xFF1286BF);
		}
		catAdapter.notifyDataSetChanged();
		loadData();
		itemAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes a favourite on the server by its favourite id off the main thread; connection and
	 * service errors are reported through MainActivity and leave the result null. Every branch of
	 * onPostExecute hides the progress shown by the dialog.
	 */
	private class DeleteFavoriteTask extends
			AsyncTask<String, Void, FavoriteCode> {
		@Override
		protected FavoriteCode doInBackground(String... params) {
			FavoriteCode result = null;
			String favoriteId = params[0];

			try {
				result = FavoriteService.deleteFavorite(
						MasterData.userInfo.username,
						MasterData.userInfo.token, favoriteId);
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
				// Only response "1" counts as success; any other response shows the server's
				// message.
				if ("1".equals(result.response)) {
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					for (int i = 0; i < MasterData.fav.favoriteList.size(); i++) {
						FavoriteItem item = MasterData.fav.favoriteList.get(i);
						// Matches on the favorite_id returned by the server, the favourite's own
						// id rather than the content id, and removes only the first match.
						if (item.id.equals(result.favorite_id)) {
							MasterData.fav.favoriteList.remove(i);
							break;
						}
					}
					itemAdapter.notifyDataSetChanged();

					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(),
							getString(R.string.delete_favorite_item),
							Toast.LENGTH_SHORT).show();
				} else {
					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity) getActivity()).showProgress(false);
			}
		}
	}

	/**
	 * Adds a video to the favourites on the server with its id and stream type; on response "1" a
	 * VOD favourite item carrying the returned favorite_id is appended to MasterData.fav, so the
	 * grid can show the favourite icon without reloading.
	 */
	private class SetFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {
		// The video that the task was started for.
		private String videoId, streamName;

		@Override
		protected FavoriteCode doInBackground(String... params) {
			FavoriteCode result = null;
			// params must hold the video id first and the stream type second, as the dialog passes
			// them.
			videoId = params[0];
			streamName = params[1];

			try {
				result = FavoriteService.setFavorite(
						MasterData.userInfo.username,
						MasterData.userInfo.token, videoId, null, streamName);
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
				if ("1".equals(result.response)) {
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					// The local entry is the video the request was sent for, whatever the
					// selection is now.
					MasterData.fav.favoriteList.add(FavoriteItem
							.createVodFavItem(result.favorite_id, streamName, videoId));
					itemAdapter.notifyDataSetChanged();

					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(),
							getString(R.string.add_favorite_item),
							Toast.LENGTH_SHORT).show();
				} else {
					((MainActivity) getActivity()).showProgress(false);
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity) getActivity()).showProgress(false);
			}
		}
	}
}
