package com.selvolor.allbirdsoundsready;

import android.os.Handler;

/**
 * Runs a toggle every interval while running is set. Its owner posts task once and sets running;
 * the task posts itself again until running is cleared or it is removed from the handler.
 */
final class BlinkTimer {

    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable task;

    BlinkTimer(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
