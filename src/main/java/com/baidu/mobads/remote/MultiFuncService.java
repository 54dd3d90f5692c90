/*
 * Shows an ad layout over an activity by adding it straight to the window's decor view. With no
 * rect it is added full-size; with a rect it goes inside a full-size wrapper that offsets it to
 * that rect. removeFromFloatView takes it down again. Every context gets the same shared instance.
 * videoPreLoad builds an AdView with the argument -2, discards it and logs any exception.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;

public final class MultiFuncService {


    private MultiFuncService() {}

    private static final MultiFuncService instance = new MultiFuncService();

    /**
     * The context is not used; the instance is created when the class loads.
     */
    public static MultiFuncService getInstance(Context context) {

        AdLogger.log("remote MultiFuncService.getInstance");
        return instance;
    }

    public void removeFromFloatView(Activity activity, RelativeLayout adLayout) {
        AdLogger.log("remote MultiFuncService.removeFromFloatView");
        ViewGroup vp = (ViewGroup) activity.getWindow().getDecorView();
        // A full-size show is undone by the first removal. After a rect show, the layout's parent
        // is the wrapper, so the second call removes the wrapper and leaves the layout inside it,
        // which showInFloatView later detaches.
        vp.removeView(adLayout);
        try {
            vp.removeView((View) adLayout.getParent());
        } catch (Exception e) {
            AdLogger.log("remove adView parent error");
        }

    }

    public void showInFloatView(Activity activity, RelativeLayout adLayout, Rect rect) {
        AdLogger.log("remote MultiFuncService.showInFloatView");
        ViewGroup vp = (ViewGroup) activity.getWindow().getDecorView();
        // Detaches adLayout from the decor view, or from the wrapper of an earlier show (taking that
        // wrapper out of the decor view too), so it can be added again below.
        ViewGroup oldParent = (ViewGroup) adLayout.getParent();
        if (oldParent != null) {
            oldParent.removeView(adLayout);
            if (oldParent != vp) vp.removeView(oldParent);
        }

        // For example, Rect(10,20,110,220) places a 100×200 layout at left margin 10 and top
        // margin 20 inside a full-size wrapper.
        if (rect == null) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            vp.addView(adLayout, rlp);
        } else {
            RelativeLayout parent = new RelativeLayout(activity);
            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(rect.width(), rect.height());
            p2.leftMargin = rect.left;
            p2.topMargin = rect.top;
            parent.addView(adLayout, p2);
            RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            vp.addView(parent, p3);
        }
    }

    public void videoPreLoad(Activity activity, String ak) {
        AdLogger.log("remote MultiFuncService.videoPreLoad");
        try {
            new AdView(activity, null, false, -2, ak);
        } catch (Exception e) {
            AdLogger.log(e);
        }
    }
}
