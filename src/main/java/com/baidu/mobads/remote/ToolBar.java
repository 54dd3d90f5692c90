/*
 * Builds a horizontal row of image tabs, adds it to the bottom of a given RelativeLayout, and
 * sends each tab's tap into the arrays the caller passed in. The constructor keeps references to
 * those arrays, not copies, so the marks and counts written by tap are seen by whoever owns them.
 * attachTo can be called once the activity exists; tap is reached only through the listeners that
 * attachTo sets.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

/**
 * The landing page's bar along the bottom: one tab per index whose url and image are given. A tap
 * marks the tab, counts it (types[i] and the total in types[0]) and opens its url.
 */
final class ToolBar {
    private final Activity activity;
    private final String[] urls;
    private final String[] resPaths;
    private final boolean[] status;
    private final int[] types;
    private final int count;

    ToolBar(Activity activity, String[] urls, String[] resPaths, boolean[] status, boolean hasToolbar,
            int[] types, int count) {
        this.activity = activity;
        this.urls = urls;
        this.resPaths = resPaths;
        this.status = status;
        this.types = types;
        this.count = count;
    }

    void attachTo(RelativeLayout layout) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum is count, and each tab has weight 1, so with count 4 and only 3 tabs
        // shown, each tab gets a quarter of the width and one quarter stays empty.
        bar.setWeightSum(count);
        for (int i = 0; i < urls.length; i++) {
            // A tab is skipped when its url is null or empty or its image path is empty, but the
            // loop index still advances, so a tab's index is its array slot, not its place on
            // screen.
            if (urls[i] == null || "".equals(urls[i]) || "".equals(resPaths[i])) continue;
            ImageView tab = new ImageView(activity);
            tab.setImageBitmap(AdUtils.getBitmap(ToolBar.class.getResource(resPaths[i]), false));
            tab.setAdjustViewBounds(true);
            // The final copy gives each listener its own slot; the loop variable cannot be
            // captured.
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tap(index);
                }
            });
            // A width of 0 with weight 1 lets the weights alone split the bar's width.
            bar.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bar, params);
    }

    private void tap(int i) {
        status[i] = true;
        types[i]++;
        // types[0] is also the total, so a tap on tab 0 adds 2 to it: once at i and once more
        // here.
        types[0]++;
        AdLogger.log("ToolBar.tap", i, urls[i]);
        AdUtils.openBrowser(activity, urls[i]);
    }
}
