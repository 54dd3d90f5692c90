/*
 * Root view that hosts one video ad. Its constructor maps the numeric type id to an AdType,
 * rejects a missing ad or a size below 120x90, builds the matching VideoContainer subclass,
 * installs its components and hands it the ad. Visibility changes drive the container: becoming
 * visible calls changeToVisible, while GONE hides the video wrapper, sends the log and then
 * releases the container and ad, after which hasVideo is false and those hooks do nothing. Events
 * are reported through the FloatViewCallback field, and background calls go to the container or
 * are dropped.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;

class VideoFloatView extends RelativeLayout {

    /*package*/ enum AdType {
        /**
         * The ids 2, 3 and 4 are the values the constructor's videoAdType argument is matched
         * against.
         */
        INTERSTITIAL(2), PAUSE(3), VIEW_SWITCH(4);
        private int typeId;

        private AdType(int typeId) {
            this.typeId = typeId;
        }

        public static AdType[] getAll() {
            // Returns a separate array of all constants, so changes by a caller don't affect the
            // enum.
            return AdType.values().clone();
        }

        public int getTypeId() {
            return typeId;
        }

        public String toString() {
            // Lower-case constant name, e.g. PAUSE prints as "pause".
            return super.toString().toLowerCase();
        }
    }

    /*package*/ interface FloatViewCallback {
        public void onVideoStart();
        public void onVideoError();
        public void onVideoStop();
        public void onVideoClickClose();
        public void onVideoClickAd();
        public void onVideoClickReplay();
    }

    /**
     * Width given at construction; the height is only checked, not kept.
     */
    protected int width = 0;
    private VideoAd videoAd = null;
    private VideoContainer container;
    private AdType adType;
    private FloatViewCallback callback = new VideoCallbackAdapter(this);
    /**
     * Right edge from the last changed layout; 0 means no layout has been seen yet.
     */
    private int layoutFlag = 0;
    
    protected int backgroundColor;

    /**
     * @param videoAdType  广告类型的 id
     * @throws Exception 广告为空或宽高不足时
     */
    public VideoFloatView(Context context, int videoAdType, final VideoAd info, int w, int h) throws Exception {
        // Defaults the background to 0x7f000000, an ARGB black with alpha 127 of 255.
        this(context, videoAdType, info,  w, h, 0x7f000000);
    }

    /**
     * @param videoAdType  广告类型的 id
     * @param backgroupdColor 背景
     * @throws Exception 广告为空或宽高不足时
     */
    public VideoFloatView(Context context, int videoAdType, final VideoAd info, int w, int h, int backgroupdColor) throws Exception {
        super(context);
        AdLogger.debug("VideoFloatView.VideoFloatView");
        // Linear search over the three types; the first matching id wins.
        for (AdType t : AdType.getAll()) {
            if (t.getTypeId() == videoAdType) {
                this.adType = t;
                break;
            }
        }

        if(adType == null) {
            AdLogger.debug("VideoFloatView mVideoAdType is null");
        }
        this.videoAd = info;
        // A missing ad or a size under 120x90 clears the view and aborts construction, so callers
        // must catch Exception; e.g. 320x80 fails on height.
        if(this.videoAd == null || w < 120 || h < 90) {
            AdLogger.error("baidu videoAd width/height is not enough: minWidth=120;minHeight=90");
            this.releaseView();
            throw  new Exception("width/height is not enough");
        }
        
        AdLogger.debug(new Object[]{"VideoFloatView.VideoFloatView: color value is:", this.backgroundColor});
        this.backgroundColor = backgroupdColor;
        
        width = w;
        AdLogger.debug("VideoFloatView.initContainer");
        switch(adType) {
            case INTERSTITIAL:
                container = new InterstitialFloatView(this);
                break;
            case PAUSE:
                container = new PauseFloatView(this);
                break;
            case VIEW_SWITCH:
                container = new VideoSwitchContainer(this);
                break;
            default:
                break;
        }
        container.installComponents();
        AdLogger.debug("VideoFloatView.showVideoAds");
        container.setVideoAd(this.videoAd);
        // setVisibility below acts only when the visibility actually changes.
        this.setVisibility(VISIBLE);
    }

    /**
     * Drops the ad first, so hasVideo turns false and later visibility and background calls skip
     * the container, then releases the container and removes all child views; a second call finds
     * container null and only clears children.
     */
    private void releaseView() {
        AdLogger.debug("VideoFloatView.releaseView");
        this.videoAd = null;
        if(container != null) {
            container.releaseContainer();
            container = null;
        }
        removeAllViews();
    }

    /**
     * Containers use this to report events to the app through VideoCallbackAdapter.
     */
    protected FloatViewCallback getCallback() {
        return this.callback;
    }

    /**
     * Mutes or restores the music stream. Muting saves the current volume in private preferences
     * unless it is already 0, so a second mute keeps the earlier level. Unmuting restores the
     * saved level only when the stream is at 0 and a positive value was saved; e.g. volume 7,
     * mute, unmute gives 7 again.
     */
    public void setMuted(boolean muted) {
        AudioManager mAm = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences preferences = getContext().getSharedPreferences(
                "__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
        int currentVolume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
        AdLogger.debug(new Object[]{"test", "Current Volume:"+currentVolume});
        if(muted) {
            // if set muted, save current volume (unless already muted) and set volume with 0 in AudioManager.
            if (currentVolume > 0) preferences.edit().putInt("volumeBeforeMuted", currentVolume).commit();
            mAm.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
        } else {
            if(currentVolume == 0) {
                // -1 marks that nothing was saved, which the check below skips.
                int volume = preferences.getInt("volumeBeforeMuted", -1);
                if(volume > 0) {
                    mAm.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
            }
        }
    }

    protected boolean hasVideo() {
        return this.videoAd != null;
    }

    @Override
    protected void onDetachedFromWindow() {
        AdLogger.debug("VideoFloatView.onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(changed) {
            if(this.layoutFlag != 0) { // 首次布局后再次改变布局时隐藏
            	AdLogger.debug(new Object[]{"test", "VideoFloatView:onLayout---用户自己控制旋转屏幕"});
                setVisibility(GONE);
            }
            // The right edge is stored instead of a flag, so a first layout with r equal to 0
            // leaves the flag at 0 and the next change still counts as the first.
            this.layoutFlag = r;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        AdLogger.debug(new Object[]{"VideoFloatView.onWindowVisibilityChanged", String.format("visibility: %s dim(%d, %d)", visibility,
                getWidth(), getHeight())});
        // After release hasVideo is false, so later window visibility changes no longer reach a
        // container.
        if (this.hasVideo() && container != null) {
            if (visibility == VISIBLE) {
                container.changeToVisible();
            } else if (visibility == GONE) {
                container.hideVideoWrapper();
                container.sendLog(false);
            }
        }
    }

    /**
     * Background drawables and resources are ignored; only setBackgroundColor reaches the
     * container.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
    }

    @Override
    public void setBackgroundResource(int resid) {
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors set after release or before an ad exists are dropped.
        if(this.hasVideo() && container != null) {
            container.setBackgroundColor(color);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        AdLogger.debug("VideoFloatView.setVisibility");
        if(this.getVisibility() != visibility) {
            super.setVisibility(visibility);
            if(this.hasVideo()) {
                this.onWindowVisibilityChanged(visibility);
                if(visibility == GONE) {
                    this.releaseView();
                }
            }
        }
    }

}
