/*
 * Plays one VideoAd inside a VideoFloatView, overlays a countdown bar and a logo on the video, and
 * records the viewer's actions in a ClickLog. The constructor builds the VideoView and routes its
 * touch, prepare, completion and error events to a VideoPlayerListener. installComponents attaches
 * the views, reset or setVideoAd loads a video, startPlay starts it, sizes the overlays and starts
 * a repeating countdown task, and toggle(false), closeBtnClicked or onPlayComplete stop it. The
 * PlayState field decides which statistics are written, locked blocks all statistic updates, and
 * sendLog hands the finished log to AdView's container once.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.net.URL;
import java.util.Date;
import java.util.Timer;

/*
 * a view container to play video; This is a RelativeLayout
 * VideoContainer -> RelativeLayout
 *             +-------------------
 *             | VideoView
 *             | countdownView
 *             | topLayer
 *             | volumeView
 *             | logoView
 */
class VideoContainer extends RelativeLayout {
    /**
     * Host view that receives this container and is hidden on a playback error.
     */
    protected VideoFloatView container;
    protected VideoAd videoAd;

    /**
     * Holds the VideoView and every overlay; overlays align to the VideoView through its id.
     */
    protected RelativeLayout videoWrapper;

    protected VideoView videoView;
    protected TextView countdownView;
    protected LinearLayout topLayer;
    protected RelativeLayout volumeWrapper;
    protected ImageView volumeView;
    protected ImageView logoView;

    private VideoPlayerListener playListener;

    /**
     * Overwritten in startPlay from the video size; the logo text in addLogo reuses it.
     */
    protected int textSize = 14;
	/**
	 * Chosen in startPlay, so addLogo must run after startPlay.
	 */
	protected String logoName;
	/**
	 * Holds one %s for the remaining time; startPlay swaps in an HTML form when the video is
	 * large.
	 */
	protected String countdownFormat = " %s ";

    /**
     * -1 until startPlay reads the player's duration in milliseconds; reset restores -1.
     */
    protected int duration = -1;
    /**
     * At most one countdown timer exists; every path that starts or stops it cancels the old one
     * first.
     */
    protected Timer timer;

    final Handler handler = new Handler();
    /**
     * Statistics for the current ad; null after sendLog until setVideoAd creates a new one.
     */
    protected ClickLog playStats;

    /**
     * Only the first counted click after reset records clickDuration.
     */
    private boolean firstClick = true;
    PlayState state = PlayState.UNPLAY;

    /**
     * Loads a bundled resource from the classpath under "/res/", not from Android resources.
     */
    public static URL getResourceUrl(String name) {
        return VideoContainer.class.getResource("/res/" + name);
    }

    /**
     * Must be set before setVideoAd, addTopLayerView and addLogo, which all dereference it.
     */
    protected VideoFloatView.AdType adStyle;

    enum PlayState {
        // video view not loaded
        UNPLAY,
        // set video info, prepare to play
        PREPARING,
        // playing
        PLAYING,
        // an error occurred
        ERROR,
        // paused
        PAUSE,
        // correctly closed
        CLOSE,
        // all videos played
        COMPLETE;
    }

    public VideoContainer(VideoFloatView container) {
        super(container.getContext());
        this.container = container;
        Context context = container.getContext();

        videoWrapper = new RelativeLayout(context);
        countdownView = new TextView(context);

        videoView = new VideoView(context);
        // 64455 is the anchor id used by the ALIGN_* rules in addTopLayerView and addLogo.
        videoView.setId(64455);

        countdownView.setText("    ");

        initPlayListener();
    }

    /**
     * While true, no statistic in playStats is changed.
     */
    boolean locked = false;
    /**
     * The video's shorter usable side in pixels, set in startPlay; the overlay sizes scale from
     * it.
     */
    protected int videoSize = 0;
    protected boolean enabled = true;

