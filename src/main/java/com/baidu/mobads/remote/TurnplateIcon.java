package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating icon ad: an icon at the left edge of the window that can be dragged and, tapped,
 * shows its ads in a TurnplateDialog; taps and choices are reported to dataLogUrl.
 */
class TurnplateIcon {
	/** One ad of the icon: its action, its JSON (as setActionUrl takes it) and what the dialog shows. */
	static class Ad {
		int act, id;
		String json, title, iconUrl;
		Bitmap icon;
	}

	final Context context;
	String dataLogUrl;
	View iconView;
	int iconWidth, iconHeight, windowWidth, windowHeight;
	boolean attached, updating;
	List<Ad> ads = new ArrayList<Ad>();

	TurnplateIcon(Context context) {
		this.context = context;
	}

	void parseAds(JSONArray array) throws Exception {
		List<Ad> list = new ArrayList<Ad>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Ad ad = new Ad();
			ad.act = json.getInt("act");
			ad.id = json.optInt("adid", -1);
			ad.title = json.optString("title");
			ad.iconUrl = json.getString("icon");
			ad.json = json.toString();
			list.add(ad);
		}
		ads = list;
	}

	/** Fetches each ad's icon; runs in the background. */
	void downloadIcons() throws Exception {
		for (Ad ad : ads) {
			ad.icon = AdUtils.getBitmap(new URL(ad.iconUrl), false);
		}
	}

	/** Puts the icon at the left edge of the activity's decor view, draggable. */
	void attach(Activity activity) {
		Bitmap bitmap = AdUtils.getBitmap(VideoContainer.getResourceUrl("floating_add_png"), false);
		iconWidth = bitmap.getWidth();
		iconHeight = bitmap.getHeight();
		windowWidth = AdManager.getWindowWidth(activity);
		windowHeight = AdManager.getWindowHeight(activity);
		RelativeLayout layer = new RelativeLayout(activity);
		iconView = new View(activity);
		iconView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		params.topMargin = (windowHeight - iconHeight) / 2;
		layer.addView(iconView, params);
		iconView.setOnTouchListener(new TouchDragListener(this, activity));
		((ViewGroup) activity.getWindow().getDecorView()).addView(layer,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Shows the dialog of ads. */
	void setExpanded(Activity activity, boolean expanded) {
		new TurnplateDialog(activity, this).show();
	}

	/** Reports type (35: icon tapped, 36: ad chosen, with adId) in the background. */
	void sendReport(int type, int adId) {
		new SendDataThread(this, type, adId).start();
	}
}
