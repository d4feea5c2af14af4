/*
 * Keeps a process-wide handle to the application and counts the users currently active. Each
 * endUse starts a thread that sleeps three minutes. If that thread is still the latest one, has
 * not been cancelled and finds the count at zero, it calls the native tuner setup with -1
 * arguments and exits the process. beginUse cancels the pending thread.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.cyrolin.dsp.dspnative.NativeMethods;

public class MainApplication extends Application {
    /* Static members */
    private static MainApplication instance = null;
    
    private TimeoutThread timeoutThread = null;
    private Integer activeCount = 0;
    // Each update replaces the boxed activeCount, so the count is guarded by this fixed lock.
    private final Object activeCountLock = new Object();
    
    /* Methods */
    public static MainApplication getInstance() {
        return instance;
    }
    
    /**
     * The count is raised before the timer is cancelled, so a timer that wakes in between sees a
     * non-zero count.
     */
    public void beginUse() {
        synchronized (activeCountLock) {
            activeCount++;
        }
        if (timeoutThread != null) {
            timeoutThread.cancelTimeout();
        }
    }
    /**
     * A new thread replaces the reference on every call, so only the newest one can pass the
     * timeoutThread != this check.
     */
    public void endUse() {
        if (timeoutThread != null) {
            timeoutThread.stopTimeout();
        }
        timeoutThread = new TimeoutThread();
        synchronized (activeCountLock) {
            activeCount--;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("MainApplication", "onConfigurationChanged entered");
        super.onConfigurationChanged(newConfig);
        Log.d("MainApplication", "onConfigurationChanged exited");
    }
    
    @Override
    public void onCreate() {
        // Set before anything else, so getInstance returns this application for the rest of
        // startup.
        instance = this;
        
        ErrorReporter.getInstance().install(getApplicationContext());
        
        super.onCreate();
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }
    
    /* Exits the process if nothing is in use after the timeout */
    private class TimeoutThread extends Thread {
        private volatile boolean running = true;
        
        public TimeoutThread() {
            super();
            // The thread starts in its constructor, so creating it arms the timeout.
            start();
        }
        
        public void cancelTimeout() {
            running = false;
            synchronized(this) {
                interrupt();
            }
        }
        
        public void stopTimeout() {
            running = false;
            synchronized(this) {
                interrupt();
            }
        }
        
        public void run() {
            setName("DaTuner Timeout Thread");
            
            try {
                // An interrupt ends the sleep early; the checks below then return because running
                // was cleared.
                Thread.sleep(3*60*1000);
            } catch (Throwable e) {
                Log.d(this.getClass().getName(), "DaTuner timeout thread interrupted...");
            }
            
            boolean timeout = false;
            
            synchronized(MainApplication.this.activeCountLock) {
                timeout = MainApplication.this.activeCount == 0;
            }
            // Exits only if all three hold: not cancelled, still the current thread and no active
            // users.
            if ((!running) || timeoutThread != this || (!timeout)) {
                return;
            }
            
            try {
                Log.d(this.getClass().getName(), "DaTuner exiting memory...");
                NativeMethods.initTuner(-1.0, -1.0, -1, -1, -1, -1, -1.0, -1.0, -1.0, -1);
                System.exit(0);
            } catch (Exception e) {
                /* Eat it */
            }
        }
    }
}
