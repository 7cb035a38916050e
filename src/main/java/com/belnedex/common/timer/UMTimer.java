/*
 * Process-wide registry of named timers that post to a main-thread Handler. startTimer stops any
 * timer of the same name, stores a new Runnable under that name and posts it; each run reposts
 * itself until its count is used up. stopTimer removes the name and its pending post, and
 * isRunning reports whether a name is stored.
 */
package com.belnedex.common.timer;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers on the main thread. A name started again replaces its timer.
 */
public class UMTimer {
    public interface UMTimerOutListener {
        void UMTimeOut(String strTimerName);
    }

    private static UMTimer s_instance;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> m_timers = new HashMap<String, Runnable>();

    public static synchronized UMTimer getInstance() {
        if (s_instance == null) {
            s_instance = new UMTimer();
        }
        return s_instance;
    }

    /** Fires every ms milliseconds until stopped. */
    public void startTimer(String name, long ms, UMTimerOutListener listener) {
        startTimer(name, ms, 0, listener);
    }

    /** Fires count times, every ms milliseconds; a count of 0 repeats until stopped. */
    public synchronized void startTimer(final String name, final long ms, final int count,
            final UMTimerOutListener listener) {
        stopTimer(name);
        Runnable timer = new Runnable() {
            int m_left = count;

            @Override
            public void run() {
                synchronized (UMTimer.this) {
                    // A Runnable that is no longer the one stored for its name was stopped or
                    // replaced, so it ends without reposting or calling the listener.
                    if (m_timers.get(name) != this) {
                        return;
                    }
                    // With count 3 the runs leave 2, 1 and then 0, so the third run removes the
                    // name and does not repost; a count of 0 never enters this branch and repeats.
                    if (count > 0 && --m_left == 0) {
                        m_timers.remove(name);
                    } else {
                        m_handler.postDelayed(this, ms);
                    }
                }
                // Called after the lock is released, so a slow listener does not hold up
                // startTimer or stopTimer calls from other threads.
                listener.UMTimeOut(name);
            }
        };
        m_timers.put(name, timer);
        m_handler.postDelayed(timer, ms);
    }

    public synchronized void stopTimer(String name) {
        Runnable timer = m_timers.remove(name);
        if (timer != null) {
            m_handler.removeCallbacks(timer);
        }
    }

    public synchronized boolean isRunning(String name) {
        return m_timers.containsKey(name);
    }
}
