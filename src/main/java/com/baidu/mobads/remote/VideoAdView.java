/*
 * Shows a video ad as a full-screen overlay on the host Activity's decor view, and tears it down
 * again. loadVideoAd drives the flow: a non-null ad creates a fresh VideoPlayerView, attaches the
 * overlay, makes the window full screen and reports onVideoStart, while a null ad releases the
 * view. Window visibility changes pause, stop or resume the player. Setting the view GONE releases
 * it, which detaches the overlay, restores the full-screen flag and reports onVideoFinish. The
 * Context must be an Activity, since every window access casts it.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;

class VideoAdView extends RelativeLayout {
    private VideoAd videoAd;
    /**
     * Created anew by each initContainer call and set to null by releaseView; several methods skip
     * their work while it is null.
     */
    private VideoPlayerView container;
    View.OnClickListener clickListener;
    /**
     * True when the window was already full screen before showing, so releaseView leaves the flag
     * as it found it.
     */
    private boolean wasFullscreen;

    {
        videoAd = null;
        wasFullscreen = true; // a view released before it is shown leaves the window's flags alone
        clickListener = new VideoAdViewClickListener(this);
    }

    protected VideoAdView(Context context) {
        super(context);
        super.setBackgroundColor(VideoPlayerView.BACKGROUND_COLOR);
        AdLogger.log("VideoAdView.VideoAdView");
    }

    private void initContainer() {
        AdLogger.log("VideoAdView.initContainer");
        container = new VideoPlayerView(this);
        container.init();
    }

    private void showVideoAds() {
        AdLogger.log("VideoAdView.showVideoAds");
        if (hasVideoAd()) {
            Window window = ((Activity) getContext()).getWindow();
            ViewGroup totalView = (ViewGroup) window.getDecorView();
            AdLogger.log(new Object[]{"VideoAdView.showVideoAds:totalView.getChildCount() is:", totalView.getChildCount()});
            // Scans only the decor view's direct children. A second call on an already attached
            // overlay returns before adding or resetting anything.
            for (int i = 0; i < totalView.getChildCount(); i++) {
                if (totalView.getChildAt(i) == this) {
                    AdLogger.warn("VideoAdView.showVideoAds: add video view again, not add");
                    return;
                }
            }
            totalView.addView(this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (videoAd != null) {
                container.setVideoAd(videoAd);
            }
            setVisibility(VISIBLE);
            // Records whether this view set the flag; releaseView clears it only in that case.
            if ((((Activity) getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                wasFullscreen = false;
                ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                wasFullscreen = true;
            }
            requestFocus();
            setOnClickListener(clickListener);
        }
    }

    private void releaseView() {
        AdLogger.log("VideoAdView.releaseView");
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(this);
        videoAd = null;
        if (container != null) {
            container.release();
            container = null;
        }
        removeAllViews();
        if (!wasFullscreen) {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Notifies only when an AdView exists for this Context. A null ad passed to loadVideoAd
        // also ends here, so onVideoFinish fires even when nothing was shown.
        if (AdView.getInstance(getContext()) != null) {
            AdView.getInstance(getContext()).getContainer().getListener().onVideoFinish();
        }
    }

    protected void loadVideoAd(VideoAd videoAd) {
        AdLogger.log("VideoAdView.loadPositionAndSize");
        this.videoAd = videoAd;
        if (this.videoAd == null) {
            AdLogger.log("VideoAdView.loadPositionAndSize: videoAd=null");
            releaseView();
        } else {
            // initContainer must come before showVideoAds, which hands the ad to the container
            // created here.
            initContainer();
            showVideoAds();
            if (AdView.getInstance(getContext()) != null) {
                AdView.getInstance(getContext()).getContainer().getListener().onVideoStart();
            }
        }
    }

    public void setMuted(boolean mute) {
        // Muting saves the current music volume to private preferences and sets it to 0. Unmuting
        // restores the saved value only while the volume is still 0: volume 7, then mute, saves 7
        // and sets 0, and unmute sets 7. Nothing changes at unmute if the volume is above 0 or no
        // positive value was saved (the default is -1).
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences sp = getContext().getSharedPreferences("__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        AdLogger.log(new Object[]{"test", "Current Volume:" + vol});
        if (mute) {
            // A zero volume is not saved, so muting twice keeps the earlier level.
            if (vol > 0) sp.edit().putInt("volumeBeforeMuted", vol).commit();
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else if (vol == 0) {
            int vb4m = sp.getInt("volumeBeforeMuted", -1);
            if (vb4m > 0) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vb4m, 0);
            }
        }
    }

    protected boolean hasVideoAd() {
        return videoAd != null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AdLogger.log("VideoAdView.dispatchKeyEvent");

        // 过滤menu/search/back键
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keycode = event.getKeyCode();
            // Only ACTION_DOWN is filtered, so key-up events still reach super. Because && binds
            // tighter than ||, each key is blocked only when its own ALLOW flag is false.
            if (KeyEvent.KEYCODE_MENU == keycode && !VideoPlayerView.ALLOW_MENU
                    || KeyEvent.KEYCODE_SEARCH == keycode && !VideoPlayerView.ALLOW_SEARCH
                    || KeyEvent.KEYCODE_BACK == keycode && !VideoPlayerView.ALLOW_BACK) {
                AdLogger.log("VideoAdView.dispatchKeyEvent: in(back,search,menu),don't act");
                return true; // means done.
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        AdLogger.log("VideoAdView.onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        AdLogger.log(new Object[]{"VideoAdView.onWindowVisibilityChanged", String.format("visibility: %s dim(%d, %d)", visibility, getWidth(), getHeight())});
        // VISIBLE resumes the player, GONE pauses and then stops it, and INVISIBLE changes
        // nothing. Without an ad or a container the call is ignored.
        if (hasVideoAd() && container != null) {
            if (visibility == VISIBLE) {
                container.resume();
            } else if (visibility == GONE) {
                container.pause();
                container.stop();
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Forwards the color to the player instead of painting this layout, which is why the
        // constructor calls super directly. Without an ad or a container the call is ignored.
        if (!hasVideoAd() || container == null) {
            return;
        }
        container.setBackgroundColor(color);
    }

    @Override
    public void setVisibility(int visibility) {
        AdLogger.log("VideoAdView.setVisibility:" + visibility);

        // Only an actual change does work. With an ad loaded, the new value goes through the
        // window-visibility handling, and GONE also releases the view.
        if (getVisibility() != visibility) {
            AdLogger.log("VideoAdView.setVisibility--start change visibility");
            super.setVisibility(visibility);
            if (hasVideoAd()) {
                onWindowVisibilityChanged(visibility);
                if (visibility == GONE) {
                    releaseView();
                }
            }
        }
    }
}
