package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.os.SystemClock;

/**
 * Estimates the CPU load using the second tick at the start of a processing block and the first
 * tick at its end, when it is being suspended for a sleep.
 * The time measured at the first tick (the processing) is put in firstPhaseTotal and the time
 * measured at the second tick (the sleep) is put in secondPhaseTotal. The estimate is updated at
 * most once per update interval.
 */
public class CpuLoadEstimator {
   private double firstPhaseTotal;
   private double secondPhaseTotal;
   private int lastUpdate;
   private double smoothedLoad = -1;
   private double lastLoad = -1;
   private int lastFirstTick;
   private int lastSecondTick;
   private boolean inSecondPhase;
   private boolean started;

   /**
    * Runs at most once per 1500 ms. The totals only grow until reset, so the ratio covers
    * everything since then. With 300 in firstPhaseTotal and 700 in secondPhaseTotal it is 0.3;
    * with a prior 0.5 the smoothed value becomes 0.2*0.3+0.8*0.5=0.46.
    */
   private void updateEstimate(int nowmsec) {
      int delta = nowmsec - lastUpdate;
      if (delta < 1500) {
         return;
      }
      lastUpdate = nowmsec;
      double procTime = firstPhaseTotal;
      double nonProcTime = secondPhaseTotal;
      double total = procTime + nonProcTime;
      // A zero total gives NaN, which fails the check below and leaves the estimate unchanged.
      double newLoad = procTime/total;
      if (newLoad > 0) {
         if (smoothedLoad > 0) {
            // we're already running, so smooth in new values a bit
            smoothedLoad = newLoad*0.2 + 0.8*smoothedLoad;
         }
         else {
            // first value, take it as is
            smoothedLoad = newLoad;
         }
      }
      if (smoothedLoad > 0) {
         lastLoad = smoothedLoad;
      }
   }
   /**
    * Call this at the end of your proc, when it is going to suspend between processing bursts;
    */
   public void tickFirst() {
      // Truncated to int. Differences taken by int subtraction stay right across wraparound as
      // long as the interval fits in an int.
      int tick = (int)SystemClock.uptimeMillis();
      if (started) {
         int elapsedTime = tick - lastSecondTick;
         firstPhaseTotal += elapsedTime;
         if (!inSecondPhase) {
            updateEstimate(tick);
         }
      }
      else {
         started = true;
         inSecondPhase = false;
      }
      lastFirstTick = tick;
      updateEstimate(tick);
   }

   /**
    * Call this at the start of your proc;
    */
   public void tickSecond() {
      int tick = (int)SystemClock.uptimeMillis();
      if (started) {
         int elapsedTime = tick - lastFirstTick;
         secondPhaseTotal += elapsedTime;
         if (inSecondPhase) {
            updateEstimate(tick);
         }
      }
      else {
         started = true;
         inSecondPhase = true;
      }
      lastSecondTick = tick;
   }
   
   /**
    * Units are 0 to 1, negative if no estimate yet
    */
   public double getLoad() {
      // Stays negative until the first positive estimate arrives after a reset.
      return smoothedLoad >= 0 ? smoothedLoad :  lastLoad;
   }
   
   /**
    * Reset the whole thing, start counting from 0;
    */
   public void reset() {
      // Starting the interval here delays the first estimate by at least 1500 ms after a reset.
      lastUpdate = (int)SystemClock.uptimeMillis();
      firstPhaseTotal = secondPhaseTotal = 0;
      smoothedLoad = lastLoad = -1;
      started = false;
   }
}
