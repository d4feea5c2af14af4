/*
 * Generates a pitch-pipe tone through native PCM generation and supplies it to AudioOutput as its
 * source. A single instance, created by start, reads the harmonic count and frequency range from
 * the pitch_pipe_cfg parameters and reapplies them when they change. setFrequency, scheduleUpdate
 * and deactivate hand their work to the tuner's background thread. scheduleUpdate starts
 * AudioOutput when no output rate exists yet, reconfigures when the rate has changed, then starts
 * native generation and installs this object as the output source. generation is bumped on each
 * state change, so the delayed stop in deactivate fires only if no later scheduleUpdate or
 * deactivate comes within 5 seconds.
 */
package com.ralletix.dsp.datuner_xxxverxxx.audio;

import com.ralletix.dsp.datuner_xxxverxxx.DaTunaTuner;
import com.ralletix.dsp.libdatuner_xxxverxxx.AudioSource;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.cyrolin.dsp.dspnative.NativeMethods;

/**
 * Generates a tone.  The intent is to emulate a physical "pitch pipe".
 */
public class PitchPipeSource implements AudioSource {
    private static PitchPipeSource instance;
    /**
     * Output rate the native generator was last set up for. It starts at 0, so the first real rate
     * differs and triggers setup.
     */
    private int     lastRate;
    private double  minFreq;
    private double  maxFreq;
    private boolean active;
    /**
     * Volatile because it is bumped and compared from runnables on the UI and background threads.
     */
    private volatile int generation;
    private float targetFrequency;
    private int harmonicCount;
    /**
     * Set by shutdown to suppress all scheduling until start is called again.
     */
    private static volatile boolean disabled = false;

