/*
 * Removes the first child of the controller view's parent when that child is a FrameLayout, for
 * use as a posted Runnable.
 */
package com.baidu.mobads.remote;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.remote.util.AdLogger;

class ViewCleaner implements Runnable {
	final ArController host;

	ViewCleaner(ArController controller) {
		host = controller;
	}

	public void run() {
		try {
			ViewGroup vg = (ViewGroup) host.view.getParent();
			// Only index 0 is checked; a missing parent or any other exception is only logged.
			if (vg.getChildAt(0) instanceof FrameLayout) {
				vg.removeViewAt(0);
			}
		} catch (Exception e) {
			AdLogger.log(e);
		}
	}
}
