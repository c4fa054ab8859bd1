/*
 * Measures wall-clock milliseconds since construction or the last restart and logs labelled marks
 * through App.Log; the no-logs flag silences marks.
 */
package com.zalberex.towerraiders;

public class PerfTimer {
    String mName;
    long mStartTime;
    boolean mNoLogs = false;

    public PerfTimer(String name) {
        mName = name;
        mStartTime = System.currentTimeMillis();
    }
    public PerfTimer(String name, boolean nologs) {
        mName = name;
        mStartTime = System.currentTimeMillis();
        mNoLogs = nologs;
    }

    public void Restart() {
        mStartTime = System.currentTimeMillis();
    }

    public void Mark(String name) {
        if (!mNoLogs) {
            long stopTime = System.currentTimeMillis();
            App.Log("PerfTimer(" + mName + "): " + name + " at " + (stopTime - mStartTime));
        }
    }

    public void Start() {
        Restart();
    }

    public void Stop() {
        // Logs the elapsed time, then restarts so the next interval counts from here.
        Mark("Stop");
        Restart();
    }
}
