/*
 * Adds a close button on top of the video once the base top layer exists: the close bitmap is
 * loaded at alpha 175, scaled to the video size and placed in a tappable layout pinned to the
 * top-right of the view with id 64455. A click first reports the close to the float view's
 * callback, then runs closeBtnClicked, which subclasses extend.
 */
package com.baidu.mobads.remote;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdUtils;

class CloseButtonFloatView extends VideoContainer implements View.OnClickListener {
    protected RelativeLayout closeLayout;
    protected ImageView closeImage;
    public CloseButtonFloatView(VideoFloatView viewParent) {
        super(viewParent);
        this.closeImage = new ImageView(this.getContext());
        this.closeLayout = new RelativeLayout(getContext());
        closeLayout.setOnClickListener(this);
    }

    @Override
    public boolean addTopLayerView() {
        // The button is added only when the base class added the top layer; either way the method
        // reports true.
        if(super.addTopLayerView() == true) {
            Bitmap bitmap = AdUtils.getBitmap(
                getResourceUrl("__videosdk_close_btn"), false);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setAlpha(175);
            this.closeImage.setBackgroundDrawable(drawable);
            // Scales the icon by videoSize/800; e.g. videoSize 400 with a 40px bitmap gives 20,
            // while videoSize 200 gives 10, which is raised to the 16 minimum.
            int size = videoSize * bitmap.getWidth() / 800;
            if(size < 16) { // 最小尺寸 16
                size = 16;
            }
            // 右上角关闭按钮
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(size, size);
            rl.setMargins(10, 10, 10, 10);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.closeLayout.addView(closeImage,
                    rl);
            // The outer layout is 20 larger than the icon, matching the 10px margins on each side,
            // so the tap area is bigger than the visible icon.
            rl = new RelativeLayout.LayoutParams(size + 20, size + 20);
            // 对齐到 id 为 64455 的视频区域
            rl.addRule(RelativeLayout.ALIGN_TOP, 64455);
            rl.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
            this.videoWrapper.addView(closeLayout,
                    rl);
        }
        return true;
    }
    
    @Override
    public void onClick(View v) {
    	container.getCallback().onVideoClickClose();
    	closeBtnClicked();
    }
}
