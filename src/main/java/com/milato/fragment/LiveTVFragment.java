/*
 * Lists the live TV channels held in MasterData.allData, marks favorite channels with an icon, and
 * opens the live player for a channel when its row is tapped or when loadNewChannelFromRemote is
 * given its channel number. A long press opens a Yes/No dialog that adds or removes that channel
 * as a favorite. The fields selectedChannel, favoriteContentId and favoriteAddAction carry the
 * long-pressed row's choice into the dialog's Yes handler. That handler runs SetFavoriteTask or
 * DeleteFavoriteTask, whose onPostExecute edits the shared MasterData.fav list and refreshes the
 * adapter, so the icon follows the server's answer. Infrastructure.latestLiveTVId records the last
 * channel opened so that onResume can select its row again.
 */
package com.milato.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.inter.RefreshDataCallback;
import com.milato.main.MainActivity;
import com.milato.main.R;
import com.milato.model.ContentBase;
import com.milato.model.FavoriteCode;
import com.milato.model.FavoriteItem;
import com.milato.model.FavoriteResult;
import com.milato.service.impl.FavoriteService;
import com.milato.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Implementing RefreshDataCallback lets refreshData reload the list from MasterData and redraw it.
 */
public class LiveTVFragment extends BaseFragment implements RefreshDataCallback {
	private String TAG = "LiveTVFragment";
	
	/**
	 * Index in listContent of the last long-pressed row; the dialog's Yes handler reads it after
	 * the long-click listener has returned.
	 */
	private int selectedChannel;
	/**
	 * Id of the favorite record itself, not of the channel; it is set only when the long-pressed
	 * channel is already a favorite, and DeleteFavoriteTask sends it.
	 */
	private String favoriteContentId;
	/**
	 * True when the open dialog adds a favorite, false when it deletes one.
	 */
	private boolean favoriteAddAction;
	
	/**
	 * Set in initOtherResource; the scroll listener toggles it.
	 */
	protected LinearLayout scrollDownHint;
	protected TextView scrollUpHint;
	
