/*
 * Cancels the dialog it is attached to and logs the cancellation; the stored TurnplateDialog is
 * not used in onClick.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

import com.baidu.mobads.remote.util.AdLogger;

class CancelClickListener implements android.content.DialogInterface.OnClickListener {
	final TurnplateDialog dialog;

	CancelClickListener(TurnplateDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// The dialog comes from the DialogInterface argument rather than the stored field.
		dialogInterface.cancel();
		AdLogger.log(new Object[]{"test", "canceled"});
	}
}
