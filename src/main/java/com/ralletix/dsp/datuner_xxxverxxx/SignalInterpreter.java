/*
 * Turns tuner results from a native polling thread into a shared note and level state, and keeps
 * the native analyser configured from DSP parameters. Parameter changes arrive through
 * ParamChangeReceiver, which edits the AnalysisConfig and schedules a restart, a threshold update
 * or a restore; these wait 500 ms and then run on the polling thread in onBeforePoll and
 * onAfterPoll. Results reach onResults, which updates StateInformation, dispatches events to
 * registered receivers and redraws the view surface, while copyStateTo hands out snapshots.
 * Between polls the reporter measures CPU load and doubles or halves the oversampling level,
 * restarting polling when it changes. Audio enters through onAudioData, which also retunes the
 * native maximum latency at most about once per second.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.os.SystemClock;

import com.ralletix.dsp.libdatuner_xxxverxxx.CpuLoadEstimator;
import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.EventReceiverList;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteGlobals;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;
import com.cyrolin.dsp.dspnative.NativeMethods;
import com.cyrolin.dsp.dspnative.PollingThread;

public class SignalInterpreter
{
    /**
     * 20·log10(65536) is about 96.33 dB; it converts between stored sensitivity levels and the
     * negative dB values passed to native code, as in threshold = -(96.33 - baseLevel).
     */
    public static final double FULL_SCALE_DB = 20.0 * Math.log10(65536.0);
    public static final float FULL_SCALE_DB_FLOAT = (float)FULL_SCALE_DB;

    /**
     * Set by the constructor and cleared by release only while it still refers to the instance
     * being released.
     */
    private static SignalInterpreter instance = null;
    /**
     *
     * @return the instance of {@link SignalInterpreter}
     */
    public static SignalInterpreter getInstance() { return instance; }

    /**
     * Snapshot of the current signal analysis state.
     */
    public static class StateInformation
    {
        public float cents;
        public int noteIndex;
        public float frequency;
        public float noteFrequency;
        public boolean active;

        public float dbPeak;
        public float dbRms;
        public float dbAverage;

        /**
         * Five partials are kept; onResults fills slot k from result entries 21+5k to 25+5k, and
         * copyStateTo relies on these arrays having length 5.
         */
        public float partialFrequencies[] = new float[5];
        public float partialAmplitudes [] = new float[5];
        public float partialCents      [] = new float[5];
        public float partialPhases     [] = new float[5];

        public StateInformation()
        {
            cents = 0;
            noteIndex = 0;
            frequency = 440.f;
            noteFrequency = 440.f;
            active = false;
            dbPeak = 0;
            dbRms = 0.f;
            dbAverage = 0;
        }

        public StateInformation(float dbPeak, float dbRms, float dbAverage, boolean active, int noteIndex, float cents, float frequency, float noteFrequency)
        {
            this.dbPeak = dbPeak;
            this.dbRms = dbRms;
            this.dbAverage = dbAverage;
            this.active = active;
            this.noteIndex = noteIndex;
            this.cents = cents;
            this.frequency = frequency;
            this.noteFrequency = noteFrequency;
        }
    }
    /**
     * Starts inactive at -100 dB on all three levels, so nothing reads as a signal until the first
     * level result arrives.
     */
    private StateInformation state = new StateInformation(-100.f, -100.f, -100.f, false, 0, 0.f, 440.f, 440.f);
    private FreqToNoteMapping.FreqToNoteInfo noteInfo = new FreqToNoteMapping.FreqToNoteInfo();

    private class PendingFlags
    {
        /**
         * Uptime in ms after which onBeforePoll runs a scheduled restart; every schedule call
         * pushes it 500 ms past the current time.
         */
        private long deadline;
        /**
         * True while a restart is scheduled but not yet done; only this flag makes the deadline
         * take effect.
         */
        private boolean active  = false;
        /**
         * False from scheduleStart until a restart completes with no new start requested;
         * onAfterPoll applies pending updates and restores only while it is true, so none run
         * before the first restart.
         */
        private volatile boolean ready   = false;
        private boolean pendingUpdate = false;
        private boolean pendingRestore = false;
    }
    private PendingFlags pending = new PendingFlags();

    private class SensitivitySettings
    {
        boolean enabled;
        /**
         * The level defaults are replaced by loadConfig; no method of this class changes smoothing
         * or threshold, which reach native code only through applyConfig.
         */
        float minLevel = -1;
        float baseLevel = 0;
        float maxLevel = -1;
        float smoothing = 0.7f;
        float threshold = 6.f;
        public boolean autoGain = true;
    }

    private class AnalysisConfig
    {
        /**
         * Mirrors the parameters passed to NativeMethods.initTuner and startPolling; loadConfig
         * fills it and the receiver edits single fields.
         */
        float sampleRate;
        int decimation;
        int blockSize;
        int noteResMsKey0;
        float noteResMsKey4;
        float noteResMsKey2;
        public double freqAnalConfig;
        public int noteResMsKey5;

        SensitivitySettings sensitivity = new SensitivitySettings();
        double referenceHz = 440.0;
        /**
         * Oversampling level, kept a power of two from 1 to 16 by loadConfig and changed at run
         * time by onAfterPoll.
         */
        int freqAnalLevel = 4;
    }
    private AnalysisConfig config = new AnalysisConfig();

    /**
     * Last maxLevel pushed through applyConfig by a pending update; a different current value
     * forces a full monitor re-init instead of a threshold change.
     */
    private float lastMaxLevel;
    private boolean showStrobeTuner;
    private int strobeTunerType;
    /**
     * Set when either strobe setting changes; onAfterPoll pushes the setting to native code and
     * clears it.
     */
    private boolean strobeConfigDirty;
    /**
     * Both are compared in onAudioData: the time of the last latency check and the latency last
     * sent to native code.
     */
    private int lastUpdateMillis;
    private int lastMaxLatency;

    class ParamChangeReceiver implements DspParams.NotificationReceiver
    {
        @Override
        public void onParamChanged(DspParams params, DspParams.DspParam param)
        {
            // Each branch only sets these flags; the matching schedule methods run once at the
            // end, so one change schedules at most one start, one update and one restore.
            boolean update = false, start = false, restore = false;

            if (param.getKey().equals("sens_settings"))
            {
                update = true;

                switch (param.index)
                {
                    case 0: // base level
                        config.sensitivity.baseLevel = (float)param.value.getValue(); break;
                    case 3: // enabled
                        config.sensitivity.enabled = param.value.getIntValue() > 0; break;
                    case 7: // auto gain
                        // Auto gain is handled as a restore, which re-sends the trigger mode and
                        // threshold, and not as a monitor update.
                        config.sensitivity.autoGain = param.value.getIntValue() > 0; restore = true; update = false; break;
                    case 4:
                        config.sensitivity.minLevel = (float)param.value.getValue(); break;
                    case 6:
                        config.sensitivity.maxLevel = (float)param.value.getValue(); break;
                    default: update = false;
                }
            }
            else if (param.getKey().equals("app_config"))
            {
                switch (param.index)
                {
                    case 5:
                    {
                        boolean v = param.value.getIntValue() != 0;
                        // The |= keeps the flag set if another change is already waiting for
                        // onAfterPoll.
                        strobeConfigDirty |= showStrobeTuner != v;
                        showStrobeTuner = v;
                        break;
                    }
                    case 6:
                    {
                        int v = param.value.getIntValue();
                        strobeConfigDirty |= v != strobeTunerType;
                        strobeTunerType = v;
                        break;
                    }
                }
            }
            else if (param.getKey().equals("fs_in"))
            {
                config.sampleRate = (float)param.value.getValue();
                start = true;
            }
            else if (param.getKey().equals("note_res_ms"))
            {
                switch (param.index)
                {
                    // A restart is scheduled only when the value really changes; key 4 and key 2
                    // are stored as floats and compared after an int cast.
                    case 0: { int v = param.value.getIntValue();if (v != config.noteResMsKey0) { config.noteResMsKey0 = v; start = true; } break; }
                    case 4: { int v = param.value.getIntValue();if (v != (int)config.noteResMsKey4) { config.noteResMsKey4 = v; start = true; } break; }
                    case 2: { int v = param.value.getIntValue(); if (v != (int)config.noteResMsKey2) { config.noteResMsKey2 = v; start = true; } break; }
                    case 5: { int v = param.value.getIntValue();if (v != config.noteResMsKey5) { config.noteResMsKey5 = v; start = true; } break; }
                    default: update = false;
                }
            }
            else if (param.getKey().equals("freq_anal_config"))
            {
                switch (param.index)
                {
                    // Unlike note_res_ms, this restarts even when the value is unchanged.
                    case 0: { config.freqAnalConfig = param.value.getValue(); start = true; break; }
                    default: update = false;
                }
            }
            else if (param.getKey().equals("app_state"))
            {
                // Only cases 4 and 5 act; every other state value leaves all flags false.
                update = start = false;

                switch (param.value.getIntValue())
                {
                    default:
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        break;
                    case 4:
                    {
                        DspParams.DspParam pr = params.findParam("serialization", 0);
                        int[] data = pr != null ? pr.value.getIntArray() : null;
                        // Re-reads every parameter without adding receivers, re-initialises the
                        // tuner with the stored serialization data and restarts polling at once;
                        // start is still set, so a second reload follows after the 500 ms delay.
                        loadConfig(params, config, false);
                        applySerializedConfig(config, data);
                        applyConfig(config);
                        state.frequency = (float)config.referenceHz;
                        lastNoteIndex = 0;
                        needsReset = false;
                        start = true;
                        break;
                    }
                    case 5:
                    {
                        if (pollingThread != null)
                            pollingThread.stopPolling();

                        // store the measured level as the new base level
                        if (config.sensitivity.enabled && state.dbAverage > -70.f)
                        {
                            DspParams.KeySpec spec = sensKeySpec();
                            spec.index = 0;
                            // Stores the level as an offset from full scale: a dbAverage of -40
                            // gives 96.33 - 40 = 56.33, and applyConfig turns that back into
                            // -(96.33 - 56.33) = -40.
                            params.setDouble(spec, FULL_SCALE_DB_FLOAT + state.dbAverage);
                        }

                        if (config.sensitivity.autoGain)
                        {
                            DspParams.DspParam p = params.findParam("serialization", 0);
                            if (p != null)
                            {
                                int[] arr = p.value.getIntArray();
                                if (arr != null)
                                {
                                    // Passes the serialization parameter's array and its length to
                                    // native code; any exception is ignored so the state change
                                    // still completes.
                                    try { NativeMethods.serialize(arr, arr.length); }
                                    catch (Exception e) { }
                                }
                            }
                        }
                        break;
                    }
                }
            }

            if (start) scheduleStart();
            if (update) scheduleUpdate();
            if (restore) scheduleRestore();
        }
    };
    private ParamChangeReceiver paramReceiver = new ParamChangeReceiver();


    /**
     * cpuLoadMain is ticked around polls and cpuLoadThread around audio callbacks; onAfterPoll
     * sums their two loads to drive the oversampling choice.
     */
    private CpuLoadEstimator cpuLoadMain = new CpuLoadEstimator();
    private CpuLoadEstimator cpuLoadThread = new CpuLoadEstimator();
    private final PollingThread.ResultsReporter resultsReporter = new PollingThread.ResultsReporter()
    {
        // Records in onBeforePoll whether a note was active, so onAfterPoll adapts oversampling
        // only when the note stayed active for the whole poll.
        private boolean wasActive;

        @Override
        public long getPosition()
        {
            return SystemClock.uptimeMillis();
        }

        @Override
        public void onResults(double[] f)
        {
            boolean invalidate = false;
            // f[5] > 0 marks a pitch result; if the tuner was inactive, needsReset makes
            // updateState report the note even when its index is unchanged.
            if (f[5] > 0)
            {
                if (!state.active) needsReset = true;
                invalidate=true;
                updateState(SystemClock.uptimeMillis(), f);
            }
            // f[0] > 0 marks a level result; this local wasActive is separate from the reporter's
            // field used for CPU-load gating.
            if (f[0] > 0)
            {
                boolean wasActive = state.active;

                state.active     = f[4] > 0;
                state.dbPeak     = (float)f[1];
                state.dbAverage  = (float)f[2];
                state.dbRms      = (float)f[3];
                state.dbAverage  = (float)f[2];
                state.partialFrequencies[0] = (float)f[22];
                state.partialFrequencies[1] = (float)f[27];
                state.partialFrequencies[2] = (float)f[32];
                state.partialFrequencies[3] = (float)f[37];
                state.partialFrequencies[4] = (float)f[42];
                state.partialAmplitudes[0] = (float)f[23];
                state.partialAmplitudes[1] = (float)f[28];
                state.partialAmplitudes[2] = (float)f[33];
                state.partialAmplitudes[3] = (float)f[38];
                state.partialAmplitudes[4] = (float)f[43];
                state.partialCents[0] = (float)f[21];
                state.partialCents[1] = (float)f[26];
                state.partialCents[2] = (float)f[31];
                state.partialCents[3] = (float)f[36];
                state.partialCents[4] = (float)f[41];
                state.partialPhases[0] = (float)f[25];
                state.partialPhases[1] = (float)f[30];
                state.partialPhases[2] = (float)f[35];
                state.partialPhases[3] = (float)f[40];
                state.partialPhases[4] = (float)f[45];

                // On activation, event 1 carries the current note; on deactivation, event 2
                // carries previousNoteIndex and previousFreq, the values from before the latest
                // pitch update.
                if (wasActive != state.active)
                {
                    if (state.active)
                        eventReceivers.dispatch(1, state.noteIndex, 0., state.frequency);
                    else
                        eventReceivers.dispatch(2, previousNoteIndex, 0., previousFreq);
                }

                // Event 4 carries the three dB levels and is sent for every level result, whether
                // or not the state changed.
                eventReceivers.dispatch(4, state.dbPeak, state.dbRms, state.dbAverage);

                invalidate = true;
            }

            if (invalidate)
            {
                // Both result kinds redraw the surface; a failure there is logged and does not
                // stop result handling.
                DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
                if (surface != null)
                {
                    try {
                        surface.invalidateView();
                    } catch (Exception t) {
                        DbgLog.reportError(getClass().getName(), "Throwable caught when invalidating surface", t);
                    }
                }
            }
        }

        @Override
        public void onBeforePoll()
        {
            // The signed int difference makes this true once uptime has passed the deadline.
            if (pending.active && (int) (SystemClock.uptimeMillis() - pending.deadline) > 0)
            {
                // Clearing active before reloading lets a start scheduled during the reload set it
                // again; ready then stays false and flag 4 is left set until that later restart.
                pending.ready  = pending.active = false;
                pollingThread.addFlags(2);
                reloadConfig();
                pollingThread.requestPause();
                pending.ready = !pending.active;

                if (pending.ready)
                     pollingThread.clearFlags(4);
                else pollingThread.addFlags(4);
                pollingThread.clearFlags(2);
            }

            wasActive = state.active;
            // The field wasActive captured here is checked again after the poll in onAfterPoll.
            cpuLoadMain.tickSecond();
        }

        @Override
        public void onAfterPoll()
        {
            cpuLoadMain.tickFirst();
            if (wasActive && state.active)
            {
                double cpuLoad = cpuLoadMain.getLoad() + cpuLoadThread.getLoad();
                int oldFreqAnalLevel = config.freqAnalLevel;
                // Loads outside (0, 1] are ignored; below 0.294 the level may double and above
                // about 0.9 it halves, down to 1.
                if (cpuLoad > 0. && cpuLoad <= 1.)
                {	// conditions for which we need to change the oversampling
                    if (cpuLoad < 0.294f)
                    {   // we can increase the oversampling level
                        // double the oversampling, check that we don't affect the bin width too much
                        float fDifference = computeBinFrequency(config.freqAnalLevel * 2);
                        // Doubling is allowed when the doubled bin spacing stays under 1.25 ×
                        // defaultSize; at 44100 Hz, decimation 5 and level 4, the doubled spacing
                        // is 44100/5/1024×8 ≈ 68.9 Hz, under 75 for a defaultSize of 60 but not
                        // under 62.5 for 50.
                        if (
                                (config.freqAnalLevel < 16 && LayoutParams.defaultSize == 60) ||
                                        fDifference < 1.25 * LayoutParams.defaultSize
                                )
                            config.freqAnalLevel *= 2;
                    } else if (cpuLoad > 0.8999999999999999 && config.freqAnalLevel > 1)
                    {
                        config.freqAnalLevel /= 2;
                    }
                }
                if (oldFreqAnalLevel != config.freqAnalLevel)
                {   // config changed
                    NativeMethods.changeOversampling(config.freqAnalLevel);
                    // The new level is stored in the parameter set, the estimators restart so the
                    // next decision uses fresh load readings, and polling restarts with the new
                    // level.
                    params.setInt(new DspParams.KeySpec("freq_anal_config", 5), config.freqAnalLevel);
                    cpuLoadMain.reset(); cpuLoadThread.reset();
                    pollingThread.startPolling(Math.round(config.sampleRate), config.decimation, config.blockSize, config.freqAnalLevel);
                }
            } else
            {
                cpuLoadMain.reset(); cpuLoadThread.reset();
            }

            if (strobeConfigDirty)
            {
                strobeConfigDirty = false;
                // Strobes get strobeTunerType only when showStrobeTuner is set and the value is
                // nonzero, otherwise 0.
                NativeMethods.enableStrobes(strobeTunerType != 0 ? (showStrobeTuner ? strobeTunerType : 0) : 0);
            }

            if (pending.ready)
            {
                if (pending.pendingUpdate)
                {
                    // The flag is cleared before config is read, so a change arriving meanwhile
                    // sets it again and is applied on a later poll.
                    pending.pendingUpdate = false;
                    // changeThreshold takes no maxLevel, so a changed maxLevel needs the full
                    // initDbMonitor call through applyConfig.
                    if (lastMaxLevel != config.sensitivity.maxLevel)
                    {   // re-apply
                        applyConfig(config);
                        lastMaxLevel = config.sensitivity.maxLevel;
                    } else
                        NativeMethods.changeThreshold(config.sensitivity.enabled, config.sensitivity.minLevel, -(FULL_SCALE_DB_FLOAT - config.sensitivity.baseLevel));
                } else if (pending.pendingRestore)
                {
                    pending.pendingRestore = false;
                    NativeMethods.useFftNrTrigger(config.sensitivity.autoGain);
                    NativeMethods.changeThreshold(config.sensitivity.enabled, config.sensitivity.minLevel, -(FULL_SCALE_DB_FLOAT - config.sensitivity.baseLevel));
                }
            }
        }

        @Override
        public void onAudioStart()
        {
            // cpuLoadThread.tickSecond here and tickFirst in onAudioEnd bracket each audio
            // callback.
            cpuLoadThread.tickSecond();
        }

        @Override
        public void onAudioEnd()
        {
            cpuLoadThread.tickFirst();
        }

    };
    private final PollingThread pollingThread = new PollingThread(resultsReporter);

    /**
     * Becomes null after release, which is why addReceiver checks it.
     */
    private EventReceiverList eventReceivers;
    /**
     * Add an {@link EventReceiverList.EventReceiver} instance to the list of receivers.
     *
     * @param r the {@link EventReceiverList.EventReceiver} instance to add to the list of receivers.
     */
    public void addReceiver(EventReceiverList.EventReceiver r)
    {
        if (eventReceivers != null) eventReceivers.addReceiver(r);
    }

    private DspParams params;
    /**
     * Forces updateState to report the note on its next call even when the index is unchanged.
     */
    private boolean needsReset = false;
    public SignalInterpreter(DspParams p)
    {
        instance = this;

        // loadConfig runs here with registerListeners true so the receiver is attached once; later
        // reloads pass false and only re-read values.
        eventReceivers = new EventReceiverList(p, Integer.MIN_VALUE);
        params = p;
        loadConfig(p, config, true);

        FreqToNoteMapping m = FreqToNoteMapping.getActiveMapping();
        // Starts the note index at the active mapping's entry for 440 Hz.
        if (m != null)
            state.noteIndex = m.findEntry(440.0, null);
    }

    /**
     * lastNoteIndex is the note last reported with event 0; previousNoteIndex and previousFreq
     * hold the state from before the latest pitch update and feed the deactivation event.
     */
    private int lastNoteIndex = 0, previousNoteIndex = 0;

    private double previousFreq;

    private void updateState(long now, double[] f)
    {
        // Pitch results carry cents offset in f[9], measured frequency in f[10], note index in
        // f[11] (rounded to an int) and note frequency in f[12].
        final double currentFreq = f[10];
        final int currentNoteIndex = (int)Math.round(f[11]);
        noteInfo.offset = f[9];
        noteInfo.index = currentNoteIndex;
        noteInfo.frequency = f[12];

        previousFreq = state.frequency;
        previousNoteIndex = state.noteIndex;
        state.cents     = (float)noteInfo.offset;
        state.noteFrequency     = (float)noteInfo.frequency;
        state.frequency = (float)currentFreq;
        state.noteIndex = noteInfo.index;


        if (needsReset || lastNoteIndex != state.noteIndex)
        {
            lastNoteIndex = state.noteIndex;
            needsReset = false;

            // The Runnable reads lastNoteIndex and state.frequency when it runs on the UI thread,
            // so it reports the values current at that moment.
            DaTunaTuner.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (eventReceivers != null) eventReceivers.dispatch(0, lastNoteIndex, 0.0, state.frequency);
                }
            });
        }
    }

    private void applyConfig(AnalysisConfig cfg)
    {
        // The base level is turned into a negative threshold, e.g. baseLevel 56.33 gives -40.
        NativeMethods.initDbMonitor(
                cfg.sensitivity.enabled, cfg.sensitivity.minLevel,
                -(FULL_SCALE_DB_FLOAT - cfg.sensitivity.baseLevel), cfg.sensitivity.maxLevel, -1., -1.,
                cfg.sensitivity.smoothing, cfg.sensitivity.threshold);

    }

    private void applySerializedConfig(AnalysisConfig cfg, int[] serialized)
    {
        // Flag 1 stays set while the native tuner is re-initialised and polling restarted, and is
        // cleared only after startPolling returns.
        pollingThread.addFlags(1);
        NativeMethods.initTuner(
                cfg.sampleRate, cfg.referenceHz, cfg.decimation, cfg.blockSize, cfg.freqAnalLevel,
                cfg.noteResMsKey0, cfg.noteResMsKey4, cfg.noteResMsKey2, cfg.freqAnalConfig, cfg.noteResMsKey5);
        // Stored native state is restored only with auto gain on; a failure is ignored and the
        // tuner keeps its fresh initialisation.
        if (serialized != null && cfg.sensitivity.autoGain)
        {
            try {
                NativeMethods.deserialize(cfg.sensitivity.autoGain ? serialized : null);
            } catch (Exception e) { }
        }

        pollingThread.startPolling(Math.round(cfg.sampleRate), cfg.decimation, cfg.blockSize, cfg.freqAnalLevel);
        pollingThread.clearFlags(1);
    }

    /**
     * Maps a sample rate to a decimation factor: 8000 gives 1, 44100 and 48000 give 5, 96000 gives
     * 12, which loadConfig clamps to 10.
     */
    private static int sampleRateTier(int fs)
    {
        if (fs <= 11025) return 1;
        else if (fs <= 16000) return 2;
        else if (fs <= 22050) return 2;
        else if (fs <= 24000) return 3;
        else if (fs <= 32000) return 4;
        else if (fs <= 44100) return 5;
        else if (fs <= 48000) return 5;
        else return fs / 8000;
    }

    private void loadConfig(DspParams p, AnalysisConfig cfg, boolean registerListeners)
    {
        // The findParam results below are used without a null check, so a missing parameter throws
        // NullPointerException; reloadConfig catches it, the constructor and the app_state path do
        // not.
        if (registerListeners)  p.registerAll("app_state", paramReceiver);
        DspParams.DspParam pr;

        pr = p.findParam("sens_settings", 0); cfg.sensitivity.baseLevel = (float)pr.value.getValue(); if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("sens_settings", 3); cfg.sensitivity.enabled = pr.value.getIntValue() != 0; if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("sens_settings", 7); cfg.sensitivity.autoGain = pr.value.getIntValue() != 0; if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("sens_settings", 4); cfg.sensitivity.minLevel = (float)pr.value.getValue(); if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("sens_settings", 6); cfg.sensitivity.maxLevel = (float)pr.value.getValue(); if (registerListeners) pr.addReceiver(paramReceiver);


        pr = p.findParam("fs_in", 0); cfg.sampleRate = (float)pr.value.getValue(); if (registerListeners) pr.addReceiver(paramReceiver);
        // The first load, and any load where fs_in is 0, takes the rate from desired_fs_in.
        if (registerListeners || cfg.sampleRate == 0)
            cfg.sampleRate = (float)p.findParam("desired_fs_in", 0).value.getValue();
        // Decimation is kept from 1 to 10 whatever the rate.
        cfg.decimation = Math.max(1, sampleRateTier(Math.round(cfg.sampleRate)));
        cfg.decimation = Math.min(10, cfg.decimation);

        cfg.blockSize = 1024;
        cfg.referenceHz = FreqToNoteGlobals.getReferenceFrequency();

        pr = p.findParam("note_res_ms", 0); cfg.noteResMsKey0 = pr.value.getIntValue(); if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("note_res_ms", 4); cfg.noteResMsKey4 = pr.value.getIntValue(); if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("note_res_ms", 2); cfg.noteResMsKey2 = pr.value.getIntValue(); if (registerListeners) pr.addReceiver(paramReceiver);
        pr = p.findParam("note_res_ms", 5); cfg.noteResMsKey5 = pr.value.getIntValue(); if (registerListeners) pr.addReceiver(paramReceiver);


        pr = p.findParam("freq_anal_config", 0); cfg.freqAnalConfig = pr.value.getValue(); if (registerListeners) pr.addReceiver(paramReceiver);


        pr = p.findParam("app_config", 14); if (registerListeners) pr.addReceiver(paramReceiver); LayoutParams.defaultSize = pr.value.getIntValue();
        cfg.freqAnalLevel = p.findParam("freq_anal_config", 5).value.getIntValue();

        // Rounds to a power of two and falls back to 4 outside 1 to 16, e.g. 32 becomes 4.
        cfg.freqAnalLevel = Math.round(HelperMath.nearestPowerOfTwo(cfg.freqAnalLevel));
        if (cfg.freqAnalLevel < 1 || cfg.freqAnalLevel > 16) cfg.freqAnalLevel = 4;

        config.freqAnalLevel = cfg.freqAnalLevel;

        DspParams.KeySpec spec = new DspParams.KeySpec("app_config", 0);
            spec.index = 5; showStrobeTuner = p.register(spec, paramReceiver).value.getIntValue() != 0;
            spec.index = 6; strobeTunerType = p.register(spec, paramReceiver).value.getIntValue();
            // Marks the strobe setting dirty so the next onAfterPoll sends it to native code.
            strobeConfigDirty = true;
    }

    private float computeBinFrequency(int n)
    {
        // Spacing in Hz between analysis bins at oversampling n: 44100/5/1024 × 4 ≈ 34.5 Hz.
        return config.sampleRate / config.decimation / config.blockSize * n;
    }

    private void reloadConfig()
    {
        // Runs on the polling thread from onBeforePoll; any failure is dropped so polling
        // continues with the previous native setup.
        try {
            loadConfig(params, config, false);
            applySerializedConfig(config, null);
            applyConfig(config);
        } catch (Exception e) { }
    }

    void copyStateTo(StateInformation target)
    {
        if (target != null)
        {
            target.cents = state.cents;
            target.dbAverage = state.dbAverage;
            // A negative note index is reported as 0.
            target.noteIndex = state.noteIndex < 0 ? 0 : state.noteIndex;
            target.frequency = state.frequency;
            target.noteFrequency = state.noteFrequency;
            target.active = state.active;
            target.dbPeak = state.dbPeak;
            target.dbRms = state.dbRms;
            // Copies as many entries as the target arrays hold; a target array longer than 5 makes
            // arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(state.partialFrequencies, 0, target.partialFrequencies, 0, target.partialFrequencies.length);
            System.arraycopy(state.partialAmplitudes,  0, target.partialAmplitudes,  0, target.partialAmplitudes.length );
            System.arraycopy(state.partialCents,       0, target.partialCents,       0, target.partialCents.length      );
            System.arraycopy(state.partialPhases,      0, target.partialPhases,      0, target.partialPhases.length     );
        }
    }

    /**
     * Process an audio chunk.
     *
     * @param input the audio samples
     * @param length the audio buffer size (samples)
     */
    void onAudioData(float[] input, int length)
    {
        // Audio goes to the polling thread first; the rest only reconsiders the native latency
        // limit.
        pollingThread.processAudio(input, length);
        final int now = (int)SystemClock.uptimeMillis();
        // Elapsed time is taken modulo 65536 ms, so the check still works when uptime wraps the
        // int, and runs at most about once per second.
        if (((now & 0xFFFFFFF) - (lastUpdateMillis & 0xFFFFFFF) & 0xFFFF) >= 1000)
        {
            float fs = config.sampleRate / config.decimation;    // decimated sampling frequency

            float ephemeralSS = length * (1000.0f /* ms */) / config.sampleRate; // buffer duration (ms)
            // At 44100 Hz, decimation 5 and level 4: 1024×1000/8820/4×2 ≈ 58 ms; a 512-sample
            // buffer lasts about 11.6 ms, ×4 ≈ 46, so sizeEst is 58.
            float inertialSS  = config.blockSize * (1000.0f /* ms */) / fs / config.freqAnalLevel * 2;
            int sizeEst = Math.max(Math.round(inertialSS), (int) (ephemeralSS * 4.0f));

            if (sizeEst != lastMaxLatency)
            {
                // Flag 8 is held only while the native latency changes; the estimators are reset
                // because that change alters the load readings.
                pollingThread.addFlags(8);
                lastMaxLatency = sizeEst;
                NativeMethods.changeMaxLatency(sizeEst);
                cpuLoadMain.reset();
                cpuLoadThread.reset();
                pollingThread.clearFlags(8);
            }

            lastUpdateMillis = now;
        }
    }

    public void scheduleStart()
    {
        // Clearing ready holds back pending updates and restores until onBeforePoll has run the
        // restart; repeated calls keep pushing the start 500 ms further out.
        pending.ready = false;
        pending.active = true;
        pending.deadline = SystemClock.uptimeMillis() + 500;
    }

    public void scheduleUpdate()
    {
        pending.pendingUpdate = true;
        // Also pushes back the deadline of any scheduled start, but does not itself trigger a
        // restart.
        pending.deadline = SystemClock.uptimeMillis() + 500;
    }

    public void scheduleRestore()
    {
        pending.pendingRestore = true;
        pending.deadline = SystemClock.uptimeMillis() + 500;
    }

    public DspParams.KeySpec sensKeySpec()
    { return new DspParams.KeySpec("sens_settings", 0); }

    public boolean isActive()
    {
        return state.active;
    }

    public double getFrequency()
    { return state.frequency; }


    public void release()
    {
        // Receivers are cleared at once so no more events reach them; the rest of the teardown
        // runs on a background thread.
        eventReceivers.clear();
        DaTunaTuner.getInstance().postToBackground(new Runnable()
        {
            @Override
            public void run()
            {
                if (pollingThread != null)
                    pollingThread.stopPolling();

                eventReceivers = null;
                paramReceiver = null;
                noteInfo = null;
                paramReceiver = null;
                // The static instance is cleared only if it still refers to this object, so an
                // instance created in the meantime is kept.
                instance = instance == SignalInterpreter.this ? null : instance;
            }
        });
    }
}
