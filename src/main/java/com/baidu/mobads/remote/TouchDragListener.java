/*
 * Makes the floating icon draggable inside the window and turns a near-stationary press into a
 * tap. Down records the start point, each move shifts the view by the distance since the previous
 * event and clamps it to icon.windowWidth and icon.windowHeight, and up either expands the icon
 * (tap) or snaps it back to the left edge. While moving, the icon shows a separate "move" image.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

class TouchDragListener implements View.OnTouchListener {
	/**
	 * downX/downY follow the finger and are overwritten on each move; lastX/lastY keep the press
	 * point.
	 */
	int downX, downY;
    int lastX, lastY;
    private boolean dragging;
	final TurnplateIcon icon;
	final Activity activity;
	
	TouchDragListener(TurnplateIcon icon, Activity activity) {
		this.icon = icon;
		this.activity = activity;
		dragging = false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;
		
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				lastX = downX;
				lastY = downY;
				return result;
			case MotionEvent.ACTION_MOVE:
				dragging = false;
				// Movement is incremental: the delta is measured from the previous event, not from
				// the press point.
				int dx = (int) event.getRawX() - downX;
				int dy = (int) event.getRawY() - downY;
				int l = v.getLeft() + dx;
				int t = v.getTop() + dy;
				int b = v.getBottom() + dy;
				int r = v.getRight() + dx;
				// Each clamp moves the opposite edge too, so the size is kept; for example l = -15
				// and width 60 gives l = 0, r = 60.
				if (l < 0) {
					l = 0;
					r = l + v.getWidth();
				}
				
				if (r > icon.windowWidth) {
					r = icon.windowWidth;
					l = r - v.getWidth();
				}
	 
				if (t < 0) {
					t = 0;
					b = t + v.getHeight();
				}
	 
				if (b > icon.windowHeight) {
					b = icon.windowHeight;
					t = b - v.getHeight();
				}
	 
				v.layout(l, t, r, b);
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				
				break;
			case MotionEvent.ACTION_UP:
				// A tap means the finger ended within 10 pixels of the press on both axes;
				// pressing at (100,200) and last moving to (105,204) counts as a tap, and a press
				// with no move always does.
				if (Math.abs(lastX - downX) < 10 && Math.abs(lastY - downY) < 10) {
					icon.sendReport(35, -1);
					icon.setExpanded(activity, true);
					dragging = false;
				}
				
				TranslateAnimation animation = null;
				RelativeLayout.LayoutParams params = null;

            	// Slides from the current left position to x 0 in 50 ms, then the layout params
            	// pin the icon to the left edge at its current top.
            	animation = new TranslateAnimation(v.getLeft(),
            			0.0f,
            			0.0f,
            			0.0f);
            	animation.setDuration(50);
            	icon.iconView.setAnimation(animation);
            	
            	params = new RelativeLayout.LayoutParams(icon.iconWidth, icon.iconHeight);
            	params.leftMargin = 0;
            	params.topMargin = v.getTop();
            	
            	icon.iconView.setLayoutParams(params);
            	icon.iconView.setBackgroundDrawable(new BitmapDrawable(AdUtils.getBitmap(VideoContainer.getResourceUrl("floating_add_png"), false)));
				// Down and move consume the event; up and other actions return false.
				return false;
			default:
				return false;
			}
		} catch (Exception e) {
			AdLogger.log(e);
			return false;
		}

		// only reached while moving
		try {
			// Reached only through the move case's break, which swaps in the dragging image.
			icon.iconView.setBackgroundDrawable(new BitmapDrawable(AdUtils.getBitmap(VideoContainer.getResourceUrl("floating_add_move_png"), false)));
		} catch (Exception e) {
			AdLogger.log(e);
		}
		return result;
	}
}
