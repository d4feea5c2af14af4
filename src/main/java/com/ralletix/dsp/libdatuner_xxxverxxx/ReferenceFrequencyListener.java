/*
 * Listens for a steady tone near the current "ref_freq" parameter and stores the average of the
 * qualifying readings as the new reference. getInstance returns one shared instance and rebinds it
 * to the latest SignalInterpreter on each call. startListening starts a worker thread, and the
 * listenerThread field marks which thread is current. A thread that is no longer current stops at
 * its next check without writing the parameter. Progress, the final value and timeouts are shown
 * through DbgLog.showOnView.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.os.SystemClock;

import com.ralletix.dsp.datuner_xxxverxxx.R;
import com.ralletix.dsp.datuner_xxxverxxx.MainApplication;
import com.ralletix.dsp.datuner_xxxverxxx.SignalInterpreter;

import java.lang.ref.WeakReference;

public class ReferenceFrequencyListener {

    private Thread listenerThread;
    /**
     * The reference is weak, so the listener does not keep the interpreter alive. Once the
     * interpreter is collected, the loop stops.
     */
    WeakReference<SignalInterpreter> interpreterRef = new WeakReference<SignalInterpreter>(null);

    static ReferenceFrequencyListener instance = null;
    
    /**
     * Synchronized, so concurrent first calls create a single instance. Each call replaces the
     * bound interpreter.
     */
    public synchronized static ReferenceFrequencyListener getInstance(SignalInterpreter interpreter) {
        if (instance == null) {
            instance = new ReferenceFrequencyListener();
        }
        instance.bindInterpreter(interpreter);
        return instance;
    }

    private void bindInterpreter(SignalInterpreter interpreter) {
        this.interpreterRef = new WeakReference<SignalInterpreter>(interpreter);
    }
    
    /**
     * Replacing listenerThread supersedes any thread still running, which notices this at its next
     * check.
     */
    public void startListening(final DspParams dspParams) {
        listenerThread = new Thread() {
            
           @Override
           public void run() {
               Thread.currentThread().setName("ReferenceFrequencyListener-listen");

               // The one-second delay applies only while this thread is still current.
               if (listenerThread == this) {
                   try {
                       Thread.sleep(1000); // initial delay before listening starts
                   } catch (InterruptedException e) {
                   }
               }
               
               long startSpinWithNoQualifyingFreq = SystemClock.uptimeMillis();
               long lastPoll = SystemClock.uptimeMillis();
               try {
                   final int timeoutMillis = 20000;

                   // Polls are gated to at least 50 ms apart. While the interpreter is active, the
                   // first two polls after a countdown reset are skipped, then every poll reads a
                   // frequency. Twenty-seven in-range readings qualify at once. When the
                   // interpreter goes inactive, 13 readings are enough.
                   final int pollDivider = 3;
                   int pollCountdown = pollDivider;
                   final int pollsToQualify = 9*pollDivider;
                   final int minPollsToQualify = (5*pollDivider)-2;
                   boolean qualifiedFreq = false;
                   final DspParams.KeySpec refFreqKey = new DspParams.KeySpec("ref_freq", 0);
                   final double refFreq = dspParams.getDoubleValue(refFreqKey);
                   // Only readings within ±10% of the current reference count. For 440 Hz that is
                   // 396 to 484 Hz.
                   final double errorMargin = 0.1;
                   final double freqUpper = refFreq * (1.0 + errorMargin);
                   final double freqLower = refFreq * (1.0 - errorMargin);
                   double freqSum = 0;
                   int freqCount = 0;
                   final int pollIntervalMillis = 50;
                   final int updateFreqIntervalMillis = 1200;
                   final int listenTimeoutToastMillis = 3000;

                   try {
                       DbgLog.showOnView(null, MainApplication.getInstance().getString(R.string.listening_for_new_reference), 1000);
                   } catch (Exception e) {
                   }

                   while (!qualifiedFreq && listenerThread == this) {
                       long curTime = SystemClock.uptimeMillis();
                       
                       if ((int)(0xFFFF&(curTime - lastPoll)) >= pollIntervalMillis) {
                           lastPoll = curTime;
                           
                           // The timeout start moves with each in-range reading. After 20 s
                           // without one, listening ends and the parameter is left unchanged.
                           if ((int)(0xFFFF&(curTime-startSpinWithNoQualifyingFreq)) > timeoutMillis) {
                                try {
                                    DbgLog.showOnView(
                                            null
                                           , MainApplication.getInstance().getString(R.string.ref_listening_timed_out)
                                           , listenTimeoutToastMillis);
                                }
                                catch (Exception qe) {
                                    // swallow failures
                                }
                               listenerThread = null;
                               break;
                           }
                           
                           SignalInterpreter interpreter = interpreterRef.get();
                           if (interpreter == null) {
                               listenerThread = null;
                               break;
                           }
                           
                           boolean calculateFreq = false;
                           if (interpreter.isActive()) {
                               // Update a pack of frequency hits, using a divider for controlling the rate of frequency calcs
                               if (--pollCountdown > 0) {
                                   // skip the frequency calc
                               }
                               else {
                                   calculateFreq = true;
                                   // fall through to frequency check
                               }
                           }
                           else {
                               // Readings are not cleared on inactivity, so they add up across
                               // active spells until a qualifying count is reached.
                               if (freqCount >= minPollsToQualify) {
                                   qualifiedFreq = true;
                               }
                               calculateFreq = false;
                               pollCountdown = pollDivider;
                           }


                           if (calculateFreq) {
                               final double frequency = interpreter.getFrequency();
                               // Out-of-window readings are dropped and do not extend the timeout.
                               if (frequency >= freqLower && frequency <= freqUpper) {

                                   freqSum += frequency;
                                   freqCount++;

                                   DbgLog.showOnView(null, "Ref = " + HelperMath.formatFrequency(freqSum / freqCount), updateFreqIntervalMillis);

                                   startSpinWithNoQualifyingFreq = curTime;
                               }

                               if (freqCount >= pollsToQualify) {
                                   qualifiedFreq = true;
                               }
                           }

                           if (qualifiedFreq) {
                               // freqCount is at least 13 here, so the average is over real
                               // readings.
                               double newRefFreq = freqSum / freqCount;
                               DbgLog.showOnView(null, "Final Ref = " + HelperMath.formatFrequency(newRefFreq), updateFreqIntervalMillis + 1300);
                               // Only the current thread writes the new reference. A superseded
                               // thread just exits.
                               if (listenerThread == this) {
                                   listenerThread = null;
                                   dspParams.setDouble(refFreqKey, newRefFreq);
                               }
                               break;
                           }

                       }
                       

                       if (listenerThread == this) {
                           try {
                               // The 12 ms sleep keeps the loop from spinning between the 50 ms
                               // poll gates.
                               Thread.sleep(12);
                           } catch (InterruptedException e) {
                           }
                       }
                   }
                  
                   
               } catch (Exception e) {
                   // swallow, safely exit
               }
               // A newer listening thread stays current.
               if (listenerThread == this) {
                   listenerThread = null;
               }
           }
            
        };
        // Starts the thread at once and returns without waiting for a result.
        listenerThread.start();
    }
    
}
