/*
 * Wraps a native tuner library in static methods; each first checks whether the library loaded and
 * returns a fallback value if not. Most calls then take one shared lock and check readiness flags
 * before calling the native side. The required order is initLibrary (load the library and set
 * instrumentsReady), then initTuner (set initialized), then initDbMonitor (set monitorReady).
 * Audio input, polling and threshold changes run only after all three. The PCM generator calls
 * skip the lock and the flags, and depend on libraryLoaded alone.
 */
package com.cyrolin.dsp.dspnative;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.ralletix.dsp.datuner_xxxverxxx.DaTunaTuner;
import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Java side of the native tuner library
 */

public class NativeMethods {
    /**
     * Guards the readiness flags and serialises the locked native calls, so no two of them
     * overlap.
     */
    private static final Object lock = new Object();
    /**
     * Set by initTuner and cleared by loadLibrary and initLibrary; calls that need a configured
     * tuner return 0 or false while it is false.
     */
    private static boolean initialized = false;
    /**
     * Set by initDbMonitor even when initialized is false, in which case the native monitor setup
     * is skipped and 0 is returned.
     */
    private static boolean monitorReady = false;
    /**
     * Set only in initLibrary; it gates the instrument-note calls, the reference frequency call
     * and the nearest-note lookup.
     */
    private static boolean instrumentsReady = false;
    private static boolean libraryLoaded = false;

    private static native int DaTunerNativeInit(double fsIn, double refFreq, int stftSizeMult, int stftPeriods,
                                                int overlapFreqIndex, int stftWindowSize, double monitorLow, double monitorHigh,
                                                double monitorThreshold, int maxLatency );

    /**
     * The native side writes into the caller's results array; the int it returns is passed back
     * unchanged by pollResults.
     */
    private static native int DaTunerNativePollProcess(int position, double results[]);

    private static native int DaTunerNativeChangeThreshold(boolean on, double monitorLow, double monitorHigh);

    private static native int DaTunerNativeInitDbMonitor(boolean bPerChannel, double region1UpperThreshold,
                                                  double region1Width, double region2UpperThreshold, double region2Width,
                                                  double region3UpperThreshold, double region3Width, double region4UpperThreshold);

    private static native int DaTunerNativeSendAudioFloat(float floatArray[], int frameCount);

    private static native int DaTunerNativeSerialize(int []data, int size);

    private static native void DaTunerNativeDeserialize(int []data);

    private static native void DaTunerUseFftNrTrigger(boolean use);

    /**
     * Receives the notes flattened into one double array, with elemsPerNote values per note in
     * field order.
     */
    private static native boolean DaTunerAddInstrumentNotes( double[] notes, int elemsPerNote, int numNotes );

    private static native boolean DaTunerNativePollPrepare();

    private static native boolean DaTunerChangeRefFreq( double freq );

    private static native boolean DaTunerConfigureIirLock(double onsetTime, int filtOrder, double ringingThreshold);

    private static native boolean DaTunerChangeMaxLatency(int maxLatency);

    private static native void DaTunerNativeLoad();

    private static native boolean DaTunerPcmGen( short[] outputBuffer, int validOutputLength, int samplesRequested );
    private static native void DaTunerPcmGenStart( double freq );
    private static native void DaTunerPcmGenInitFsOut( double fsOut );
    private static native void DaTunerPcmGenInitNumHarmonics( double[] harmonicFreqs, int numFreqs );
    private static native void DaTunerPcmGenStop();
    private static native int DaTunerGetNearestNoteKey( double freq );
    private static native void DaTunerChangeOversampling( int oversamplingModeIndex );
    private static native void DaTunerEnableStrobes( int enable );
    private static native boolean DaTunerCommitInstrumentNotes();
    
    /**
     * addInstrumentNotes reads this class's field count by reflection but copies the fields by
     * hand, so a new field must also be copied there. Otherwise its slot stays zero.
     */
    public static class DaTunerInstrumentTemperamentNoteNode {
        public double frequency;
        public int numerator;
        public int denominator;
        public int octaveShift;
        public int strobeMode;
    }

    public static int initTuner(double fsIn, double refFreq, int stftSizeMult, int stftPeriods,
                                int overlapFreqIndex, int stftWindowSize, double monitorLow, double monitorHigh,
                                double monitorThreshold, int maxLatency )
    {
        // Returns -1 without a library. Once the native init returns, initialized becomes true
        // whatever result it gave.
        if (!libraryLoaded) return -1;
        synchronized (lock) {
            int res = DaTunerNativeInit(fsIn, refFreq, stftSizeMult, stftPeriods,
                    overlapFreqIndex, stftWindowSize, monitorLow, monitorHigh,
                    monitorThreshold, maxLatency);
            initialized = true;
            return res;
        }
    }

