/*
 * Streams 16-bit mono PCM from a shared source into an AudioTrack on its own thread, driven by the
 * static start and stop calls. start posts a StartTask to the UI thread after 100 ms. That task
 * launches a PlaybackThread only when no earlier one is still running, and otherwise reposts
 * itself. Being the current thread is the run signal: storing a new PlaybackThread in
 * playbackThread makes any older one see it is no longer current, so stop just installs a fresh,
 * unstarted instance. The playback thread picks a rate, opens the track, primes it with silence,
 * and loops reading and writing until it is replaced; then it fades out, pauses and releases.
 */
package com.ralletix.dsp.datuner_xxxverxxx.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.ralletix.dsp.datuner_xxxverxxx.DaTunaTuner;
import com.ralletix.dsp.datuner_xxxverxxx.DspParamsApp;
import com.ralletix.dsp.datuner_xxxverxxx.MainApplication;
import com.ralletix.dsp.datuner_xxxverxxx.R;
import com.ralletix.dsp.libdatuner_xxxverxxx.AudioSource;
import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import java.util.Arrays;

/**
 * Plays audio pulled from an {@link AudioSource} through an {@link AudioTrack}.
 */
public class AudioOutput {
    /**
     * Rate of the most recently opened track. It is zero until a playback thread has chosen one,
     * and PitchPipeSource reads zero as meaning no output is open yet.
     */
    private static int sampleRate;
    /**
     * Requested state, set at once by start and stop. StartTask checks it again when it runs, so a
     * stop during the 100 ms delay cancels the launch.
     */
    private static boolean stopped = true;
    /**
     * The one PlaybackThread allowed to keep playing. It is volatile because the playback thread
     * polls it while other threads replace it.
     */
    private static volatile PlaybackThread playbackThread;
    /**
     * Count of launched playback threads that have not finished; it gates launching so at most one
     * PlaybackThread runs at a time.
     */
    private static int startCount = 0;
    /**
     * Read once per buffer by fillAndWrite; null yields a silent buffer.
     */
    private static AudioSource source;

    public static int getSampleRate() {
        return sampleRate;
    }

    public static void setSource(AudioSource source) {
        AudioOutput.source = source;
    }

    public static void start() {
        if (stopped) {
            stopped = false;
            DaTunaTuner.getInstance().postToUiThreadDelayed(new StartTask(), 100);
        }
    }

    /**
     * The new instance is never started. Replacing playbackThread makes the running thread's loop
     * condition false, so it writes its fade-out buffer and releases the track.
     */
    public static void stop() {
        if (!stopped) {
            stopped = true;
            playbackThread = new PlaybackThread();
        }
    }


    /**
     * The new PlaybackThread is stored before the startCount check, so a thread that is still
     * draining sees it has been superseded. While that older thread runs (startCount 1), this task
     * polls every 100 ms until it finishes.
     */
    private static class StartTask implements Runnable {
        @Override
        public void run() {
            if (!stopped) {
                playbackThread = new PlaybackThread();
                if (startCount == 0) {
                    startCount++;
                    new Thread(playbackThread).start();
                } else {
                    DaTunaTuner.getInstance().postToUiThreadDelayed(new StartTask(), 100); // try again
                }
            }
        }
    }


    /**
     * One playback session. silent records that buffer is known to hold only zeros.
     * pendingSilence, when set, makes the next fillAndWrite clear the buffer first.
     */
    private static class PlaybackThread implements Runnable {
        private boolean pendingSilence;
        private short buffer[];
        private boolean silent;
        AudioTrack track;


