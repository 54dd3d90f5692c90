package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays a GIF, decoded with Movie, scaled to the size it is given; the listener hears of each
 * frame drawn. Playing starts when the data is set; stop() holds the current frame.
 */
class GifAnimView extends View {
    private final AnimationListener listener;
    private Movie movie;
    private int width;
    private int height;
    private boolean running;
    private long startTime;
    private int time;

    GifAnimView(Context context, AnimationListener listener) {
        super(context);
        this.listener = listener;
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setGifData(byte[] data) {
        movie = data == null ? null : Movie.decodeByteArray(data, 0, data.length);
        start();
    }

    void setSize(int w, int h) {
        width = w;
        height = h;
        invalidate();
    }

    void start() {
        running = true;
        startTime = SystemClock.uptimeMillis() - time;
        invalidate();
    }

    void stop() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) return;
        int duration = movie.duration();
        if (running) time = duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0;
        movie.setTime(time);
        int w = width > 0 ? width : getWidth();
        int h = height > 0 ? height : getHeight();
        canvas.save();
        if (movie.width() > 0 && movie.height() > 0)
            canvas.scale((float) w / movie.width(), (float) h / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        listener.onFrame();
        if (running) postInvalidateDelayed(20);
    }
}
