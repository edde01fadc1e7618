/*
 * Runs a task on the main looper at fixed INTERVAL_MS steps. start() clears any pending tick and
 * posts the first one for now. Each tick then runs the task and posts itself for the next planned
 * time. stop() clears the running flag and removes the pending tick.
 */
package com.NorsaVel;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a task on the main thread every INTERVAL_MS from start() until stop(). The screens use it
 * to blink the current time while playback is paused.
 */
public class BlinkHandler extends Handler
{
    static final long INTERVAL_MS = 500;

    private final Runnable task;
    private boolean running;
    private long nextTime;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick that still runs after stop() returns without running the task or posting
            // itself again.
            if (!running)
                return;
            task.run();
            // Scheduled from the planned time, not from now, so the interval does not drift.
            nextTime += INTERVAL_MS;
            postAtTime(this, nextTime);
        }
    };

    public BlinkHandler(Runnable task)
    {
        // The main looper makes the task run on the UI thread, whichever thread builds the
        // handler.
        super(Looper.getMainLooper());
        this.task = task;
    }

    /**
     * Runs the task now and then at each interval. Calling it again while running restarts the
     * timing rather than adding a second series.
     */
    public void start()
    {
        // Removing the pending tick first leaves only one series of ticks.
        removeCallbacks(tick);
        running = true;
        // postAtTime counts in uptimeMillis, so the base must come from the same clock. With a
        // base of 1000, ticks fall at 1000, 1500, 2000 and so on.
        nextTime = SystemClock.uptimeMillis();
        postAtTime(tick, nextTime);
    }

    public void stop()
    {
        running = false;
        removeCallbacks(tick);
    }
}