        /**
         * Runs the whole session and returns release's result. Every early exit goes through
         * release, so a track opened so far is stopped and freed. The repeated current-thread
         * checks let a stop or restart cancel setup between slow steps.
         */
        private boolean setup() {
            DaTunaTuner tuner = DaTunaTuner.getInstance();
            if (tuner == null) {
                return release();
            }

            if (this != playbackThread) {
                return release();
            }

            // Choose the sample rate
            DspParams params = DaTunaTuner.getInstance().getDspParams();
            if (params == null) {
                return release();
            }
            DspParams.KeySpec spec = new DspParams.KeySpec("fs_out", 0);
            spec.setKey("desired_fs_out");
            int desiredRate = params.getIntValue(spec);
            // A missing or non-positive desired rate falls back to 8000.
            if (desiredRate <= 0) {
                desiredRate = 8000;
            }
            // The loop below treats a 0 entry in this array as the end of the candidates.
            int sampleRates[] = DspParamsApp.withSampleRates(desiredRate);


            if (this != playbackThread) {
                return release();
            }
            int minSize, bufferSize, rateChoice;
            rateChoice = 0;
            minSize = -1;
            try {
                // Takes the first candidate for which getMinBufferSize returns a positive size; it
                // returns a negative error code for unsupported rates. If no candidate works, the
                // loop stops on the 0 entry.
                while((minSize <= 0) && (sampleRates[rateChoice] != 0)) {
                    minSize = AudioTrack.getMinBufferSize(sampleRates[rateChoice], AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minSize > 0) {
                        break;
                    } else {
                        ++rateChoice;
                    }
                }
                sampleRate = sampleRates[rateChoice];

                // Round up to a power of 2
                bufferSize = (int)Math.round(Math.pow(2, Math.ceil(Math.log(minSize) / Math.log(2))));


                // bufferSize is in bytes for the track, but it also becomes the length of the
                // short buffer. Each full buffer therefore holds twice the track's byte size.
                // Example: minSize 3528 gives log2 of about 11.78, ceil 12, and bufferSize 4096.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM);
            } catch(Throwable t) {
                // Any failure here, including a rejected constructor argument, shows a toast and
                // releases. track may still be null at this point, and release handles that.
                DbgLog.reportError(getClass().getName(), "Initializing recorder failed!", t);
                DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.error_could_not_open_audio_device_please_shut_down_other_apps_that_might_be_using_it) + "[O3]");
                return release();
            }

            buffer = new short[bufferSize];
            silent = false;
            // silent means the buffer already holds only zeros. clearBuffer skips the fill when
            // it does, and the caller must keep the returned flag.
            silent = clearBuffer(buffer, silent);

            if (this != playbackThread) {
                return release();
            }
            // Copied into a final local so the UI runnable applies the rate chosen by this
            // session.
            final int    sampleRate2 = sampleRate;
            // Apply the chosen output rate on the UI thread
            tuner.runOnUiThread(new Runnable() {
                public void run() {
                    // A superseded session must not overwrite the output rate set by the newer
                    // one.
                    if (PlaybackThread.this != playbackThread) {
                        return;
                    }
                    spec.setKey("fs_out");
                    params.setInt(spec, sampleRate2);

                    spec.setKey("audio_enabled_out");
                    params.setInt(spec, 0);  // Pretend switch it off; this will "reset" it immediately
                    params.setInt(spec, 1);
                }
            });
            if (this != playbackThread) {
                return release();
            }

            // Primes the track with bufferSize samples of silence before play is called.
            if (!writeBlock(bufferSize)) {
                return release();
            }

            final int playState = track.getPlayState();
            if ((playState == AudioTrack.PLAYSTATE_PAUSED)||(playState == AudioTrack.PLAYSTATE_STOPPED)) {
                track.play();
            }

            track.setPositionNotificationPeriod(minSize);


            if (this != playbackThread) {
                return release();
            }

            // Reset the track so any queued stale data is flushed.
            track.flush();
            // Refills the flushed track with three buffers of silence before the first source
            // data.
            writeBlock(buffer.length);
            writeBlock(buffer.length);
            writeBlock(buffer.length);

            // Push buffers until it is stopped
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            boolean ok = true;
            // Each pass blocks in track.write, which paces the loop to the playback rate. The loop
            // ends when a write throws or another PlaybackThread becomes current.
            while((ok)&&(this == playbackThread)) {
                ok = fillAndWrite(false);
            }

