/*
 * Settings page whose working control, the refresh-channel-list text, reloads content from the
 * server through Logistic.getContent with the stored username and token. The hosting
 * BaseSettingActivity shows a progress indicator before the call, and loadFinal hides it.
 * loadSuccess and loadFail report the outcome in a toast.
 */
package com.milato.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.main.BaseSettingActivity;
import com.milato.main.R;
import com.milato.service.logistic.Logistic;
import com.milato.service.logistic.LogisticHandler;

import org.apache.http.conn.HttpHostConnectException;

public class SettingGeneralFragment extends SettingBaseFragment {
	private LinearLayout selectRatio;
	private TextView tvCurrentRatio;
	private TextView tvRefreshChannelList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View v = inflater.inflate(R.layout.fragment_setting_general, container, false);
		tvRefreshChannelList = (TextView) v.findViewById(R.id.setting_refresh_channel_list);
		tvRefreshChannelList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Logistic logistic = new Logistic();
				
				((BaseSettingActivity)getActivity()).showProgress(true);
				// Progress is turned on here and turned off only in loadFinal, so every path out
				// of getContent must reach loadFinal to hide it.
				logistic.getContent(getActivity(), MasterData.userInfo.username, MasterData.userInfo.token, new LogisticHandler() {
					@Override
					public void loadSuccess() {
						// A failure shows the server's message or the connection error.
						String toastText = String.format(getString(R.string.load_data_success));
						Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void loadFail(Exception e) {
						// Only ServiceException and HttpHostConnectException show a toast; any
						// other failure is silent apart from loadFinal.
						if (e instanceof ServiceException) {
							ServiceException se = (ServiceException) e;
							String message = se.message;
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						} else if (e instanceof HttpHostConnectException) {
							Toast.makeText(getActivity(), getString(R.string.error_connection_fail_content), Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void loadFinal() {
						((BaseSettingActivity)getActivity()).showProgress(false);
					}
				});
			}
		});

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
