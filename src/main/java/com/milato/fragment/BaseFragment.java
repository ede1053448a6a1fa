/*
 * Base list screen for content fragments: it inflates a layout and shows a one-row header grid
 * above an item grid backed by listContent. onCreateView calls its hooks in a fixed order:
 * loadOtherLayout, initOtherResource, setHeaderColumn together with setHeaderForList, and then
 * loadData. Subclasses override these hooks to change the layout and fill listContent before the
 * item adapter is attached. Both adapters read headers and listContent directly, so those lists
 * are the state that subclasses change.
 */
package com.milato.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milato.base.Infrastructure;
import com.milato.main.R;
import com.milato.model.ContentBase;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements OnWhatContentType {
	protected View parentView;
	protected LinearLayout itemListContainer;
	protected GridView headerList;
	protected GridView itemList;

	protected List<ContentBase> listContent = new ArrayList<ContentBase>();
	/**
	 * Rows reuse convertView when the grid hands one back, so each call must set both text views.
	 * getItemId is simply the position.
	 */
	protected BaseAdapter itemAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout itemView;
			if (convertView != null) {
				itemView = (LinearLayout) convertView;
			} else {
				itemView = (LinearLayout) LayoutInflater.from(getActivity())
						.inflate(R.layout.list_item, parent, false);
			}
			
			TextView tvID = (TextView) itemView
					.findViewById(R.id.item_id);
			tvID.setText(listContent.get(position).index);
			
			TextView tvName = (TextView) itemView
					.findViewById(R.id.item_name);
			tvName.setText(String.valueOf(listContent.get(position).name));

			return itemView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return listContent.get(position);
		}

		@Override
		public int getCount() {
			return listContent.size();
		}
	};

	
	private List<String> headers = null;

	/**
	 * Observer registration is a no-op, so this adapter cannot signal header changes to the grid.
	 */
	protected ListAdapter headerAdapter = new ListAdapter() {

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getViewTypeCount() {
			// Depends on headers, which stays null until createHeader runs. The value is at least
			// 1 because createHeader always adds the title.
			return headers.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout headerView;
			if (convertView != null) {
				headerView = (LinearLayout) convertView;
			} else {
				headerView = (LinearLayout) LayoutInflater.from(getActivity())
						.inflate(R.layout.header_list_item, parent, false);
			}

			TextView tvName = (TextView) headerView
					.findViewById(R.id.item_name);
			tvName.setText(String.valueOf((Object) headers.get(position)));
			return headerView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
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
			return headers.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// Every header cell is disabled, so taps on the header are not treated as item clicks.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = null;
		int otherLayoutID  = loadOtherLayout(); 
		// -9999 is the value the default loadOtherLayout returns, meaning no override. Any other
		// value is inflated as a layout resource id.
		if(otherLayoutID!=-9999)
			 v = inflater.inflate( otherLayoutID, container, false);
		else
			// default layout
			 v = inflater.inflate(R.layout.fragment_livetv, container, false);

      
		parentView = v;
		itemListContainer = (LinearLayout) v
				.findViewById(R.id.item_list_container);
		headerList = (GridView) v.findViewById(R.id.header_list);
		itemList = (GridView) v.findViewById(R.id.channel_list_container);
		
		// Runs after the common views are found, so subclasses can look up extra views from the
		// same root.
		initOtherResource(v);
	      
	    // createHeader must run before setAdapter, because the header adapter reads headers for
	    // its count and its view-type count.
	    createHeader(setHeaderColumn());
		headerList.setAdapter(headerAdapter);
		
		// loadData fills listContent before the item adapter is attached, so the first layout
		// already sees the data.
		loadData();
		
		itemList.setAdapter(itemAdapter);
		return v;
	}

  
    protected void initOtherResource(View v) {
	}
 
	public int loadOtherLayout() {
		return -9999;
	} 
	
	/**
	 * SHOULD CALL SUPER FIRST
	 */
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	// NEED TO OVERRIDE 
	protected void loadData(){
		
	}
	
	// NEED TO OVERRIDE 
	protected String setHeaderForList(){
		return "";
	}
	
	protected int setHeaderColumn(){
		return 3;
	}
	
	/**
	 * Index 0 holds the title from setHeaderForList and the remaining entries are blanks. With the
	 * default 3 columns, headers becomes [title, "", ""], and a numColumn of 1 or less leaves just
	 * the title.
	 */
	protected void createHeader(final int numColumn) {
		headers = new ArrayList<String>(3);
		headers.add(0, setHeaderForList());
		for (int i = 0; i < numColumn-1; i++)
			headers.add((i + 1), "");
	}

	public void loadNewChannelFromRemote(String num) {
		 // Nothing to do
	}

	@Override
	public String getContentType() {
		return Infrastructure.CONTENT_TYPE_TV;
	}
	
}
