/*
 * Refreshes the owner's countdown text from the remaining play time and cancels the owner's timer
 * once the video view is gone or the countdown reaches zero.
 */
package com.baidu.mobads.remote;

import android.text.Html;

class CountdownUpdater implements Runnable {
    final CountdownTask task;

    CountdownUpdater(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if(this.task.owner.videoView == null) {
            if(this.task.owner.timer != null) {
                this.task.owner.timer.cancel();
            }
        } else if (this.task.owner.duration > 0) {
            // Whole seconds left, truncated; e.g. duration 15000 ms at position 6500 ms gives 8.
            int seconds = (this.task.owner.duration -
                           this.task.owner.videoView.getCurrentPosition()) / 1000;
            if(seconds <= 0) {
                if(this.task.owner.timer != null) {
                    this.task.owner.timer.cancel();
                    this.task.owner.timer = null;
                }
            } else {
                // Single digits get a leading zero, so 8 shows as "08"; here the format receives a
                // string, in the other branch an int.
                if (seconds < 10 && seconds > 0) {
                    this.task.owner.countdownView.setText(
                        Html.fromHtml(String.format(this.task.owner.countdownFormat, "0" + seconds)));
                } else {
                    this.task.owner.countdownView.setText(
                        Html.fromHtml(String.format(this.task.owner.countdownFormat, seconds)));
                }
            }
        } else {
            // With no known duration, 0 is shown and the timer keeps running, so later ticks can
            // pick up a duration once it is set.
            this.task.owner.countdownView.setText(Html.fromHtml(String.format(this.task.owner.countdownFormat, 0)));
        }
    }
}
