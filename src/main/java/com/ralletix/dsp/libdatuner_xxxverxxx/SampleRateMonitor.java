/*
 * addSamples does nothing until setFailureAction arms the monitor with 60000 ms of remaining
 * checking time. The first call after arming only restarts the window. After that, each window of
 * at least 8 s is compared with the expected rate and its duration is subtracted from the
 * remaining time, which allows roughly eight windows. A window that deviates brings a toast on the
 * UI thread. A third consecutive one posts the failure action there instead, and a good window
 * clears the count.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.os.SystemClock;

import com.ralletix.dsp.datuner_xxxverxxx.DaTunaTuner;

// Watches the rate at which microphone samples arrive and runs a failure action on the UI thread
// when the measured rate deviates from the expected rate in several consecutive evaluation windows.

public class SampleRateMonitor {
    
    private final int expectedRate;                         // samples per second
    /**
     * Uptime is truncated to int, but subtracting two such values still gives the right duration
     * across a wraparound.
     */
    private int windowStart;
    private long sampleCount;
    private int retryCount;
    private Runnable failureAction;
    private boolean started;            // the first call after arming only resets the measurement window
    private int warmupRemaining;
    
    public SampleRateMonitor(int expectedSampleRate) {      // rate in samples per second
        this.expectedRate = expectedSampleRate;
    }
    
    public void reset() {
        windowStart = (int)SystemClock.uptimeMillis();
        sampleCount = 0;
        retryCount = 0;
        started = false;
    }
    
    public void addSamples(int samplesAdded) {
        int curTime = (int)SystemClock.uptimeMillis();
        sampleCount += samplesAdded;
        
        if (warmupRemaining > 0) {
            if (!started) {
                // reset also discards the samples just added, so the first batch does not bias the
                // first window.
                reset();
                started = true;
            }
            else {
                final int evaluationIntervalMillis = 8000;

                int windowDuration = curTime - windowStart;
                if (windowDuration >= evaluationIntervalMillis) {

                    warmupRemaining -= windowDuration;
                    // For example, at an expected 44100 Hz, 320000 samples in 8000 ms gives 40000
                    // per second. That is a deviation of 4100, or about 9.3%.
                    float measuredRate = 1000.0f * sampleCount / windowDuration;
                    float rateDeviation = Math.abs(expectedRate - measuredRate);
                    float relativeDeviation = rateDeviation*100/expectedRate;
                    final float relativeDeviationPercentThreshold = 7.2312527f;
                    if (relativeDeviation >= relativeDeviationPercentThreshold) {
                        retryCount++;
                        final int maxRetries = 3;
                        // After the third consecutive bad window the count restarts and reset
                        // clears started, so the next call begins a fresh window. If no
                        // DaTunaTuner instance exists, the action is not run.
                        if (retryCount >= maxRetries) {
                            retryCount = 0;
                            DaTunaTuner mainActivity = DaTunaTuner.getInstance();
                            if (mainActivity != null) {
                                reset();
                                mainActivity.runOnUiThread(failureAction);
                            }
                        } else {
                            DaTunaTuner mainActivity = DaTunaTuner.getInstance();
                            if (mainActivity != null) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // retryCount is read when the toast runs, so it can
                                            // show a later value.
                                            DbgLog.showShortToast("Mic failure", " at " + expectedRate + "Hz" + ", retry #" + retryCount);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        retryCount = 0;
                    }
                    windowStart = curTime;
                    sampleCount = 0;
                }
            }
        }
            
    } // -- addSamples
    
    public void setFailureAction(Runnable action) {
        this.failureAction = action;
        // 20 * 3000 = 60000 ms, which the max with 36000 keeps unchanged.
        this.warmupRemaining = 20 * 3000;
        
        // monitor for at least 36 seconds
            this.warmupRemaining = Math.max(36000, this.warmupRemaining);
    }
    
    public int getExpectedRate() {
        return expectedRate;
    }
    
} // -- class SampleRateMonitor