    private void setTimeCountVisible(boolean status) {
        AdLogger.log("VideoContainer.setTimeCountViewVisi(" + status + ")");
        if (status) {
            countdownView.setVisibility(View.VISIBLE);
        } else {
            countdownView.setVisibility(View.GONE);
        }
    }

    // install video view into the wrapper and this container
    public void installComponents() {
        AdLogger.log("VideoContainer.installComponents");

        // The video keeps its own size, centered in a wrapper that fills this container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        videoWrapper.addView(videoView, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);

        // add videoView to VideoContainer
        addView(videoWrapper, params);

        // add VideoContainer to container
        container.addView(this);
        // The wrapper takes the host's background color.
        videoWrapper.setBackgroundColor(container.backgroundColor);
    }

    // open landing page by set intent of AppActivity
    protected void openLandingPage(View view, String clkUrl) {
        AdLogger.log("VideoContainer.gotoLp");

        try {
            // Starts the activity by class name and passes the remote activity name and click URL
            // as extras; a failure is only logged.
            Intent it = new Intent();
            it.setClassName(getContext(), "com.baidu.mobads.AppActivity");
            it.putExtra("remote_activity", AppActivity.class.getName());
            it.putExtra("curl", clkUrl);
            getContext().startActivity(it);
        } catch (Exception e) {
            AdLogger.logError(e.getMessage());
            return;
        }
    }

    /*
	 * reset the VideoContainer before play
	 */
	public void reset(VideoAd video) {
		// duration and firstClick are cleared so a replay records a fresh click time; setVideoAd
		// then moves the state straight to PREPARING.
		state = PlayState.UNPLAY;
        duration = -1;
		firstClick = true;
		setVideoAd(video);
	}

    /*
	 * start the countdown timer if status is true; otherwise stop the timer
	 * and the playback and remove the video view
	 */
    public void toggle(boolean status) {
        AdLogger.log("VideoContainer.toggle(" + status + ")");

        // After releaseContainer there is no view to stop, so only the timer is cancelled.
        if (videoView == null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return;
        }

        if (status) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();
            // Runs the countdown task at once and then every 500 ms.
            timer.schedule(new CountdownTask(this), 0, 500);
        } else {
            // A forced close is recorded only while PLAYING and unlocked; PREPARING just becomes
            // PAUSE. closeDuration is in whole seconds, e.g. position 12345 ms gives 12.
            if (state.equals(PlayState.PLAYING) || state.equals(PlayState.PREPARING)) {
                if (playStats != null && state.equals(PlayState.PLAYING)) {
                    if (!locked) {
                        AdLogger.log("VideoContainer--->force close");
                        playStats.closed = true;
                        playStats.closeDuration = (videoView.getCurrentPosition() / 1000);
                    }
                }
                state = PlayState.PAUSE;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // The view is removed from the wrapper, and relayVideo must add it back before another
            // play.
            videoView.stopPlayback();
            videoWrapper.removeView(videoView);
        }
    }

    // set videoView's video path to start preparing to play
    /*
	 * set video to Ad, and set VideoView's video source
	 */
    public void setVideoAd(VideoAd ad) {
        AdLogger.log("VideoContainer.setVideoAd");

        state = PlayState.PREPARING;
        videoAd = ad;

        // A new ClickLog per ad starts the counts fresh; a constructor exception is ignored.
        try {
            playStats = new ClickLog(videoAd);
        } catch (Exception e) {
        }
        // The ad style is recorded as its enum ordinal.
        playStats.position = adStyle.ordinal();

        AdLogger.log(new Object[]{"video file path is:", this.videoAd.getVideoUrl()});
        videoView.setVideoPath(this.videoAd.getVideoUrl());
    }

