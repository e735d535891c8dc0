package com.lorrimex.colorfulnails.jigsaw.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Counts the play time in seconds and reports it as "mm:ss" about once a second while running.
 * A pause keeps the count, and the next start goes on from it.
 */
public class PlayTimer {

    public interface TimerCallBack {
        /**
         * The timer ignores the returned value.
         */
        boolean updateTime(String time);
    }

    /**
     * Ticks run on the main thread, so the callback may update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallBack callback;
    private int seconds = 0;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The first report is "00:01", one second after start; 75 seconds reads "01:15".
            seconds++;
            if (callback != null)
                callback.updateTime(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // The tick reposts itself, and only pauseTimer's removeCallbacks ends the chain.
            handler.postDelayed(this, 1000);
        }
    };

    public void setCallback(TimerCallBack callback) {
        this.callback = callback;
    }

    public void startTimer() {
        // Without this guard a second start would run two chains and count twice as fast.
        if (!running) {
            running = true;
            // After a pause the part of a second already waited is dropped, and the next tick
            // comes a full second later.
            handler.postDelayed(tick, 1000);
        }
    }

    public void pauseTimer() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
