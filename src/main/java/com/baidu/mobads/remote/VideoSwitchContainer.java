/*
 * Adds an end card to a floating video view: a gray strip along the bottom holding a replay
 * button, with a logo above it. The card appears when playback completes or the close button is
 * pressed, and hides again on replay. installComponents must run before either event, because it
 * creates the logo and gives the strip the id that the logo's layout rules refer to. On first
 * display, the card loads the ad's picture, either as a GIF view cached by ad id or as a plain
 * image.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

class VideoSwitchContainer extends CloseButtonFloatView {
    protected RelativeLayout endCard;
    protected ImageView endCardLogo;
    protected ImageView replayButton;
    /**
     * Set by the first refreshGifView call that has an ad and never reset here, so the picture is
     * loaded into the card only once per container.
     */
    private boolean gifLoaded = false;

    /**
     * GIF views keyed by ad id, so a returning ad reuses its view instead of reading the GIF
     * again.
     */
    private Map<String, GifAnimView> gifViews = new HashMap<String, GifAnimView>();

    public VideoSwitchContainer(VideoFloatView parent) {
        super(parent);

        adStyle = VideoFloatView.AdType.VIEW_SWITCH;

        Context context = parent.getContext();

        endCard = new RelativeLayout(context);
        endCard.setBackgroundColor(0xffbfbfbf);
        // A tap anywhere on the card acts like the replay button.
        endCard.setOnClickListener(new ContainerClickListener(this));

        replayButton = new ImageView(context);
        URL logoUrl = VideoContainer.getResourceUrl("__videosdk_replay_btn");
        Bitmap replayBmp = AdUtils.getBitmap(logoUrl, false);
        BitmapDrawable logoBkg = new BitmapDrawable(replayBmp);
        // An alpha of 175 out of 255 keeps the replay button partly transparent over the card's
        // picture.
        logoBkg.setAlpha(175);
        replayButton.setBackgroundDrawable(logoBkg);
        replayButton.setOnClickListener(new ReplayClickListener(this));
    }

    /**
     * endCardLogo is created in loadLogo, so this method needs installComponents to have run. The
     * card and the video wrapper are always shown alternately.
     */
    private void setEndCardVisible(boolean visible) {
        if (visible) {
            endCard.setVisibility(VISIBLE);
            endCardLogo.setVisibility(VISIBLE);
            videoWrapper.setVisibility(GONE);
        } else {
            endCard.setVisibility(GONE);
            endCardLogo.setVisibility(GONE);
            videoWrapper.setVisibility(VISIBLE);
        }
    }

    private void refreshGifView() {
        if (videoAd != null && !gifLoaded) {
            gifLoaded = true;

            // Every cached GIF is hidden and stopped before the current ad's view is chosen.
            for (Map.Entry<String, GifAnimView> entry : gifViews.entrySet()) {
                entry.getValue().setVisibility(View.GONE);
                entry.getValue().stop();
            }

            if (videoAd.isGif()) {
                AdLogger.log(new Object[]{"test", "come into get gif view"});

                GifAnimView gifView;
                if (!gifViews.containsKey(videoAd.getId())) {
                    gifView = new GifAnimView(getContext(), new GifViewListener(this));

                    // Only the part after the last '/' of the picture address is passed to
                    // readGif, so a/b/ad.gif gives ad.gif.
                    int offset = videoAd.getPicUrl().lastIndexOf('/') + 1;
                    gifView.setGifData(AdUtils.readGif(false, getContext(), videoAd.getPicUrl().substring(offset)));

                    endCard.addView(gifView);
                    gifViews.put(videoAd.getId(), gifView);
                } else {
                    gifView = gifViews.get(videoAd.getId());
                    gifView.setVisibility(View.VISIBLE);
                    gifView.start();
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                params.setMargins(1, 1, 1, 1);
                gifView.setLayoutParams(params);

                ViewGroup.LayoutParams lp = endCard.getLayoutParams();
                // Sized to the card's layout size less 2, matching the 1 px margin on each side: a
                // 640x96 card gives 638x94. It reads the layout params set in installComponents.
                gifView.setSize(lp.width - 2, lp.height - 2);
            } else {
                @SuppressWarnings("deprecation")
                BitmapDrawable nativeBdrawable = new BitmapDrawable(videoAd.getPicUrl());
                ImageView img = new ImageView(getContext());
                img.setBackgroundDrawable(nativeBdrawable);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                params.setMargins(1, 1, 1, 1);
                endCard.addView(img, params);
            }

            // Keeps the replay button above the picture just added to the card.
            replayButton.bringToFront();
        }
    }

    @Override
    public void installComponents() {
        //replay button inside endCard
        int bWidth = (int) (container.width * 0.1f);
        RelativeLayout.LayoutParams replayParams = new RelativeLayout.LayoutParams(bWidth, bWidth);
        replayParams.rightMargin = 10;
        replayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        replayParams.addRule(RelativeLayout.CENTER_VERTICAL);
        endCard.addView(replayButton, replayParams);
        endCard.setVisibility(GONE);

        //endCard frame
        int width = container.width;
        int height = (int) (container.width * 0.15f);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(endCard, containerParams);
        // The id must be set before loadLogo, because the logo's ABOVE and ALIGN_LEFT rules refer
        // to it.
        endCard.setId(64457);

        //set default logo
        loadLogo();

        super.installComponents();
    }

    @Override
    public void onPlayComplete(boolean complete) {
        AdLogger.log("VideoSwitchContainer.playComplete");
        super.onPlayComplete(complete);
        setEndCardVisible(true);
        refreshGifView();
        // Only a completed play is logged; other calls just show the card.
        if (complete) {
            sendLog(false);
        }
    }

    @Override
    protected void relayVideo() {
        // The card is hidden before the superclass restarts playback, so the video wrapper is
        // visible again.
        setEndCardVisible(false);
        super.relayVideo();
        // 停留在视频图片之上
        closeLayout.bringToFront();
    }

    @Override
    public void closeBtnClicked() {
        super.closeBtnClicked();
        setEndCardVisible(true);
        refreshGifView();
        // Unlike onPlayComplete, closing always logs.
        sendLog(false);
    }

    public void loadLogo() {
        endCardLogo = new ImageView(getContext());

        String logoName = "__videosdk_tuiguang_logo";
        int actualWidth;
        // Both branches use the container width; only the asset differs. From 320 up, the standard
        // logo is scaled by width/640, so a 200x40 bitmap in a 480-wide container becomes 150x30.
        // Below 320, the _l asset keeps its own size.
        if (container.width >= 320) actualWidth = container.width;
        else {
            logoName = "__videosdk_tuiguang_logo_l";
            actualWidth = container.width;
        }

        URL logoUrl = VideoContainer.getResourceUrl(logoName);
        Bitmap logoBmp = AdUtils.getBitmap(logoUrl, false);

        int realWidth = logoBmp.getWidth();//source logo width
        int realHeight = logoBmp.getHeight();//source logo height
        if (logoName.equals("__videosdk_tuiguang_logo")) {
            // scale relative to a 640 px wide reference
            realWidth = actualWidth * realWidth / 640;
            realHeight = actualWidth * realHeight / 640;
        }

        BitmapDrawable logoBkg = new BitmapDrawable(logoBmp);
        logoBkg.setAlpha(255);
        endCardLogo.setBackgroundDrawable(logoBkg);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(realWidth, realHeight);
        logoParams.addRule(RelativeLayout.ABOVE, 64457);
        logoParams.addRule(RelativeLayout.ALIGN_LEFT, 64457);
        // The logo sits above the card's left edge and stays hidden until setEndCardVisible(true).
        addView(endCardLogo, logoParams);
        endCardLogo.setVisibility(View.GONE);

    }
}
