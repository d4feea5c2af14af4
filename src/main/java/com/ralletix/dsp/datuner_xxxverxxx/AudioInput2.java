/*
 * Captures audio on its own thread and hands mono float samples to SignalInterpreter. start()
 * schedules a RestartTask, which stores a new RecordingTask in sCurrentTask and starts a thread
 * for it once sRunningThreads is zero. The task picks a sample rate, channel layout, audio source
 * and sample format, then reads until it is no longer sCurrentTask or ten reads in a row fail.
 * stop() and restarts replace sCurrentTask, which is how a running task learns to release its
 * AudioRecord. The rate in use is published to DspParams on the UI thread, and a SampleRateMonitor
 * can force a restart at 8000 Hz.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.SampleRateMonitor;

public class AudioInput2 {
    /**
     * Only the task stored here may record; any other task sees the mismatch at its next check and
     * releases its recorder, so replacing this field stops or restarts recording.
     */
    private static volatile RecordingTask sCurrentTask;
    /**
     * True while input is stopped; start and stop act only on a change of state, so repeated calls
     * to either are ignored.
     */
    private static volatile boolean sIdle = true;
    /**
     * Counts recording threads started by RestartTask whose run has not yet posted its decrement;
     * RestartTask starts a new thread only when this is zero.
     */
    private static int sRunningThreads = 0;

    private static class RecordingTask implements Runnable {
        /**
         * Set during setup and cleared to null by releaseRecorder on every exit from recordLoop.
         */
        private AudioRecord mRecord;

        private RecordingTask() {
        }

        // Reads into data; when a short buffer is given, its 16-bit samples are converted to float.
        private int readSamples(AudioRecord record, float[] data, short[] buffer, int offs, int max) {
            int numRead = 0;
            try {
                // Float samples are read directly into data, in blocking mode, only on API 23 or
                // later with no short buffer; otherwise 16-bit samples are read and the first max
                // entries are multiplied by 2^-15, so 32767 becomes about 0.99997 and -32768
                // becomes -1.
                if (Build.VERSION.SDK_INT >= 23 && buffer == null) {
                    if (Build.VERSION.SDK_INT >= 23 && buffer == null && Build.VERSION.SDK_INT >= 23) {
                        return record.read(data, offs, max, AudioRecord.READ_BLOCKING);
                    }
                } else {
                    numRead = record.read(buffer, offs, max);
                    for (int i = 0; i < max; i++) {
                        data[i] = buffer[i] * 3.0517578E-5f;
                    }
                }
            } catch (Exception e) {
                DbgLog.reportError("AudioInput2", "Error when reading from arec", e);
            }
            // If read itself threw, 0 is returned here, and the main loop treats that as an empty
            // read rather than a failed one.
            return numRead;
        }

        private boolean recordLoop() {
            // Each check of sCurrentTask like this one lets stop() or a restart end setup at that
            // point; the task then only releases whatever recorder it holds and returns.
            if (AudioInput2.sCurrentTask != this) {
                return releaseRecorder();
            }
            final DspParams params = DaTunaTuner.getInstance().getDspParams();
            int channels;
            float[] data;
            short[] buffer;
            SampleRateMonitor fSMonitor;

            try {
                int audioFormat;
                // Float capture is tried on API 23 or later and is downgraded to 16-bit below when
                // AudioRecord cannot initialize with it.
                if (Build.VERSION.SDK_INT >= 23) {
                    audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                } else {
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                }
                int requestedFs = params.getInt("desired_fs_in", 0);
                // A requested rate below 8000 Hz, including the default 0, is replaced by 44100
                // Hz.
                if (requestedFs <= 7999) {
                    requestedFs = 44100;
                }
                // The candidate list is scanned until an entry of 0, which marks its end.
                int[] bestFs = DspParamsApp.withSampleRates(requestedFs);
                int actualFs = 0;
                int channelConfig = AudioFormat.CHANNEL_IN_MONO;

                // Try each candidate rate, first as mono (16) and then as stereo (12).
                int minBuf = 0;
                int rateIndex = 0;
                // rateIndex advances only while neither layout gave a positive minimum buffer
                // size, so actualFs and channelConfig end up as the first rate and layout that
                // AudioRecord accepts.
                while (minBuf <= 0 && bestFs[rateIndex] != 0 && actualFs == 0) {
                    for (int channelAttempt = 1; channelAttempt <= 2 && minBuf <= 0; channelAttempt++) {
                        int triedConfig = channelAttempt == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                        minBuf = AudioRecord.getMinBufferSize(bestFs[rateIndex], triedConfig, audioFormat);
                        if (minBuf > 0) {
                            actualFs = bestFs[rateIndex];
                            channelConfig = triedConfig;
                        }
                    }
                    if (minBuf <= 0) {
                        rateIndex++;
                    }
                }
                if (AudioInput2.sCurrentTask != this) {
                    return releaseRecorder();
                }
                // actualFs stays 0 only when every candidate before the terminating 0 was
                // rejected.
                if (actualFs == 0) {
                    DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.error_could_not_open_audio_device_please_shut_down_other_apps_that_might_be_using_it) + "[1]");
                } else if (actualFs != requestedFs) {
                    DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.could_not_set_sampling_frequency_to) + requestedFs + "Hz, " + MainApplication.getInstance().getString(R.string.defaulting_to) + actualFs + "Hz");
                    // The rate actually used is written back to desired_fs_in on the UI thread, so
                    // the next start requests that rate.
                    int toUi = actualFs;
                    DaTunaTuner.getInstance().postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            params.setInt(new DspParams.KeySpec("desired_fs_in", 0), toUi);
                        }
                    });
                }
                if (AudioInput2.sCurrentTask != this) {
                    return releaseRecorder();
                }
                // A negative minimum size from the last query ends setup here.
                if (minBuf < 0) {
                    return releaseRecorder();
                }
                channels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                // Sizes are built from blocks of 128 samples per 8 kHz. At 44100 Hz a block is
                // 5*128 = 640 samples and 0.4 s is 17640 samples. If minBuf*2 is smaller, that
                // needs 28 blocks, so the buffer holds 28*640 = 17920 samples and each read takes
                // 17920/28 = 640 samples per channel.
                int blocksPerSegmentSamples = Math.max(1, actualFs / 8000) * 128;
                int segmentSizeSamplesPreferred = Math.max((int) (actualFs * 0.4d), minBuf * 2);
                // This evaluates to the ceiling of segmentSizeSamplesPreferred divided by
                // blocksPerSegmentSamples, e.g. 17640 over 640 gives 28.
                int blocksPerSegment = ((segmentSizeSamplesPreferred - 1) / blocksPerSegmentSamples * blocksPerSegmentSamples + blocksPerSegmentSamples - 1) / blocksPerSegmentSamples + 1;
                int totalBufferSizeSamples = blocksPerSegmentSamples * blocksPerSegment;
                // totalBufSize is passed to AudioRecord as its buffer size and is never below the
                // reported minimum.
                int totalBufSize = Math.max(totalBufferSizeSamples, minBuf);
                int segmentSizeSamplesActual = (totalBufSize - 1) / blocksPerSegment + 1;
                // For stereo the read length doubles, so one read still covers
                // segmentSizeSamplesActual frames.
                int bufSizeSamples = segmentSizeSamplesActual * channels;

                int recordState = 0;
                // Up to four sources are tried in order: the one chosen by the stored index, then
                // VOICE_RECOGNITION, DEFAULT and MIC. Trying stops at the first recorder that
                // reaches STATE_INITIALIZED.
                for (int attempt = 0; attempt < 4 && recordState != AudioRecord.STATE_INITIALIZED; attempt++) {
                    int audioSource = -1;
                    switch (attempt) {
                        case 0: {
                            // The stored index picks an entry of DspParamsApp.modeIds; an index
                            // outside that array leaves audioSource at -1, so this attempt is
                            // skipped.
                            int sourceIndex = params.getInt("desired_fs_in", 1);
                            if (sourceIndex >= 0 && sourceIndex < DspParamsApp.modeIds.length) {
                                audioSource = DspParamsApp.modeIds[sourceIndex];
                            }
                            break;
                        }
                        case 1:
                            audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                            break;
                        case 2:
                            audioSource = MediaRecorder.AudioSource.DEFAULT;
                            break;
                        default:
                            audioSource = MediaRecorder.AudioSource.MIC;
                            break;
                    }
                    if (audioSource >= 0) {
                        if (AudioInput2.sCurrentTask != this) {
                            return releaseRecorder();
                        }
                        try {
                            this.mRecord = new AudioRecord(audioSource, actualFs, channelConfig, audioFormat, totalBufSize);
                            recordState = this.mRecord.getState();
                            // On API 23 or later, a recorder that fails to initialize is replaced
                            // by a 16-bit one on the same source, and audioFormat is updated so
                            // that the short buffer is allocated below.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (recordState != AudioRecord.STATE_INITIALIZED) {
                                    // Fall back to 16-bit samples.
                                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                                    this.mRecord = new AudioRecord(audioSource, actualFs, channelConfig, AudioFormat.ENCODING_PCM_16BIT, totalBufSize);
                                    recordState = this.mRecord.getState();
                                }
                            }
                        } catch (Exception e) {
                            // A constructor that throws counts as not initialized, so the next
                            // source is tried.
                            recordState = 0;
                        }
                    }
                }
                if (AudioInput2.sCurrentTask != this) {
                    return releaseRecorder();
                }
                // When no source initialized, the task waits 50 ms, releases and returns, so the
                // thread ends without recording.
                if (recordState != AudioRecord.STATE_INITIALIZED) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e2) {
                    }
                    return releaseRecorder();
                } else if (AudioInput2.sCurrentTask != this) {
                    return releaseRecorder();
                } else {
                    try {
                        this.mRecord.startRecording();
                        data = null;
                        try {
                            data = new float[bufSizeSamples];
                            // The short buffer exists only for 16-bit capture; when it is null on
                            // API 23 or later, readSamples reads floats.
                            buffer = Build.VERSION.SDK_INT >= 23 && audioFormat != AudioFormat.ENCODING_PCM_16BIT ? null : new short[bufSizeSamples];
                        } catch (Throwable t) {
                            DbgLog.reportError("AudioInput2", "Buffer allocation failed", t);
                            buffer = null;
                            DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.error_could_not_open_audio_device_please_shut_down_other_apps_that_might_be_using_it) + "[2]");
                        }
                        try {
                            // One read is made before the rate is published, and a negative count
                            // here ends setup.
                            if (readSamples(this.mRecord, data, buffer, 0, bufSizeSamples) < 0) {
                                return releaseRecorder();
                            }
                        } catch (Exception e4) {
                            return releaseRecorder();
                        }
                        if (AudioInput2.sCurrentTask != this) {
                            return releaseRecorder();
                        }
                        final int recordingFs = actualFs;
                        // On the UI thread the rate in use goes to fs_in, and audio_enabled_in is
                        // written 0 and then 1, so it ends at 1.
                        DaTunaTuner.getInstance().postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                params.setDouble(new DspParams.KeySpec("fs_in", 0), recordingFs);
                                params.setInt(new DspParams.KeySpec("audio_enabled_in", 0), 0);
                                params.setInt(new DspParams.KeySpec("audio_enabled_in", 0), 1);
                            }
                        });
                        // The monitor gets the rate in use and is fed each processed sample count
                        // in the loop below; its failure action retries at 8000 Hz.
                        fSMonitor = new SampleRateMonitor(actualFs);
                        fSMonitor.setFailureAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // This local actualFs holds the monitor's expected rate and
                                    // hides the outer variable of the same name.
                                    final int actualFs = fSMonitor.getExpectedRate();
                                    switch (actualFs) {
                                        case 8000: {
                                            return;
                                        }
                                        default: {
                                            // Nothing is done when the rate is already 8000 Hz or
                                            // input has been stopped.
                                            if (8000 == actualFs || AudioInput2.sIdle) {
                                                return;
                                            }
                                            DaTunaTuner.getInstance().postToUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Idle is checked again because stop() may run
                                                    // between posting this and running it.
                                                    if (!AudioInput2.sIdle) {
                                                        // stop() and then start() replace the task and
                                                        // schedule a new one, which reads the 8000 Hz set in
                                                        // between.
                                                        AudioInput2.stop();
                                                        DbgLog.showLongToast("Faulty Device!",
                                                                "Device does not properly support "
                                                                        + (actualFs / 1000) + "kHz, "
                                                                        + "trying " + (8000 / 1000) + "kHz.");
                                                        params.setInt(new DspParams.KeySpec("desired_fs_in", 0), 8000);
                                                        AudioInput2.start();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        if (AudioInput2.sCurrentTask != this) {
                            return releaseRecorder();
                        }
                    } catch (Throwable t2) {
                        // A failure while starting, allocating or publishing is logged, shown with
                        // toast code [3] and ends in a release.
                        DbgLog.reportError("AudioInput2", "startRecording() Failed: " + t2, t2);
                        DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.error_could_not_open_audio_device_please_shut_down_other_apps_that_might_be_using_it) + "[3]");
                        return releaseRecorder();
                    }
                }
            } catch (Exception e5) {
                // Any other exception during setup, such as from the rate queries, ends with toast
                // code [5].
                DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.error_could_not_open_audio_device_please_shut_down_other_apps_that_might_be_using_it) + "[5]");
                return releaseRecorder();
            }

            boolean inLoop = true;
            int failureCount = 0;
            // Priority is raised only after setup has succeeded.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (inLoop && this == AudioInput2.sCurrentTask) {
                if (AudioInput2.sCurrentTask != this) {
                    return releaseRecorder();
                }
                int numRead = -1;
                try {
                    numRead = readSamples(this.mRecord, data, buffer, 0, data.length);
                } catch (Exception e3) {
                    DbgLog.reportError("AudioInput2", "Exception: " + e3, e3);
                }
                if (AudioInput2.sCurrentTask != this) {
                    return releaseRecorder();
                }
                // Ten negative reads in a row end the loop; any non-negative read resets the
                // count, so 9 failures followed by one success start over from 0.
                if (numRead < 0) {
                    failureCount++;
                    inLoop = failureCount < 10;
                } else {
                    // An empty read, including one that threw, is skipped and does not reach the
                    // monitor.
                    if (numRead > 0) {
                        SignalInterpreter interpreter = SignalInterpreter.getInstance();
                        // With no interpreter, samples are dropped and the monitor does not count
                        // them either.
                        if (interpreter != null) {
                            // Average interleaved stereo samples down to mono.
                            if (channels == 2) {
                                // numRead becomes the frame count. Averaging in place works
                                // because index i is written only after indexes 2i and 2i+1, never
                                // below i, have been read; for example 0.2 and 0.4 become 0.3 in
                                // data[0].
                                numRead /= 2;
                                for (int i = 0; i < numRead; i++) {
                                    data[i] = (data[i * 2] + data[(i * 2) + 1]) / 2.0f;
                                }
                            }
                            interpreter.onAudioData(data, numRead);
                            fSMonitor.addSamples(numRead);
                        }
                    }
                    inLoop = true;
                    failureCount = 0;
                }
            }
            // The loop also ends when the task is replaced, and the recorder is released on every
            // exit.
            return releaseRecorder();
        }

        /**
         * Stops the recorder if it is recording and releases it if it initialized, logging either
         * failure, and clears mRecord even if these throw. It returns true on every path, so
         * recordLoop always returns true.
         */
        private boolean releaseRecorder() {
            if (this.mRecord != null) {
                try {
                    if (this.mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (this.mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                this.mRecord.stop();
                            } catch (Exception e) {
                                DbgLog.reportError("AudioInput", "Could not stop audio record", e);
                            }
                        }
                        try {
                            this.mRecord.release();
                        } catch (Exception e2) {
                            DbgLog.reportError("AudioInput", "Could not release audio record", e2);
                        }
                    }
                } finally {
                    this.mRecord = null;
                }
            }
            return true;
        }

        @Override
        public void run() {
            // After recordLoop returns, the counter decrement is posted the same way RestartTask
            // is scheduled, which lets a waiting RestartTask start the next thread.
            recordLoop();
            DaTunaTuner.getInstance().postToUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioInput2.sRunningThreads--;
                }
            });
        }
    }
    /**
     * Installs a fresh sCurrentTask. While an older thread is still counted, it reposts itself
     * every 100 ms, so it never starts a thread while one it started is still counted.
     */
    private static class RestartTask implements Runnable {
        @Override
        public void run() {
            if (!sIdle) {
                sCurrentTask = new RecordingTask();
                if (sRunningThreads == 0) {
                    sRunningThreads++;
                    new Thread(sCurrentTask).start();
                } else {
                    DaTunaTuner.getInstance().postToUiThreadDelayed(
                            new RestartTask(), 100);
                }
            }
        }
    }

    // Leaves the idle state and schedules a RestartTask, which launches a new RecordingTask.
    public static void start() {
        if (sIdle) {
            sIdle = false;
            DaTunaTuner.getInstance().postToUiThreadDelayed(new RestartTask(),
                    100);
        }
    }

    // Enters the idle state; replacing sCurrentTask makes the running task release its recorder.
    public static void stop() {
        if (!sIdle) {
            sIdle = true;
            // The task stored here is never run; it only differs from the running task, which then
            // releases its recorder and exits.
            sCurrentTask = new RecordingTask();
        }
    }
}
