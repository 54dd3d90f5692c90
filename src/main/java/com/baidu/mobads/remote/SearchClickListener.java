/*
 * Click handler for a search query view: unless play stats are missing or the container is locked,
 * it counts a skip, marks playback paused and, when the network is available, hides the video and
 * opens a mobile search page for the view's text.
 */
package com.baidu.mobads.remote;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

class SearchClickListener implements View.OnClickListener {
    final TextView queryView;
    final VideoContainer owner;

    SearchClickListener(VideoContainer container, TextView view) {
        this.owner = container;
        this.queryView = view;
    }

    @Override
    public void onClick(View view) {
        // Nothing is counted or opened before play stats exist or while the container is locked.
        if (this.owner.playStats == null || this.owner.locked) {
            return;
        }
        this.owner.playStats.skipCount++;
        this.owner.state = VideoContainer.PlayState.PAUSE;
        if (AdManager.networkAvailable(this.owner.getContext())) {
            this.owner.hideVideoWrapper();
            List params = new ArrayList();
            params.add(new BasicNameValuePair("word", queryView.getText().toString() ));
            // The text becomes a URL-encoded "word" parameter in UTF-8, so spaces and non-ASCII
            // text survive; e.g. "a b" becomes word=a+b.
            String encoded = URLEncodedUtils.format(params, "utf-8");
            this.owner.openLandingPage(this.owner, "https://m.baidu.com/s?" + encoded);
        }
    }
}
