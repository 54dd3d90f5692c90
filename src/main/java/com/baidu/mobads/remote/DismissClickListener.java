/*
 * Dismisses its TurnplateDialog when the view it is set on is clicked.
 */
package com.baidu.mobads.remote;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final TurnplateDialog dialog;

	DismissClickListener(TurnplateDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}

}