    public static int pollResults(int position, double results[])
    {
        // isPollReady takes the lock and calls the native prepare step, so a successful poll is a
        // prepare followed by a process call. It returns 0 when the library is absent or the tuner
        // or monitor is not ready.
        return libraryLoaded && isPollReady() ? DaTunerNativePollProcess(position, results) : 0;
    }

    public static int changeThreshold(boolean on, double monitorLow, double monitorHigh)
    {
        if (!libraryLoaded) return -1;
        synchronized (lock) {
            // Returns -1 with no library and 0 when not ready, so callers can tell the two cases
            // apart.
            return initialized && monitorReady ? DaTunerNativeChangeThreshold(on, monitorLow, monitorHigh) : 0;
        }
    }

    public static int initDbMonitor(boolean bPerChannel, double region1UpperThreshold,
                                                  double region1Width, double region2UpperThreshold, double region2Width,
                                                  double region3UpperThreshold, double region3Width, double region4UpperThreshold)
    {
        // Unlike most methods, this returns 0 rather than -1 when the library is missing.
        if (!libraryLoaded) return 0;
        synchronized (lock) {
            int res = initialized ? DaTunerNativeInitDbMonitor(bPerChannel, region1UpperThreshold, region1Width,
                    region2UpperThreshold, region2Width,
                    region3UpperThreshold, region3Width, region4UpperThreshold) : 0;
            monitorReady = true;
            return res;
        }
    }

    public static int sendAudio(float floatArray[], int frameCount)
    {
        // Returns frameCount when there is no library, so callers see the audio as consumed, and 0
        // when the tuner or monitor is not ready.
        if (!libraryLoaded) return frameCount;
        synchronized (lock) {
            return initialized && monitorReady ? DaTunerNativeSendAudioFloat(floatArray, frameCount) : 0;
        }
    }

    public static int serialize(int []data, int limit)
    {
        if (!libraryLoaded) return -1;
        synchronized (lock) {
            // limit is passed to the native side as the size of data.
            return initialized ? DaTunerNativeSerialize(data,limit) : 0;
        }
    }

    public static void useFftNrTrigger(boolean use)
    {
        if (!libraryLoaded) return;
        synchronized (lock) {
            // Takes the lock but checks no readiness flag.
            DaTunerUseFftNrTrigger(use);
        }
    }
    public static void initNumHarmonics(double[] harmonicFreqs, int numFreqs)
    {
        if (!libraryLoaded) return;
        // Called without the lock, like the other PCM generator methods.
        DaTunerPcmGenInitNumHarmonics(harmonicFreqs,numFreqs);
    }

    public static void deserialize(int []data) {
        if (!libraryLoaded) return;
        synchronized (lock) {
            if (initialized) DaTunerNativeDeserialize(data);
        }
    }

    public static void addInstrumentNotes( DaTunerInstrumentTemperamentNoteNode[] notes )
    {
        if (!libraryLoaded) return;
        synchronized (lock) {
            // Notes passed before initLibrary has run are dropped without any signal to the
            // caller.
            if( !instrumentsReady ) {
                return;
            }
            // The stride per note equals the number of declared fields, five here. For example,
            // three notes give 15 doubles, and note 1 occupies indices 5 to 9.
            Field[] fields = DaTunerInstrumentTemperamentNoteNode.class.getDeclaredFields();
            int numFields = fields.length;
            int numNotes = notes.length;
            int numSlots = numFields * numNotes;
            double[] rawNotes = new double[numSlots];
            for( int i = 0; i < numNotes; i++ ) {
                int index = i * numFields;
                rawNotes[index++] = notes[i].frequency;
                rawNotes[index++] = notes[i].numerator;
                rawNotes[index++] = notes[i].denominator;
                rawNotes[index++] = notes[i].octaveShift;
                rawNotes[index++] = notes[i].strobeMode;
            }
            // The native boolean result is discarded; commitInstrumentNotes is the separate step
            // that applies the notes.
            DaTunerAddInstrumentNotes(rawNotes,numFields,numNotes);
        }
    }

    public static boolean isPollReady() {
        if (!libraryLoaded) return false;
        synchronized (lock) {
            return initialized && monitorReady ? DaTunerNativePollPrepare() : false;
        }
    }

    public static boolean changeRefFreq(double freq) {
        if (!libraryLoaded) return false;
        synchronized (lock) {
            // Gated on instrumentsReady rather than initialized, so it can run before initTuner.
            return instrumentsReady ? DaTunerChangeRefFreq(freq) : false;
        }
    }