            // Write a fade-out buffer
            fillAndWrite(true);

            // The two silent buffers let the faded samples play out before the pause.
            writeBlock(buffer.length);  // Clear it out
            writeBlock(buffer.length);

            // Now pause it.
            track.pause();

            return release();
        }

        /**
         * Writes silence, clearing the buffer first if needed, one whole buffer per call to write.
         * It continues until at least totalToWrite samples are accepted, or until a write accepts
         * nothing after some samples were written. It returns false only when write reports a
         * negative error. Example: totalToWrite 4096 with a 4096-sample buffer needs one full
         * write.
         */
        private boolean writeBlock(int totalToWrite) {
            boolean ok = false;
            silent = clearBuffer(buffer, silent);

            int totalWritten = 0;
            while(totalWritten < totalToWrite) {
                final int n = track.write(buffer, 0, buffer.length);
                if (n < 0) {
                    return ok;
                }
                totalWritten += n;
                if ((totalWritten > 0) && (n == 0)) {
                    ok = true;
                    break;
                }
            }
            ok = true;
            return ok;
        }


        private boolean fillAndWrite(boolean lastBuffer) {
            if (pendingSilence) {
                silent = clearBuffer(buffer, silent);
                pendingSilence = false;
            }

            AudioSource source = AudioOutput.source;
            if (source == null) {
                silent = clearBuffer(buffer, silent);
            } else {
                final int read = source.read(buffer, 0, buffer.length);
                // A short read is padded with zeros so the whole buffer is always written.
                if (read < buffer.length) {
                    Arrays.fill(buffer, read, buffer.length, (short) 0);
                }

                // On the last buffer the read samples ramp down linearly from full level. With
                // read 4 the factors are 1, 0.75, 0.5 and 0.25.
                if (lastBuffer) {
                    float factor = 1.0f;
                    final float delta = (1.0f / read);

                    for (int i = 0; (i < read); ++i) {
                        buffer[i] *= factor;
                        factor -= delta;
                    }
                }
                // Source data now fills the buffer, so it can no longer be assumed to hold only
                // zeros.
                silent = false;
            }

            int written = 0;
            boolean ok = true;
            // A zero or negative count ends this buffer. Only an exception makes the method return
            // false and end the playback loop. The last (faded) buffer is written even though
            // this thread is no longer current.
            while((written < buffer.length)&&(lastBuffer || this == playbackThread)) {
                int n;
                boolean failed = false;
                try {
                    n = track.write(buffer, written, buffer.length - written);
                } catch(Exception e) {
                    failed = true;
                    DbgLog.reportError(getClass().getName(), "Exception: " + e, e);
                    ok = false;
                    n = 0;
                }
                if (failed) {
                    written = buffer.length;
                } else if (n > 0) {
                    written += n;
                } else {
                    written = buffer.length;
                }
            }

            return ok;
        }

        private static boolean clearBuffer(short[] buffer, boolean silent) {
            if (!silent) {
                silent = true;
                Arrays.fill(buffer, (short)0);
            }
            return silent;
        }


        /**
         * Returns true only when the track was playing or paused and a stop was attempted, and
         * setup returns this value. track is nulled in finally, so a second call does nothing. An
         * uninitialized track is dropped without calling release on it.
         */
        private boolean release() {
            boolean ret = false;
            if (track != null) {
                try {
                    if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                        if ((track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)||(track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
                            try {
                                track.stop();
                                ret = true;
                            } catch (Exception e) {
                                ret = true;
                                DbgLog.reportError("AudioOutput", "Could not stop audio playback", e);
                            }
                        }
                        try {
                            track.release();
                        } catch (Exception e) {
                            DbgLog.reportError("AudioOutput", "Could not release audio playback", e);
                        }
                    }
                } finally {
                    track = null;
                }
            }
            return ret;
        }


        @Override
        public void run() {
            setup();

            // Posted so the decrement happens on the UI thread, the same thread as the increment
            // in StartTask, also when there is no tuner instance.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    --startCount;
                }
            });
        }
    }
}
