/*
 * Settings page for the signed-in account. It shows the user's name and expiry date as HTML, a
 * logout button, and the app version with an upgrade link when the server reports a newer version.
 * onCreateView starts LoadVersionTask, which fetches the latest version in the background and
 * writes the version text in onPostExecute. onDestroyView cancels the task. Logout clears the
 * shared user and channel data and the stored cache, then finishes the activity with a result
 * code.
 */
package com.milato.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.main.R;
import com.milato.model.Version;
import com.milato.service.impl.VersionService;
import com.milato.storage.Storage;

import org.apache.commons.lang3.StringUtils;

public class SettingAccountFragment extends SettingBaseFragment {
	
	private TextView userInfoTV;
	private TextView tvAppVersion;
	private Button btnLogout;
    private LoadVersionTask loadVersionTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View v = inflater.inflate(R.layout.fragment_setting_account, container, false);
		userInfoTV = (TextView) v.findViewById(R.id.tv_user_info);
		// The user_info format string takes the full name first, then the expiry text;
		// LinkMovementMethod makes links in the resulting HTML clickable.
		String text = String.format(getResources().getString(R.string.user_info), MasterData.userInfo.full_name, MasterData.userInfo.expire_date_text);
		userInfoTV.setText(Html.fromHtml(text));
		userInfoTV.setMovementMethod(LinkMovementMethod.getInstance());
		btnLogout = (Button) v.findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// After these two lines, MasterData.userInfo and MasterData.allData are null;
				// LiveTVFragment.loadData turns a null allData into an empty list.
				MasterData.userInfo = null;
				MasterData.allData = null;
				Storage.clearCache(getActivity());
				Intent data = new Intent();
				// result code tells the caller that the user logged out
				getActivity().setResult(-991988, data);
				getActivity().finish();
			}
		});
		tvAppVersion = (TextView) v.findViewById(R.id.tv_app_version);
        loadVersion();
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The answer would come to a screen that is gone.
		if (loadVersionTask != null) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so tvAppVersion is
			// not written and the field is cleared.
			loadVersionTask.cancel(true);
		}
	}

	private void loadVersion() {
		this.loadVersionTask = new LoadVersionTask();
        this.loadVersionTask.execute();
	}
	
	public class LoadVersionTask extends AsyncTask<Void, Void, Version> {

        @Override
        protected Version doInBackground(final Void... params) {
            Version version = null;
            version = VersionService.getLatestVersion();
            return version;
        }

        @Override
        protected void onPostExecute(final Version version) {
        	// The installed version comes from a string resource, not from the package manager.
        	String currentVersion = getString(R.string.setting_app_version_current);
        	String upgrade = "";
        	// The versions are compared part by part as numbers. A blank or missing remote version
        	// never shows the link.
        	if (version != null && StringUtils.isNotBlank(version.version) && Infrastructure.isNewerVersion(version.version, currentVersion)) {
        		// Two non-breaking spaces separate the link from the version text; version.link is
        		// placed in the href as it arrives.
        		upgrade += "&nbsp;&nbsp;<a href=\"" + version.link + "\">" + getString(R.string.setting_app_version_upgrade) +"</a>";
        	}
        	String text = String.format(getResources().getString(R.string.setting_app_version), currentVersion);
        	String info = text + upgrade;
        	tvAppVersion.setText(Html.fromHtml(info));
    		tvAppVersion.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        protected void onCancelled() {
            // Clears the field so the fragment keeps no reference to a finished task.
            SettingAccountFragment.this.loadVersionTask = null;
        }
    }
}
