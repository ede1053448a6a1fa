/*
 * Loads user content from the server on a background AsyncTask and reports the outcome to a
 * LogisticHandler on the UI thread. getContent cancels any task still running and starts a new one
 * with username, token and handler as its three parameters. The task fetches through
 * ContentService, then installs and parses the result as MasterData.allData and writes it to
 * Storage. The task and the handler are static and shared by all instances. The context and the
 * two error fields belong to the instance and carry results from the background step to
 * onPostExecute.
 */
package com.milato.service.logistic;

import android.content.Context;
import android.os.AsyncTask;

import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.model.SuperContent;
import com.milato.service.impl.ContentService;
import com.milato.storage.Storage;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;

public class Logistic {
	/**
	 * Static, so each task's doInBackground replaces the handler that every task's callbacks
	 * reach.
	 */
	static LogisticHandler handler;
	private Context currentContext;
	public static Context mCurrentContext;
	private static GetContentTask mGetContentTask;
	private ServiceException serviceError;
	private HttpHostConnectException connectError;

	public Logistic() {
	}

	public class GetContentTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			handler = (LogisticHandler) params[2];

			// Cleared first so that onPostExecute reports only this run's failure.
			serviceError = null;
			connectError = null;
			try {
				SuperContent newData = ContentService.getContent(currentContext, String.valueOf(params[0]), String.valueOf(params[1]));
				if (newData != null) {
					MasterData.allData = newData;
					MasterData.allData.parseContent();
					// If caching throws, the generic catch returns false even though
					// MasterData.allData has already been replaced.
					cacheData();
					return true;
				}
			} catch (HttpHostConnectException e) {
				connectError = e;
			} catch (ServiceException e) {
				serviceError = e;
				System.out.println("Service Exception Message: " + e.message);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached for a null result or any caught exception; only the two typed errors lead to
			// loadFail.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean response) {
			try {
				if (response) {
					handler.loadSuccess();
				} else {
					if (serviceError != null) {
						handler.loadFail(serviceError);
					} else if (connectError != null) {
						handler.loadFail(connectError);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sits outside the try, so loadFinal runs even when loadSuccess or loadFail throws.
			handler.loadFinal();
		}

		@Override
		protected void onCancelled() {
			// A newer task may already stand in the field; only this task's own entry is cleared.
			if (mGetContentTask == this) {
				mGetContentTask = null;
			}
		}
	}

	/** Load data from server */
	public void getContent(Context currentContext, final String username, final String token, LogisticHandler processStatus) {
		// cancel(true) may interrupt the running fetch, and AsyncTask then calls onCancelled
		// instead of onPostExecute, so the old task delivers no callbacks.
		if (mGetContentTask != null) {
			mGetContentTask.cancel(true);
		}

		this.currentContext = currentContext;
		mGetContentTask = new GetContentTask();
		mGetContentTask.execute(username, token, processStatus);
	}

	/** Add data to cache */
	private void cacheData() throws Exception {
		String userName = MasterData.userInfo.username;
		String token = MasterData.userInfo.token;
		String data = MasterData.allData.rawContent;
		String fullName = MasterData.userInfo.full_name;
		String expireDate = MasterData.userInfo.expire_date;
		String expireDateText = MasterData.userInfo.expire_date_text;

		if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(token)) {
			Storage.write(currentContext, userName, token, fullName, expireDate, expireDateText, data);
		}
	}

	/** Get data from cache */
	private int loadCache() {
		// Reads through the static mCurrentContext, which nothing in this class assigns, so it
		// must be set before this runs.
		return Storage.readToGlobal(mCurrentContext);
	}

}
