package com.taldetix.autostamper.camera;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

/**
 * The self-timer. start ticks once a second from the delay down to 0; the listener sees each
 * value, and the count stays marked as counting through the 0 tick so that a shot taken there is
 * a press during the count. cancel stops it and tells the listener.
 */
public class CountdownController {

    public interface Listener {
        void onTick(int countdown);

        void onStart();

        boolean isPaused();

        boolean isSoundEnabled();

        void onFinish();

        void onCancel();
    }

    private final Listener listener;
    private final Handler handler = new Handler();
    private int delay = 0;
    private int remaining = 0;
    private boolean counting = false;
    private ToneGenerator toneGenerator;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!counting) {
                return;
            }
            if (listener.isPaused()) {
                handler.postDelayed(this, 1000);
                return;
            }
            if (remaining > 0 && listener.isSoundEnabled()) {
                beep();
            }
            listener.onTick(remaining);
            if (remaining > 0) {
                remaining--;
                handler.postDelayed(this, 1000);
            } else if (counting) {
                counting = false;
                listener.onFinish();
            }
        }
    };

    public CountdownController(Listener listener) {
        this.listener = listener;
    }

    /** Delay in seconds; 0 turns the timer off. */
    public void setDelay(int seconds) {
        delay = seconds;
    }

    public boolean isEnabled() {
        return delay > 0;
    }

    public boolean isCounting() {
        return counting;
    }

    public void setCounting(boolean counting) {
        this.counting = counting;
    }

    public void start() {
        handler.removeCallbacks(tick);
        remaining = delay;
        counting = true;
        listener.onStart();
        tick.run();
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        if (counting) {
            counting = false;
            listener.onCancel();
        }
    }

    private void beep() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
    }
}
