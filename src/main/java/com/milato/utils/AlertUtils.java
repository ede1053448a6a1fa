/*
 * Shows a Holo-themed OK alert, guarded by the shared Infrastructure.isDialogShowing flag. The
 * flag is set when the dialog appears and cleared by its dismiss listener.
 */
package com.milato.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.milato.base.Infrastructure;
import com.milato.main.R;

public class AlertUtils {

	/**
	 * Shows a title and message with an OK button; status picks the success or failure icon. Like
	 * the screens' own alerts, nothing is shown while another dialog is open.
	 */
	public static void showAlertDialog(Context context, String title, String message, boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo))
				.setTitle(title)
				.setMessage(message)
				.setIcon(status ? R.drawable.connection_success : R.drawable.connection_fail)
				.setPositiveButton(context.getString(R.string.common_ok), null)
				.create();
		// The listener is attached before the check, so a dialog that does show always clears the
		// flag when it closes.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Infrastructure.isDialogShowing = false;
			}
		});
		// A call made while the flag is set is dropped, not queued.
		if (!Infrastructure.isDialogShowing) {
			Infrastructure.isDialogShowing = true;
			alertDialog.show();
		}
	}
}
