/*
 * Passes captured audio to NativeMethods and runs a background Poller thread that fetches results
 * and hands them to a ResultsReporter. processAudio sends only whole multichannel frames and
 * carries any partial frame over to the next call. The Poller paces itself against
 * reporter.getPosition, aiming at target positions spaced one interval apart. Any nonzero
 * pendingFlags bit suspends both audio forwarding and polling, and stopPolling ends the thread.
 * Every onResults call receives the same resultBuffer array.
 */
package com.cyrolin.dsp.dspnative;

import java.lang.ref.WeakReference;

/**
 * This is a polling thread to periodically check for results from the native library.
 */
public class PollingThread {
    public interface ResultsReporter {
        void onResults( double[] results );
        void onBeforePoll();
        void onAfterPoll();
        long getPosition();
        void onAudioStart();
        void onAudioEnd();
    }

    /**
     * The Poller loop runs only while this field points to it, so stopPolling or a new
     * startPolling makes the old thread exit at its next check.
     */
    private volatile Poller poller = null;
    private volatile boolean pauseRequested;
    public PollingThread( ResultsReporter reporter ) {
        this.reporter = reporter;
    }
    /**
     * Shared result array that drainPoll refills in place before each report.
     */
    private final double [] resultBuffer = new double[100];
    private final ResultsReporter reporter;
    private volatile int pendingFlags = 0;
    /**
     * Holds the leftover samples of an incomplete frame between processAudio calls; bufferFill
     * counts them.
     */
    private float[] audioBuffer = null;
    private int bufferFill = 0;
    private int channels;

    public int addFlags( int flags ) {
        pendingFlags |= flags;
        return pendingFlags;
    }

    public void stopPolling() {
        poller = null;
    }

    public void startPolling( int sampleRate, int channels, int maxLatencyInMillis, int latencyMultiplier ) {
        this.channels = channels;
        // Any leftover from an earlier session is discarded here.
        audioBuffer = new float[2048];
        bufferFill = 0;
        // The channel count is passed as the Poller's channelCount, so computePeriod divides by
        // channels.
        poller = new Poller(sampleRate,channels,maxLatencyInMillis,latencyMultiplier,reporter);
        poller.start();
    }

    public void processAudio( float[] audio, int sampleCount ) {
        if( pendingFlags != 0 ) return;
        reporter.onAudioStart();
        boolean sent = false;
        // Example with two channels: 5 samples arrive with bufferFill 0, so 5 are copied and 4 are
        // sent, and 1 moves to the front. The next call then has bufferFill 1 and takes this path
        // again, even for a whole-frame count.
        if( channels > 1 && ( bufferFill != 0 || (sampleCount % channels) != 0 ) ) {
            if( audioBuffer == null || audioBuffer.length < 2*sampleCount ) {
                // The carried partial frame moves into the larger buffer.
                float[] larger = new float[2*sampleCount];
                if( audioBuffer != null ) System.arraycopy(audioBuffer,0,larger,0,bufferFill);
                audioBuffer = larger;
            }
            System.arraycopy(audio,0,audioBuffer,bufferFill,sampleCount);
            bufferFill += sampleCount;
            // Rounds down to whole frames; for example, bufferFill 7 with 2 channels gives
            // canFlush 6 and bufferLeft 1.
            int canFlush = channels*(bufferFill/channels);
            int bufferLeft = bufferFill-canFlush;
            NativeMethods.sendAudio(audioBuffer,canFlush);
            bufferFill -= canFlush;
            System.arraycopy(audioBuffer,canFlush,audioBuffer,0,bufferLeft);
            sent = true;
        }
        if( !sent ) {
            // Single-channel input, or whole frames with nothing carried over, is sent straight
            // from the caller's array.
            NativeMethods.sendAudio(audio,sampleCount);
        }
        reporter.onAudioEnd();
    }

    public int clearFlags( int flags ) {
        pendingFlags &= ~flags;
        return pendingFlags;
    }

    private class Poller extends Thread {
        /**
         * Captured once at construction; computePeriod derives the initial delay and interval from
         * these values.
         */
        private final int sampleRate;
        private final float period;
        private final int multiplier;
        private final int channelCount;
        public Poller( int sampleRate, int channelCount, int maxLatencyInMillis, int latencyMultiplier, ResultsReporter reporter )
        {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            period = maxLatencyInMillis;
            multiplier = latencyMultiplier;
            reporterRef = new WeakReference<>(reporter);
        }

        /**
         * The division sampleRate/channelCount is an integer division. For example, 48000 Hz,
         * channelCount 2, period 50 and multiplier 1 give 1000/(24000/50*1) ≈ 2.08.
         */
        private float computePeriod() {
            return 1000.0f / (sampleRate/channelCount/period*multiplier);
        }
        private int drainPoll( int pollResult )
        {
            // The reporter is held weakly, so a collected reporter makes this a no-op that returns
            // pollResult unchanged.
            ResultsReporter r = reporterRef.get();
            if( r != null ) {
                // Slots 0 and 5 are zeroed first, so a poll that does not write them leaves zeros
                // rather than the previous values.
                resultBuffer[5] = 0.0;
                resultBuffer[0] = 0.0;
                pollResult = NativeMethods.pollResults((int) r.getPosition(), resultBuffer);
                // After the first poll, it polls up to 8 more times while the returned value is at
                // least period. Only the last filled buffer is reported.
                for( int count = 8; count > 0 && pollResult >= period; --count ) {
                    pollResult = NativeMethods.pollResults((int) r.getPosition(), resultBuffer);
                }
                r.onResults(resultBuffer);
            }
            return pollResult;
        }

        private void onPauseRequested() {
        }

        private WeakReference<ResultsReporter> reporterRef = new WeakReference<>(null);
        @Override
        public void run() {
            try {
                // Waits 200 ms before the first position read.
                Thread.sleep(200);
            } catch( Throwable e ) { /* ignore interrupts */ }
            int delay = 2;
            int target = delay;
            int interval = 2;
            ResultsReporter r0 = reporterRef.get();
            if( r0 != null ) {
                // delay is a sleep in milliseconds and is also added to getPosition values, so
                // positions are handled on that same scale. For example, computePeriod 2.08 gives
                // floor(1.87), which is 1.
                delay = (int)Math.floor(0.9*computePeriod());
                target = (int) r0.getPosition() + delay;
                interval = delay;
            }
            while( poller == this ) {
                ResultsReporter r = reporterRef.get();
                if( r == null ) continue;
                try {
                    Thread.sleep(delay);
                } catch( Throwable e ) { /* ignore interrupts */ }
                if (poller != this) break;
                int pos = (int)r.getPosition();
                int error = pos-target;
                // The correction is clamped to half an interval. For example, interval 10, target
                // 100 and pos 106 give error 6, adjust 5, and a new target of 111.
                int adjust = error > 0 ? Math.min(interval/2,error) : Math.max(-interval/2,error);
                target = pos + interval - adjust;
                r.onBeforePoll();
                if( pendingFlags == 0 ) {
                    if( !pauseRequested ) {
                        drainPoll(-1);
                    } else {
                        // A pause request is consumed once and replaces exactly one poll.
                        pauseRequested = false;
                        onPauseRequested();
                    }
                }
                r.onAfterPoll();
                int pos1 = (int)r.getPosition();
                // The time spent polling is subtracted, with a minimum of 1. Continuing the
                // example, pos1 108 gives a delay of 111-106-2, which is 3.
                delay = Math.max(1,target-pos-(pos1-pos));
            }
        }
    }

    public void requestPause() {
        pauseRequested = true;
    }
}