    public void onPlayComplete(boolean complete) {
        AdLogger.log("VideoContainer.playComplete");

        // completed is recorded only for a natural end (complete true) and while unlocked; the
        // state becomes COMPLETE either way.
        state = PlayState.COMPLETE;
        if (playStats != null && complete) {
            if (!locked)
                playStats.completed = true;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Removes the finished video; relayVideo adds it back for a replay.
        if (videoWrapper != null && videoView != null)
            videoWrapper.removeView(videoView);

        setTimeCountVisible(false);
    }

    /*
     * add a topLayer above video view
     */
    public boolean addTopLayerView() {
        AdLogger.log("VideoContainer.addTopLayerView");
        // Built once; later calls return false and leave the existing bar alone.
        if (topLayer != null)
            return false;

        topLayer = new LinearLayout(getContext());
        // Black with alpha 0x7F, about half transparent.
        topLayer.setBackgroundColor(0x7F000000);

        topLayer.addView(this.countdownView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        topLayer.setGravity(Gravity.CENTER_VERTICAL);
        topLayer.setId(64458);

        countdownView.setTextColor(0XBFFFFFFF);
        countdownView.setGravity(Gravity.CENTER);

        // Only interstitial ads get the separator and the volume button.
        if (this.adStyle.equals(VideoFloatView.AdType.INTERSTITIAL)) {
            LinearLayout split = new LinearLayout(getContext());
            split.setBackgroundColor(0x7F5E5E5E);
            LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT);
            splitParams.leftMargin = 2;
            topLayer.addView(split, splitParams);

            volumeView = new ImageView(getContext());
            volumeWrapper = new RelativeLayout(getContext());
            Bitmap volumeBtn = AdUtils.getBitmap(getResourceUrl("__videosdk_volumeon_btn"), false);
            BitmapDrawable volumeDraw = new BitmapDrawable(volumeBtn);
            volumeDraw.setAlpha(175);
            volumeView.setBackgroundDrawable(volumeDraw);

            // Scales the button with the video, e.g. videoSize 480 and a 60-pixel bitmap give
            // 480*60/800 = 36, with a floor of 16.
            int volumeSize = videoSize * volumeBtn.getWidth() / 800;
            if (volumeSize < 16) volumeSize = 16;
            RelativeLayout.LayoutParams volParams = new RelativeLayout.LayoutParams(volumeSize, volumeSize);
            volParams.addRule(CENTER_IN_PARENT);
            volumeWrapper.addView(volumeView, volParams);

            LinearLayout.LayoutParams volumeWrapperParams = new LinearLayout.LayoutParams(volumeSize, volumeSize);
            volumeWrapperParams.leftMargin = 2;
            volumeWrapperParams.rightMargin = 2;
            topLayer.addView(volumeWrapper, volumeWrapperParams);
            // The whole bar, not just the icon, receives the volume click.
            topLayer.setOnClickListener(new VolumeClickListener(this));
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the bar to the video's top-left corner.
        layoutParams.addRule(ALIGN_TOP, 64455);
        layoutParams.addRule(ALIGN_LEFT, 64455);

        videoWrapper.addView(this.topLayer, layoutParams);
        return true;
    }

    /*
	 * bind onTouch, onCompletion, onError and onPrepared listeners to VideoView
	 */
    public void initPlayListener() {
        playListener = new VideoPlayerListener();
        AdLogger.log("VideoContainer.setVideoPlayListener");
		playListener.setContainer(this);
        videoView.setOnTouchListener(playListener);
		videoView.setOnCompletionListener(playListener);
		videoView.setOnErrorListener(playListener);
        videoView.setOnPreparedListener(playListener);
    }

    /*
	 * respond to click/touch event for video
	 */
    public boolean clickVideo(boolean breset) {
        String dUrl = videoAd.getClickUrl();
        String phone = videoAd.getPhone();

        // With neither a click URL nor a phone number the click is ignored and nothing changes.
        if (dUrl.equals("") && phone.equals(""))
            return false;
        AdLogger.log("VideoContainer.clickVideo");

        if (playStats != null && !this.locked) {
            // breset true means the action is not counted as a user click.
            if (!breset) {
                playStats.clicks++;
                if (this.firstClick) {
                    this.firstClick = false;
                    // Click time in seconds: current position while playing, full duration after
                    // completion, else 0; e.g. 7500 ms while playing gives 7.
                    if (this.state.equals(PlayState.PLAYING))
                        playStats.clickDuration = videoView.getCurrentPosition() / 1000;
                    else if (this.state.equals(PlayState.COMPLETE))
                        playStats.clickDuration = this.duration / 1000;
                    else
                        playStats.clickDuration = 0;
                }
            }
        }

        // Set before the branches below, so even without a network the state is PAUSE, which
        // changeToVisible later treats as completion.
        state = PlayState.PAUSE;

        AdLogger.log(new Object[]{"VideoContainer.clickVideo, clickUrl is:", this.videoAd.getClickUrl()});
        // A click URL takes priority over the phone number.
        if (!this.videoAd.getClickUrl().equals("") ) {

            if (AdManager.networkAvailable(getContext())) {
                hideVideoWrapper();
                openLandingPage(this, this.videoAd.getClickUrl());
            }
        } else if (!this.videoAd.getPhone().equals("")) {
            hideVideoWrapper();
            AdUtils.callPhone(getContext(), this.videoAd.getPhone());
            if (playStats != null && !locked) {
                if (!breset)
                    playStats.fromPhone = true;
            }
        }

        // Always returns false, including when an action was taken.
        return false;
    }

    // start play after preparation, start timer to update count down time
    public void startPlay() {
        AdLogger.log("VideoContainer.startPlay");

        state = PlayState.PLAYING;

        // startTime is written only once per ClickLog, so a later startPlay keeps the first start.
        if (playStats != null)
            if (playStats.startTime == 0 && !locked)
                playStats.startTime = new Date().getTime();

        videoView.start();
        // Read right after start; used as the click time once playback is COMPLETE.
        duration = videoView.getDuration();
        int vWidth = videoView.getWidth();
        int vHeight = videoView.getHeight();

        AdLogger.log(new Object[]{"test", "videoView[getDuration:" + videoView.getDuration() + " getHeight:" + vHeight + " getWidth:" + vWidth + "]"});

        // Uses width unless it exceeds twice the height: 1280x540 gives 540, 640x480 gives 640.
        if (vWidth > vHeight * 2) {
            videoSize = vHeight;
        } else {
            videoSize = vWidth;

        }

        // Videos of 320 pixels or more get the larger logo and a longer HTML countdown text.
        if (videoSize >= 320) {
            logoName = "__videosdk_tuiguang_logo";
			countdownFormat = "&nbsp;广告剩余 <font color=\"red\">%s</font> 秒 ";
        } else {
            logoName = "__videosdk_tuiguang_logo_l";
			countdownFormat = "&nbsp;%s ";
        }

        AdLogger.log(new Object[]{"The default text Size is:", countdownView.getTextSize()});

        DisplayMetrics dm = AdManager.getMetrics(getContext());
        AdLogger.log("VideoContainer", "density is:", dm.density);

        // setTextSize takes scaled pixels by default, so the pixel size is divided by density;
        // e.g. videoSize 960 and density 2 give 28 then 14, with a floor of 10.
        this.textSize = videoSize * 28 / 960;
        this.textSize = (int) (this.textSize / dm.density);
        this.textSize = this.textSize >= 10 ? this.textSize : 10;

        AdLogger.log(new Object[]{"The set text Size is:", this.textSize});
        this.countdownView.setTextSize(this.textSize);

        // Both overlay builders return early if already built, so a repeated startPlay adds
        // nothing twice.
        addTopLayerView();
        addLogo();

        // Starts the countdown timer now that the video is playing.
        toggle(true);
    }

    public void sendLog(boolean bResetVideoAd) {
        if (playStats != null) {
            AdLogger.log("VideoContainer.sendLog");

            // playStats is cleared after serializing, so each log is sent at most once.
            String clickLog = playStats.toJson();
            playStats = null;

            AdLogger.log("Click Log Str is:" + clickLog);

            // The log goes to AdView's container only when an instance is available; otherwise it
            // is dropped.
            if (AdView.getInstance(getContext()) != null)
                AdView.getInstance(getContext()).getContainer().onVideoPlayEnd(clickLog);
        }
    }

	public void addLogo() {
		// Built once; relayVideo relies on logoView being non-null.
		if (logoView != null)
            return;

        int logoWidth;
        int logoHeight;
        // Non-interstitial ads get a single logo image at the video's bottom-left.
        if (!adStyle.equals(VideoFloatView.AdType.INTERSTITIAL)) {

            logoView = new ImageView(getContext());
            Bitmap img = AdUtils.getBitmap(getResourceUrl(logoName), false);

            logoWidth = img.getWidth();
            logoHeight = img.getHeight();

            // Only the large logo scales with the video, e.g. videoSize 480 and a 100x40 image
            // give 75x30; the small one keeps its bitmap size.
            if (logoName.equals("__videosdk_tuiguang_logo")) {
                logoWidth = videoSize * img.getWidth() / 640;
                logoHeight = videoSize * img.getHeight() / 640;
            }

            BitmapDrawable logo = new BitmapDrawable(img);
            logo.setAlpha(255);
            logoView.setBackgroundDrawable(logo);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
            params.addRule(ALIGN_BOTTOM, 64455);
            params.addRule(ALIGN_LEFT, 64455);

            videoWrapper.addView(logoView, params);
        } else {

            // Interstitial ads get a bar with a small logo, the summary text and a second image at
            // the bottom-right.
            logoView = new ImageView(getContext());
            Bitmap img = AdUtils.getBitmap(getResourceUrl("__videosdk_littlelogo"), false);
            BitmapDrawable logo = new BitmapDrawable(img);

            logoView.setBackgroundDrawable(logo);
            logoView.setId(100);

            TextView txt = new TextView(getContext());

            String sk = videoAd.getSummary();
            // A missing summary falls back to a fixed text.
            if (sk == null)
                sk = "示例品牌";
            int count = sk.length();
			// Pads to at least 8 characters with spaces, e.g. "abc" gets 5 spaces; longer text is
			// unchanged.
			if (count < 8) {
				for (int i = count; i < 8; i++) {
					sk += " ";
				}
			}

            AdLogger.log("VideoContainer", "sum of sk:", sk.length());

            txt.setTextSize(this.textSize);
            txt.setText(sk);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setTextColor(0XFF333333);

            ImageView yixiaView = new ImageView(getContext());
            Bitmap yixiaImg = AdUtils.getBitmap(getResourceUrl("__videosdk_baiduyixia"), false);
            // Scaled by videoSize/960, like logoSize below.
            int yixiaWidth = this.videoSize * yixiaImg.getWidth() / 960;
            int yixiaHeight = this.videoSize * yixiaImg.getHeight() / 960;
            yixiaView.setBackgroundDrawable(new BitmapDrawable(yixiaImg));

            LinearLayout searchTxtLayer = new LinearLayout(getContext());
            searchTxtLayer.setGravity(Gravity.CENTER_VERTICAL);

            searchTxtLayer.setBackgroundColor(0XFFFFFFFF);

            int logoSize = img.getWidth() * videoSize / 960;
            LinearLayout logoViewWarppers = new LinearLayout(getContext());
            logoViewWarppers.setGravity(Gravity.CENTER);
            AdLogger.log("VideoContainer", "miniWidth is:", logoSize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoViewWarppers.setPadding(2, 2, 2, 2);
            logoViewWarppers.addView(logoView, params);
            // The logo box is a square two pixels smaller than the second image's height, so the
            // bar lines up with it.
            searchTxtLayer.addView(logoViewWarppers, new LinearLayout.LayoutParams(yixiaHeight - 2, yixiaHeight - 2));

            LinearLayout logoSplit = new LinearLayout(getContext());
            logoSplit.setBackgroundColor(0XFFC5C5C5);
            searchTxtLayer.addView(logoSplit, new LinearLayout.LayoutParams(1, logoSize + 4));

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, yixiaHeight - 2);
            params1.leftMargin = 2;
            searchTxtLayer.addView(txt, params1);

            LinearLayout searchLayer = new LinearLayout(getContext());
            searchLayer.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, yixiaHeight - 2);
            searchLayer.setPadding(1, 1, 0, 1);

            searchLayer.setBackgroundColor(0xff000000);
            searchLayer.addView(searchTxtLayer, params2);
            searchLayer.setId(102);

            // A local view, separate from the topLayer field that relayVideo brings to the front.
            LinearLayout topLayer = new LinearLayout(getContext());
            topLayer.setGravity(Gravity.CENTER_VERTICAL);
            topLayer.addView(searchLayer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, yixiaHeight));

            topLayer.addView(yixiaView, new LinearLayout.LayoutParams(yixiaWidth, yixiaHeight));
            // Clicking the bar passes the summary text view to SearchClickListener.
            topLayer.setOnClickListener(new SearchClickListener(this, txt));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_BOTTOM, 64455);
            layoutParams.addRule(ALIGN_RIGHT, 64455);
            layoutParams.rightMargin = 10;
            layoutParams.bottomMargin = 10;

            videoWrapper.addView(topLayer, layoutParams);
        }
    }

    // hide the container when playback fails
    public boolean onError() {
        // Marks the error in the statistics and hides the whole host view.
        state = PlayState.ERROR;
        if (playStats != null)
            playStats.errors = 1;
        container.setVisibility(View.GONE);
        return false;
    }

    // re-add the video view and play the video again
    protected void relayVideo() {
        // Needs startPlay to have run first, since topLayer and logoView are dereferenced below.
        AdLogger.log("VideoContainer.relayVideo");

        setTimeCountVisible(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        // Re-adds the view removed by toggle(false) or onPlayComplete; Android throws if a view is
        // added while it already has a parent.
        videoWrapper.addView(videoView, params);

        reset(videoAd);

        // The video was added after the overlays, so they are raised above it again.
        topLayer.bringToFront();
        logoView.bringToFront();
    }

    /*
     * stop playback and hide the video wrapper
     */
    public void hideVideoWrapper() {
        AdLogger.log("VideoContainer.hideVideoWrapper");
        // toggle(false) stops the timer and playback and removes the video view before the wrapper
        // is hidden.
        toggle(false);
        setTimeCountVisible(false);
        videoWrapper.setVisibility(View.GONE);
    }

    // stop player and close count down timer when click close btn
    public void closeBtnClicked() {
        AdLogger.log("VideoContainer.closeBtnClicked");

        // A close is recorded only when it interrupts PLAYING and the container is unlocked.
        if (playStats != null)
            if (state == PlayState.PLAYING) {
                if (!locked) {
                    playStats.closed = true;
                    playStats.closeDuration = videoView.getCurrentPosition() / 1000;
                }
            }

        // Set before hiding, so toggle(false) leaves CLOSE as is and does not record a second
        // close.
        state = PlayState.CLOSE;
        hideVideoWrapper();
    }

    protected PlayState getState() {
        return state;
    }

    // set timer and video view to null;
    public void releaseContainer() {
        AdLogger.log("VideoContainer.releaseContainer");

        // After this, toggle only cancels the timer, and methods that use videoView directly must
        // not be called.
        if (videoView != null)
            videoView = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /*
	 * called when the container becomes visible again; a paused video is
	 * handled as completed
	 */
    public void changeToVisible() {
        AdLogger.log("VideoContainer.changeToVisible");

        // A paused video, after a click or toggle(false), is passed to the player listener as
        // completed, with no player.
        if (state.equals(PlayState.PAUSE))
            playListener.onCompletion(null);
    }
}