    public static boolean configureIirLock(double onsetTime, int filtOrder, double ringingThreshold) {
        if (!libraryLoaded) return false;
        synchronized (lock) {
            return initialized ? DaTunerConfigureIirLock(onsetTime, filtOrder, ringingThreshold) : false;
        }
    }

    public static boolean changeMaxLatency(int maxLatency) {
        if (!libraryLoaded) return false;
        synchronized (lock) {
            return initialized ? DaTunerChangeMaxLatency(maxLatency) : false;
    }
    }


    /**
     * Loads the native library; if that fails, extracts it from the APK and loads it from the files dir.
     */
    public static boolean loadLibrary( Context context )
    {
        boolean loaded = false;
        try {
            // The flags are cleared before any load attempt, so every gated call reports not-ready
            // until the init sequence runs again.
            NativeMethods.initialized = false;
            NativeMethods.monitorReady = false;
            NativeMethods.instrumentsReady = false;
            // The runtime maps "native_methods" to libnative_methods.so in the app's native
            // library directory.
            System.loadLibrary("native_methods");
            libraryLoaded = true;
            loaded = libraryLoaded;
        }
        catch( UnsatisfiedLinkError e ) {
            // Workaround: extract the .so from the APK and load it directly.
            DaTunaTuner.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DbgLog.showLongToast("Warning!", "Something is wrong with your upgrade!... Trying a workaround!");
                }
            });
            ApplicationInfo appInfo = context.getApplicationInfo();
            String extractPath = context.getFilesDir().toString();
            try {
                String libPath = extractPath + File.separator + "libnative_methods.so";
                // Deletes any copy left by an earlier extraction, so System.load reads the freshly
                // extracted file.
                new File(libPath).delete();
                // Extracts only the entry for Build.CPU_ABI, the primary ABI, into the files
                // directory under its bare file name.
                UnzipUtil.extractEntry(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/libnative_methods.so", extractPath);
                System.load(libPath);
                libraryLoaded = true;
                DaTunaTuner.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DbgLog.showLongToast("OK!", "The workaround worked!");
                        } catch (Exception ignored) {
                        }
                    }
                });
                loaded = libraryLoaded;
            } catch (IOException | UnsatisfiedLinkError e2) {
                DaTunaTuner.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DbgLog.showLongToast("Error!", "Nope, that didn't work!! Please uninstall and reinstall DaTuner!");
                    }
                });
            }
        }
        return loaded;
    }

    public static boolean pcmGen( short[] outputBuffer, int validOutputLength, int samplesRequested )
    {
        // Runs without the lock, so it can proceed while a locked tuner call is in progress.
        return !libraryLoaded ? false : DaTunerPcmGen(outputBuffer,validOutputLength,samplesRequested);
    }

    public static int nearestNoteKey( double freq ) {
        if( !libraryLoaded ) return -1;
        synchronized (lock) {
            // Returns -1 with no library and 0 before instruments are ready.
            return instrumentsReady ? DaTunerGetNearestNoteKey(freq) : 0;
        }
    }

    public static void changeOversampling( int oversamplingModeIndex ) {
        if( !libraryLoaded ) return;
        synchronized (lock) {
            if (initialized) DaTunerChangeOversampling(oversamplingModeIndex);
        }
    }

    public static boolean commitInstrumentNotes() {
        if( !libraryLoaded ) return false;
        synchronized( lock ) {
            return instrumentsReady ? DaTunerCommitInstrumentNotes() : false;
        }
    }

    public static boolean initLibrary( Context context ) {
        // Holding the lock across the load and the native load step keeps every other locked call
        // out until setup is finished.
        synchronized (NativeMethods.lock) {
            NativeMethods.initialized = false;
            NativeMethods.monitorReady = false;
            NativeMethods.instrumentsReady = false;

            boolean loaded = loadLibrary(context);
            if (loaded) {
                // The native load hook runs only when the library actually loaded.
                DaTunerNativeLoad();
            }
            // instrumentsReady is set after any load attempt; the instrument calls still check
            // libraryLoaded first.
            NativeMethods.instrumentsReady = true;
            return loaded;
        }
    }

    public static void stopPcmGen() {
        // Stops the generator without the lock.
        if( libraryLoaded ) DaTunerPcmGenStop();
    }

    public static void initPcmFsOut( double fsOut ) {
        if( libraryLoaded ) DaTunerPcmGenInitFsOut( fsOut );
    }

    public static void enableStrobes( int mode ) {
        // Returns early without the library; enableStrobes then runs only after initTuner.
        if( !libraryLoaded ) return;
        synchronized( lock ) {
            if( initialized ) DaTunerEnableStrobes(mode);
        }
    }

    public static void startPcmGen( double freq ) {
        if( libraryLoaded ) DaTunerPcmGenStart(freq);
    }
}
