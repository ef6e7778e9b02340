/*
 * Flags the attached task as cancelled when a dialog is cancelled; task must be set first.
 */
package com.ft.core.task;

import android.content.DialogInterface;

class DoWorkTaskCancelListener implements DialogInterface.OnCancelListener {

	DoWorkTask task;

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancelled = true;
	}

}
