/*
 * Pause-style container with a close button; both play completion and a close click set the
 * enclosing float view to GONE, which releases it when it still holds an ad.
 */
package com.baidu.mobads.remote;

class PauseFloatView extends CloseButtonFloatView {
    public PauseFloatView(VideoFloatView rootContainer) {
        super(rootContainer);
        this.adStyle = VideoFloatView.AdType.PAUSE;
    }

    @Override
    public void onPlayComplete(boolean succeeded) {
        super.onPlayComplete(succeeded);
        this.container.setVisibility(GONE);
    }

    @Override
    public void closeBtnClicked() {
        super.closeBtnClicked();
        this.container.setVisibility(GONE);
    }
}
