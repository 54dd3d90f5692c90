/*
 * Runs ad parsing and icon downloading off the UI thread, then attaches the icon to the activity
 * on the UI thread. The icon's attached and updating flags are shared with the rest of
 * TurnplateIcon.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.os.AsyncTask;

import com.baidu.mobads.remote.util.AdLogger;

import org.json.JSONArray;

class IconPrepareTask extends AsyncTask<String, Integer, Boolean> {	
	final TurnplateIcon icon;
	final JSONArray array;
	final Activity activity;

	IconPrepareTask(TurnplateIcon icon, JSONArray array, Activity activity) {
		super();
		this.icon = icon;
		this.array = array;
		this.activity = activity;
	}
		
	@Override
    protected Boolean doInBackground(String... params) {
		// Any exception from parsing or downloading yields false, so the icon is not attached.
		boolean success = false;
		try {
			icon.parseAds(array);
			icon.downloadIcons();
			success = true;
		} catch (Exception e) {
			AdLogger.log("AsyncTask to format and prepare icons exception:", e);
		}

		return success;
    }

	@Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        
		try {
			// attached is set before attach so the icon is attached at most once, even if a later
			// task succeeds.
			if (success && !icon.attached) {
				icon.attached = true;
				icon.attach(activity);
			}
		} catch (Exception e) {
			AdLogger.log("onPostExecute exception:", e);
		}
		// Cleared on every outcome, success or failure, so a new update can be started.
		icon.updating = false;
	}
}
