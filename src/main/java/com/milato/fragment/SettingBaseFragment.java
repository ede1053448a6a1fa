/*
 * Shared support-library Fragment parent of the settings pages, adding nothing itself.
 */
package com.milato.fragment;

import android.support.v4.app.Fragment;

public class SettingBaseFragment extends Fragment {
	public SettingBaseFragment() {
	}
}
