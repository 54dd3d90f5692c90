/*
 * Builds, in the constructor, a dialog with no title that shows the floating icon's ads in a
 * three-column grid under a close view. The icon's ads list, and their bitmaps, must therefore be
 * filled in before the dialog is created. A cell tap opens confirm's alert, whose buttons are
 * handled by DownloadClickListener and CancelClickListener, both given this dialog. startDownload
 * and startLP take an ad's JSON, start the action and report type 36 with the ad's id through the
 * icon.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import org.json.JSONObject;

/**
 * The floating icon's dialog: its ads as bordered icons with their titles, and a close view.
 * Choosing an ad asks first; confirmed, an act-2 ad downloads, any other opens its landing page.
 */
class TurnplateDialog extends Dialog {
	final Activity activity;
	final TurnplateIcon icon;
	final ImageView closeView;

	TurnplateDialog(Activity activity, TurnplateIcon icon) {
		super(activity);
		this.activity = activity;
		this.icon = icon;
		// The feature request must come before setContentView below; Android rejects a window
		// feature requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		closeView = new ImageView(activity);
		closeView.setImageBitmap(AdUtils.getBitmap(VideoContainer.getResourceUrl("__videosdk_close_btn"), false));
		closeView.setOnClickListener(new DismissClickListener(this));
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.RIGHT;
		root.addView(closeView, closeParams);
		GridLayout grid = new GridLayout(activity);
		grid.setColumnCount(3);
		// The loop variable is final so each cell's listener confirms its own ad.
		for (final TurnplateIcon.Ad ad : icon.ads) {
			LinearLayout cell = new LinearLayout(activity);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setPadding(8, 8, 8, 8);
			MyImageView image = new MyImageView(activity);
			// ad.icon stays null for an ad whose download failed, because getBitmap returns null
			// on a read error.
			image.setImageBitmap(ad.icon);
			image.setPadding(2, 2, 2, 2);
			image.setBorderWidth(2);
			image.setColour(Color.LTGRAY);
			cell.addView(image);
			TextView title = new TextView(activity);
			title.setText(ad.title);
			cell.addView(title);
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					confirm(ad);
				}
			});
			grid.addView(cell);
		}
		root.addView(grid);
		setContentView(root);
	}

	/** Asks before acting on the chosen ad. */
	void confirm(TurnplateIcon.Ad ad) {
		new AlertDialog.Builder(activity).setTitle(ad.title)
				.setPositiveButton(android.R.string.ok, new DownloadClickListener(this, ad))
				.setNegativeButton(android.R.string.cancel, new CancelClickListener(this)).show();
	}

	/** Starts the download of the ad in json, as the landing page's bridge does. */
	void startDownload(String json) {
		try {
			JSONObject ad = new JSONObject(json);
			// getString throws when "url" is missing, so the catch logs it and no report is sent.
			// A missing title or pk becomes an empty string instead.
			new DownloaderTask(activity, ad.getString("url"), ad.optString("title"), ad.optString("pk"), json);
			// The report is sent only after the task was built without throwing; an ad without
			// "adid" is reported as -1.
			icon.sendReport(36, ad.optInt("adid", -1));
		} catch (Exception e) {
			AdLogger.log("TurnplateDialog.startDownload", e);
		}
	}

	/** Opens the ad's landing page in the host's proxy activity. */
	void startLP(String json) {
		try {
			JSONObject ad = new JSONObject(json);
			Intent intent = new Intent();
			// The intent names the host's proxy activity by class name and passes this package's
			// AppActivity class and the url as extras.
			intent.setClassName(activity, "com.baidu.mobads.AppActivity");
			intent.putExtra("remote_activity", AppActivity.class.getName());
			intent.putExtra("curl", ad.getString("url"));
			activity.startActivity(intent);
			// The report follows startActivity, so a host that lacks the proxy activity makes
			// startActivity throw and no report is sent.
			icon.sendReport(36, ad.optInt("adid", -1));
		} catch (Exception e) {
			AdLogger.log("TurnplateDialog.startLP", e);
		}
	}
}