    PitchPipeSource() {
        DspParams params = DaTunaTuner.getInstance().getDspParams();
        DspParams.KeySpec spec = new DspParams.KeySpec("pitch_pipe_cfg", 0);
        DspParams.NotificationReceiver receiver = new DspParams.NotificationReceiver() {
            public boolean pending;

            @Override
            public void onParamChanged(DspParams dspParams, DspParams.DspParam p) {
                // Coalesces a burst of changes to the three config entries into one applyConfig,
                // run 50 ms after the first change.
                if (p.getKey().equals("pitch_pipe_cfg")) {
                    if (!pending) {
                        pending = true;
                        DaTunaTuner.getInstance().postToBackgroundDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pending = false;
                                applyConfig();
                            }
                        }, 50);
                    }
                }
            }
        };
        // Indices 0, 1 and 2 are the minimum frequency, maximum frequency and harmonic count, as
        // applyConfig reads them.
        for(byte i=0; i<=2; ++i) {
            spec.index = i;
            params.register(spec, receiver);
        }
        applyConfig();
    }

    public static void shutdown() {
        // deactivate runs before disabled is set because deactivate returns at once when disabled
        // is true. The output is then stopped directly instead of after the 5 second delay.
        PitchPipeSource local = instance;
        if (local != null) {
            local.deactivate();
        }
        disabled = true;
        AudioOutput.stop();
    }

    public static void start() {
        disabled = false;
        if (instance == null) {
            instance = new PitchPipeSource();
        }
    }

    public static PitchPipeSource getInstance() {
        return instance;
    }

    private void applyConfig() {
        DspParams params = DaTunaTuner.getInstance().getDspParams();
        DspParams.KeySpec spec = new DspParams.KeySpec("pitch_pipe_cfg", 0);
        spec.index = 2;
        DspParams.DspParam harmonicsParam;
        harmonicsParam = params.findParam(spec);
        if (harmonicsParam != null) {
            harmonicCount = harmonicsParam.value.getIntValue();
            // Clamped to 0..2, so a stored 5 becomes 2.
            harmonicCount = Math.max(0, harmonicCount);
            harmonicCount = Math.min(2, harmonicCount);
        }
        spec.index = 1;
        maxFreq = params.getDoubleValue(spec);

        spec.index = 0;
        minFreq = params.getDoubleValue(spec);

        // Keeps maxFreq at least 100 above minFreq: min 440 with max 500 gives 540.
        maxFreq = Math.max(minFreq + 100, maxFreq);

        int rate = AudioOutput.getSampleRate();
        // Native setup happens only for the registered instance, and only once AudioOutput has
        // opened a track at 4000 or more. scheduleUpdate calls this again when lastRate differs
        // from the current rate.
        if ((this == instance)&&(rate >= 4000)) { // enowrap
            if (lastRate != rate) {
                lastRate = rate;
                NativeMethods.initPcmFsOut(rate);
            }
            // For harmonicCount 2 the weights are 1.0 and 0.25. For 0 the array still holds one
            // entry, but the native call gets a count of 0.
            double weights[] = new double[Math.max(1, harmonicCount)];

            // Each further harmonic is a quarter of the previous one's weight
            weights[0] = 1.0;
            for(int i=1; i<harmonicCount; ++i) {
                weights[i] = weights[i-1] * (1/4.0);
            }
            NativeMethods.initNumHarmonics(weights, harmonicCount);
        }
    }

    @Override
    public int read(short[] buffer, int offset, int size) {
        // On success this returns the full buffer length regardless of offset and size. On failure
        // it returns 0, which makes fillAndWrite pad the whole buffer with zeros.
        boolean ok = NativeMethods.pcmGen(buffer, offset, size);
        return (ok ? buffer.length : 0);
    }

    public void onPitchUpdate(int minSemitones, double frequencyNormalized, boolean onTune) {
        // do nothing
    }

    public void onIdle() {
        // do nothing
    }

    public void onPitchChanged(int cents, double frequencyAdjusted) {
        // do nothing
    }

    public void setFrequency(final int freq) {
        DaTunaTuner.getInstance().postToBackground(new Runnable() {
            @Override
            public void run() {
                FreqToNoteMapping mapping = FreqToNoteMapping.getActiveMapping();

                // freq is passed as cents to the active mapping. The resulting frequency reaches
                // the generator only through scheduleUpdate, which runs here only if already
                // active.
                targetFrequency = (float)mapping.frequencyOfCents(freq, 0.0);

                if (active) {
                    scheduleUpdate();
                }
            }
        });
    }

    public void stopIfActive() {
        DaTunaTuner.getInstance().postToBackground(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    deactivate();
                }
            }
        });
    }

    public void scheduleUpdate() {
        if (disabled) {
            return;
        }

        ++generation;
        int rate = AudioOutput.getSampleRate();

        // A zero rate means no playback thread has opened a track yet. Output is started on the UI
        // thread, and scheduleUpdate is retried on the background thread 20 ms later.
        if (rate == 0) {
            DaTunaTuner.getInstance().postToUiThread(new Runnable() {
                @Override
                public void run() {
                    ++generation;
                    if (!disabled) {
                        AudioOutput.start();
                        DaTunaTuner.getInstance().postToBackgroundDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!disabled) {
                                    scheduleUpdate();
                                }
                            }
                        }, 20);
                    }
                }
            });
        } else {
            if (!disabled) {
                // The delayed reconfigure is posted in addition to the start below, so generation
                // first starts with the old settings and is restarted after applyConfig.
                if (lastRate != rate)
                {
                    // The output rate changed: reapply the configuration, then try again
                    DaTunaTuner.getInstance().postToBackgroundDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ++generation;
                            if (!disabled) {
                                applyConfig();
                                scheduleUpdate();
                            }
                        }
                    }, 20);
                }


                DaTunaTuner.getInstance().postToBackground(new Runnable() {
                    @Override
                    public void run() {
                        ++generation;
                        if (!disabled) {
                            active = true;
                            // Marking active lets setFrequency restart generation with a new
                            // target and lets deactivate stop it.
                            NativeMethods.startPcmGen(targetFrequency);
                            DaTunaTuner.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disabled) {
                                        AudioOutput.setSource(PitchPipeSource.this);
                                        AudioOutput.start();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public void deactivate() {
        if (disabled) {
            return;
        }
        DaTunaTuner.getInstance().postToBackground(new Runnable() {
            @Override
            public void run() {
                // savedGeneration holds the count after this increment. Any later scheduleUpdate
                // or deactivate bumps generation and cancels the pending stop. Native generation
                // stops at once, but the output track stays open so a quick restart avoids
                // reopening it.
                ++generation;
                final int savedGeneration = generation;
                if (active) {
                    active = false;
                    NativeMethods.stopPcmGen();
                    DaTunaTuner.getInstance().postToBackgroundDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (savedGeneration == generation) {
                                AudioOutput.stop();
                            }
                        }
                    }, 5000); // leave it running for 5 seconds
                }
            }
        });
    }
}