	public LiveTVFragment() {
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
		        selectedChannel = position;
		        // A channel counts as a favorite when some item's content_id equals its id. For
		        // example, channel id 42 matching item {id 7, content_id 42} sets add to false and
		        // favoriteContentId to 7. A null MasterData.fav or a null list leaves add true.
		        String videoId = listContent.get(position).id;
		        List<FavoriteItem> favList = null;
		        if (MasterData.fav != null) {
		        	favList = MasterData.fav.favoriteList;
		        }
		        boolean add = true;
		        if (favList != null) {
		        	for (int i = 0; i < favList.size(); i++) {
		        		if (videoId.equals(favList.get(i).content_id)) {
		        			add = false;
		        			favoriteContentId = favList.get(i).id;
		        			break;
		        		}
		        	}
		        }
		        favoriteAddAction = add;
		        int favDlgTitle;
		        int favDlgContent;
		    	if (add) {
		    		favDlgTitle = R.string.add_favorite_dialog_title;
		    		favDlgContent = R.string.add_favorite_dialog_content;
		    	} else {
		    		favDlgTitle = R.string.delete_favorite_dialog_title;
		    		favDlgContent = R.string.delete_favorite_dialog_content;
		    	}
				
		        // setCancelable(false) means only Yes or No closes the dialog, and both reset
		        // Infrastructure.isDialogShowing. The message is formatted with the channel name
		        // and an empty string.
		        AlertDialog alertdlg = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo))
                .setTitle(getResources().getString(favDlgTitle))
				.setIcon(R.drawable.favorite_icon_gray)
                .setMessage(getResources().getString(
                		favDlgContent, listContent.get(selectedChannel).name, ""))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.exit_yes),
		                           new DialogInterface.OnClickListener() {
		                               public void onClick(DialogInterface dialog, int id) {
		                            	   Infrastructure.isDialogShowing = false;
		                            	   ((MainActivity)getActivity()).showProgress(true);
		                            	   if (favoriteAddAction) {
		                            		   SetFavoriteTask task = new SetFavoriteTask();
		                            		   // SetFavoriteTask keeps the id and stream_type to
		                            		   // build the local favorite item after success.
		                            		   task.execute(listContent.get(selectedChannel).id,
		                            				   listContent.get(selectedChannel).stream_type);
		                            	   } else {
		                            		   DeleteFavoriteTask task = new DeleteFavoriteTask();
		                            		   task.execute(favoriteContentId);
		                            	   }
		                               }
		                           })
                .setNegativeButton(getResources().getString(R.string.exit_no),
		                           new DialogInterface.OnClickListener() {
		                               public void onClick(DialogInterface dialog, int id) {
		                            	   Infrastructure.isDialogShowing = false;
		                               }
		                           })
		        .create();
		        // The flag is shared across screens, so while another dialog is up this one is
		        // built but never shown. Returning true consumes the long press, so no item click
		        // follows.
		        if (!Infrastructure.isDialogShowing) {
		        	alertdlg.show();
		        	Infrastructure.isDialogShowing = true;
		        }
				return true;
			}
		});
        return v;
	}

	@Override
	protected String setHeaderForList() {
		return "";
	}

	@Override
	protected void loadData() {
		super.loadData();
		try {
            // If MasterData.allData is null (the logout button sets it so) or getListTV throws,
            // the list falls back to empty and the adapter shows no rows instead of failing.
            listContent = MasterData.allData.getListTV();
		} catch (Exception e) {
            listContent = new ArrayList<ContentBase>();
			e.printStackTrace();
		}
	}

	@Override
	public String getContentType() {
		// Sent to the player as the content_type extra.
		return "TV";
	}

	@Override
	public void refreshData() {
		loadData();
		itemAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initOtherResource(View v) {
		super.initOtherResource(v);
		// The adapter reads listContent on every call, so reassigning it in loadData and then
		// calling notifyDataSetChanged is enough to show new data.
		itemAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout tv;
				// Recycled rows are reused, so every view in them is set again below.
				if (convertView != null) {
					tv = (LinearLayout) convertView;
				} else {
					tv = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.list_item, parent, false);
				}

				View topBorderView = tv.findViewById(R.id.list_item_top_border);
				// Only rows 0, 1 and 2 show the top border; later rows use INVISIBLE, so the
				// border keeps its space.
				if (position >= 0 && position <= 2) {
					topBorderView.setVisibility(View.VISIBLE);
				} else {
					topBorderView.setVisibility(View.INVISIBLE);
				}

				TextView tvID = (TextView) tv.findViewById(R.id.item_id);
				tvID.setText(listContent.get(position).index);
				TextView tvName = (TextView) tv.findViewById(R.id.item_name);
				tvName.setText(String.valueOf(listContent.get(position).name));
				
				ImageView favImage = (ImageView) tv.findViewById(R.id.item_fav_image);
				// Reset first because a recycled row may still show the icon of the channel it
				// held before.
				favImage.setVisibility(View.GONE);
		        if (MasterData.fav != null) {
                    List<FavoriteItem> favList = MasterData.fav.favoriteList;
                    if (favList != null) {
                        for (int i = 0; i < favList.size(); i++) {
                            // Each row scans the whole favorites list, matching the channel id
                            // against content_id.
                            if (listContent.get(position).id.equals(favList.get(i).content_id)) {
                                favImage.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
				}
				
				return tv;
			}
			
			@Override
			public long getItemId(int position) {
				// The row position serves as the item id.
				return position;
			}
			
			@Override
			public Object getItem(int index) {
				return listContent.get(index);
			}
			
			@Override
			public int getCount() {
				return listContent.size();
			}
		};

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// onResume reads this later to select the same row again.
				Infrastructure.latestLiveTVId = listContent.get(position).id;

				Intent t = new Intent(getActivity(),
                        Storage.getLiveEngineClass(getActivity()));
				t.putExtra("content_type", getContentType());
				t.putExtra("media_id", listContent.get(position).id);
				t.putExtra("media_index", listContent.get(position).index);
				t.putExtra("media_name", listContent.get(position).name);
				t.putExtra("media_description", listContent.get(position).description);
				t.putExtra("media_thumbnail", listContent.get(position).logo_image_url);
				t.putExtra("media_position", position);
				t.putExtra("media_url", listContent.get(position).content_url);
				// With CLEAR_TOP, if the player is already in the task, the activities above it
				// are closed and it is reused instead of being stacked again.
				t.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(t);
			}
		});
		
		scrollDownHint = (LinearLayout)v.findViewById(R.id.scroll_down_hint);
		
		itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, with 20 rows and 8 visible: first row 0 hides the hint (8 < 20),
				// and first row 12 reaches the end (20), so the hint shows. With 5 rows all
				// visible from row 0, the second branch hides it.
				if (firstVisibleItem + visibleItemCount < totalItemCount) {
					scrollDownHint.setVisibility(View.INVISIBLE);
				} else if (firstVisibleItem == 0 && visibleItemCount == totalItemCount) {
					scrollDownHint.setVisibility(View.INVISIBLE);
				} else {
					scrollDownHint.setVisibility(View.VISIBLE);
				}
			}
		});

	}
	
	@Override 
	public void loadNewChannelFromRemote(String channelID) {
		// channelID is compared to each row's index (the channel number), not to its id;
		// StringUtils.equals treats two nulls as equal. If no row matches, nothing is started.
		super.loadNewChannelFromRemote(channelID);
		
		ContentBase newChannel = null;
		int position = -1;
		for (int i=0; i < listContent.size(); i++) {
			ContentBase cb = listContent.get(i);
			if (StringUtils.equals(cb.index, channelID)) {
				newChannel = cb;
				position = i;
				break;
			}
		}
		
		if(newChannel != null) {
			// Sends the same extras as a tap on the row, so the player gets the same data either
			// way.
			Infrastructure.latestLiveTVId = listContent.get(position).id;
			
			Intent t = new Intent(getActivity(),
					Storage.getLiveEngineClass(getActivity()));
			t.putExtra("content_type", getContentType());
			t.putExtra("media_id", newChannel.id);
			t.putExtra("media_index", listContent.get(position).index);
			t.putExtra("media_name", newChannel.name);
			t.putExtra("media_description", listContent.get(position).description);
			t.putExtra("media_thumbnail", listContent.get(position).logo_image_url);
			t.putExtra("media_position", position);
			t.putExtra("media_url", newChannel.content_url);
			t.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(t);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each row whose id matches latestLiveTVId gets focus, and its selection is set 500 ms
		// later.
		if(listContent != null) {
			for (int i=0; i<listContent.size(); i++ ){
				if(StringUtils.equals(listContent.get(i).id, Infrastructure.latestLiveTVId)){
					itemList.requestFocus();
					itemList.requestFocusFromTouch();
					// Copied into a final local so the anonymous classes can capture it.
					final int t = i;
					final Timer timer = new Timer();
				    timer.schedule(new TimerTask() {
				            @Override
				            public void run() {
				                // Timer runs its task on its own background thread, so
				                // setSelection is posted back to the UI thread.
				                getActivity().runOnUiThread(new Runnable() {
				                    @Override
				                    public void run() {
				                    	itemList.setSelection(t);
				                    }
				                });
				                // One run is all this timer is for; its thread ends here.
				                timer.cancel();
				            }
				        }, 500); 

					Log.d(TAG, "Set Selection at position " + i);
				}
			}
		}
		
	}
	
	/**
	 * Deletes the favorite record whose id is given in params[0]. On success it drops the matching
	 * item from MasterData.fav and redraws the list.
	 */
	private class DeleteFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {

		@Override
		protected FavoriteCode doInBackground(String... params) {

			String favoriteId = params[0];
			FavoriteCode code = null;

			try {
				// A caught exception leaves code null, so onPostExecute only hides the progress
				// indicator.
				code = FavoriteService.deleteFavorite(MasterData.userInfo.username, MasterData.userInfo.token, favoriteId);
			} catch (HttpHostConnectException e) {
				((MainActivity)getActivity()).showConnectionError();
			} catch (ServiceException e) {
				e.printStackTrace();
				if(e.message != null) {
					((MainActivity)getActivity()).showAlertDialog(e.message);
				}
			}

			return code;
		}

		@Override
		protected void onPostExecute(FavoriteCode result) {
			super.onPostExecute(result);

			if (result != null) {
				// The response "1" means success; any other value shows the server's message in a
				// toast.
				if ("1".equals(result.response)) {
					// The list is created if missing, so on success the loop runs even with no
					// data; an empty list just removes nothing.
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					for (int i = 0; i < MasterData.fav.favoriteList.size(); i++) {
						FavoriteItem item = MasterData.fav.favoriteList.get(i);
						// Matched on the favorite record id the server returns; only the first
						// match is removed.
						if (item.id.equals(result.favorite_id)) {
							MasterData.fav.favoriteList.remove(i);
							break;
						}
					}
					// Redraws the rows so the removed favorite loses its icon.
					LiveTVFragment.this.itemAdapter.notifyDataSetChanged();
					((MainActivity)getActivity()).showProgress(false);
					Toast.makeText(getActivity(), getString(R.string.delete_favorite_item), Toast.LENGTH_SHORT).show();
				} else {
					((MainActivity)getActivity()).showProgress(false);
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity)getActivity()).showProgress(false);
			}
		}
	}

	/**
	 * Adds the channel given in params[0] with stream type params[1] as a favorite. On success it
	 * appends a matching item to MasterData.fav and redraws the list.
	 */
	private class SetFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {
		// The channel that the task was started for.
		private String channelId, streamType;

		@Override
		protected FavoriteCode doInBackground(String... params) {

			channelId = params[0];
			streamType = params[1];
			FavoriteCode code = null;
			try {
				code = FavoriteService.setFavorite(MasterData.userInfo.username, MasterData.userInfo.token, channelId, null, streamType);
			} catch (HttpHostConnectException e) {
				((MainActivity)getActivity()).showConnectionError();
			} catch (ServiceException e) {
				e.printStackTrace();
				if(e.message != null) {
					((MainActivity)getActivity()).showAlertDialog(e.message);
				}
			}

			return code;
		}

		@Override
		protected void onPostExecute(FavoriteCode result) {
			super.onPostExecute(result);

			if (result != null) {
				// The response "1" means success; as in DeleteFavoriteTask, a null result only
				// hides the progress indicator.
				if ("1".equals(result.response)) {
					if (MasterData.fav == null) {
						MasterData.fav = new FavoriteResult();
					}
					if (MasterData.fav.favoriteList == null) {
						MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
					}
					// The new local item uses the parameters the task was started with.
					MasterData.fav.favoriteList.add(FavoriteItem.createTVFavItem(result.favorite_id, streamType, channelId));
					// Redraws the rows so the new favorite shows its icon.
					LiveTVFragment.this.itemAdapter.notifyDataSetChanged();
					((MainActivity)getActivity()).showProgress(false);
					Toast.makeText(getActivity(), getString(R.string.add_favorite_item), Toast.LENGTH_SHORT).show();
				} else {
					((MainActivity)getActivity()).showProgress(false);
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			} else {
				((MainActivity)getActivity()).showProgress(false);
			}
		}
	}
}
