/*
 * Each timer tick posts a CountdownUpdater to the owner's handler, so the view update runs there
 * instead of on the timer thread.
 */
package com.baidu.mobads.remote;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final VideoContainer owner;

    CountdownTask(VideoContainer container) {
        this.owner = container;
    }

    @Override
    public void run() {
        this.owner.handler.post(new CountdownUpdater(this));
    }
}
