/*
 * Toggles the container's sound on each click: the owner's enabled flag flips, the volume button
 * gets the off or on icon at alpha 175, and the float view mutes or restores the music stream. The
 * icon and mute call follow the flag alone, not the stream's current volume.
 */
package com.baidu.mobads.remote;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.baidu.mobads.remote.util.AdUtils;

class VolumeClickListener implements View.OnClickListener {
    final VideoContainer owner;

    VolumeClickListener(VideoContainer container) {
        this.owner = container;
    }

    @Override
    public void onClick(View view) {
        if (this.owner.enabled) {
            this.owner.enabled = false;
            Bitmap bitmap = AdUtils.getBitmap(VideoContainer.getResourceUrl("__videosdk_volumeoff_btn"),
                                      false);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setAlpha(175);
            this.owner.volumeView.setBackgroundDrawable(drawable);
            // Muting through VideoFloatView.setMuted saves the current volume so the next unmute
            // can restore it.
            this.owner.container.setMuted(true);
        } else {
            this.owner.enabled = true;
            Bitmap bitmap = AdUtils.getBitmap(VideoContainer.getResourceUrl("__videosdk_volumeon_btn"),
                                      false);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setAlpha(175);
            this.owner.volumeView.setBackgroundDrawable(drawable);
            // Unmuting restores the saved volume only if the stream is still at 0.
            this.owner.container.setMuted(false);
        }
    }
}
