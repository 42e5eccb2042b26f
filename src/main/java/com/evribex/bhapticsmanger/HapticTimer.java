/*
 * Repeats a callback every 40 ms on a single-thread executor while a running flag is set. start
 * arms the first run and each run reschedules itself. stop only clears the flag, so the already
 * pending run returns without calling back.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.utils.LogUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HapticTimer implements Runnable {

    public static final String TAG = LogUtils.makeLogTag(HapticTimer.class);
    private static final int INTERVAL = 40;
    private Callback callback;
    private ScheduledThreadPoolExecutor exec;
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public HapticTimer(Callback callback) {
        this.callback = callback;
        exec = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * run that job
     */
    @Override
    public synchronized void run() {

        if (!isRunning.get()) {
            return;
        }

        // The flag is checked again after the callback because the callback itself may call stop.
        callback.onCheck();
        if (isRunning.get()) {
            exec.schedule(this, INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void start() {

        // Calling start while already running schedules nothing more.
        if (isRunning.get()) {
            return;
        }

        isRunning.set(true);
        exec.schedule(this, INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        isRunning.set(false);
    }

    public interface Callback {
        void onCheck();
    }

}
