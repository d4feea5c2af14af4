/*
 * Holds the app's static configuration tables: mode ids, sensitivity and graph defaults, the
 * supported sample rates, and arrays of typed initializers (double, int, string and int-array)
 * that pair a parameter key string and index with values for DspParams. The sensitivity fields are
 * read during static initialization to build several double entries, so those entries copy their
 * values at that moment. withSampleRates turns the sampleRates list into a zero-terminated int
 * list prefixed by one caller-supplied id.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.graphics.Color;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

public final class DspParamsApp
{
    /**
     * The array reference is final but its elements are not, so any code holding it can still
     * overwrite an id.
     */
    public static final int[] modeIds = {
            0,
            1,
            6
    };
    /**
     * These three values are copied into the sens_settings entries of doubleParams during class
     * initialization; reassigning them at run time changes only code that reads the fields
     * directly, not entries already built.
     */
    public static float sensDefault = 100f;
    public static float sensMin = 3f;
    public static float sensMax = 100f;
    public static float graphDefaultRange = 60f;
    public static float graphDefaultSpan = 60f;
    /**
     * withSampleRates keeps this order and casts each rate to int, so a fractional rate would be
     * truncated and a rate of 0 would end the zero-terminated list early.
     */
    public static double[] sampleRates =
            {
                    44100.0,
                    48000.0,
                    8000.0,
                    11025.0,
                    16000.0
            };
    /**
     * Each entry pairs a key string with a small integer index, and several keys repeat with
     * different indexes, e.g. sens_settings with 0, 4, 1, 2 and 6.
     */
    public static final DspParams.InitializerDouble[] doubleParams =
            {
                    new DspParams.InitializerDouble("fs_in", 0, 0.0, 8000.0, 96000.0),
                    new DspParams.InitializerDouble("fs_out", 0, 0.0, 8000.0, 96000.0),
                    new DspParams.InitializerDouble("ref_freq", 0, 440d, 220d, 880d),
                    new DspParams.InitializerDouble("sens_settings", 0, sensDefault, sensMin, sensMax),
                    new DspParams.InitializerDouble("sens_settings", 4, 16d, sensMin, sensMax),
                    new DspParams.InitializerDouble("sens_settings", 1, sensDefault, sensMin, sensMax),
                    new DspParams.InitializerDouble("sens_settings", 2, sensDefault, sensMin, sensMax),
                    new DspParams.InitializerDouble("sens_settings", 6, 1d, 0d, 24d),
                    new DspParams.InitializerDouble("app_config", 1, 2.5, 0.5, 25d),
                    new DspParams.InitializerDouble("note_res_ms", 0, 650, 250, 5000),
                    new DspParams.InitializerDouble("pitch_pipe_cfg", 0, 70, 20, 3000),
                    new DspParams.InitializerDouble("pitch_pipe_cfg", 1, 4000d, 220d, 4000d),
                    new DspParams.InitializerDouble("lastrun", 0, 0, 0, 1000),
                    new DspParams.InitializerDouble("freq_anal_config", 0, 41.0, 20.0, 150.0)
            };
    /**
     * The three colour entries are opaque ARGB ints built with Color.argb; their last two values
     * span the whole int range because a packed colour with alpha 0xFF is negative as a signed
     * int.
     */
    public static final DspParams.InitializerInt[] intParams =
            {
                    new DspParams.InitializerInt("aaa_db_ver", 0, 14, 0, 1000),
                    new DspParams.InitializerInt("desired_fs_in", 0, 44100, 8000, 48000),
                    new DspParams.InitializerInt("desired_fs_in", 1, 2, 0, 2),
                    new DspParams.InitializerInt("desired_fs_out", 0, 44100, 8000, 48000),
                    new DspParams.InitializerInt("audio_enabled_in", 0, 0, 0, 1),
                    new DspParams.InitializerInt("audio_enabled_out", 0, 0, 0, 1),
                    new DspParams.InitializerInt("freq_anal_config", 4, 0, 0, 1),
                    new DspParams.InitializerInt("freq_anal_config", 5, 4, 1, 16),
                    new DspParams.InitializerInt("app_config", 0, 0, 0, 12),
                    new DspParams.InitializerInt("app_config", 2, 4, -20, 20),
                    new DspParams.InitializerInt("app_config", 16, Color.argb(0xFF, 0x00, 0xFF, 0x32), Integer.MIN_VALUE, Integer.MAX_VALUE),
                    new DspParams.InitializerInt("app_config", 3, Color.argb(0xFF, 0xFF, 0x8C, 0x1E), Integer.MIN_VALUE, Integer.MAX_VALUE),
                    new DspParams.InitializerInt("app_config", 4, Color.argb(0xFF, 0xFF, 0xE8, 0x12), Integer.MIN_VALUE, Integer.MAX_VALUE),
                    new DspParams.InitializerInt("app_config", 5, 1, 0, 1),
                    new DspParams.InitializerInt("app_config", 6, 3, 0, 5),
                    new DspParams.InitializerInt("app_config", 17, 1, 0, 1),
                    new DspParams.InitializerInt("app_config", 18, 0, 0, 1),
                    new DspParams.InitializerInt("app_config", 7, 0, 0, 1),
                    new DspParams.InitializerInt("app_config", 8, 0, 1, 1),
                    new DspParams.InitializerInt("app_config", 9, 1, 0, 1),
                    new DspParams.InitializerInt("app_config", 12, 1, 0, 1),
                    new DspParams.InitializerInt("app_config", 10, 1, 0, 1),
                    new DspParams.InitializerInt("app_config", 11, 0, 0, 1),
                    new DspParams.InitializerInt("app_config", 14, 60, 5, 60),
                    new DspParams.InitializerInt("m_l_sine", 0, 0, 0, 1),
                    new DspParams.InitializerInt("sens_settings", 3, 1, 0, 1),
                    new DspParams.InitializerInt("sens_settings", 7, 1, 0, 1),
                    new DspParams.InitializerInt("pitch_pipe_cfg", 2, 2, 1, 4),
                    new DspParams.InitializerInt("temperament", 0, 0, 0, 1000),
                    new DspParams.InitializerInt("ref_freq", 1, 0, 0, 11),
                    new DspParams.InitializerInt("note_res_ms", 4, 25, 0, 100),
                    new DspParams.InitializerInt("note_res_ms", 5, 50, 0, 600),
                    new DspParams.InitializerInt("note_res_ms", 2, 50, 10, 200),
                    new DspParams.InitializerInt("notif", 0, 0, 0, 10000),
                    new DspParams.InitializerInt("permissions", 0, 0, 0, 1),
                    new DspParams.InitializerInt("permissions", 1, 0, 0, 1),
                    new DspParams.InitializerInt("permissions", 2, 0, 0, 1),
                    new DspParams.InitializerInt("permissions", 3, 0, 0, 1),
                    new DspParams.InitializerInt("permissions", 4, 0, 0, 1),
                    new DspParams.InitializerInt("permissions", 5, 0, 0, 1),

            };
    public static final DspParams.InitializerString[] stringParams =
            {
                    new DspParams.InitializerString("temperament", 1, ""),
                    new DspParams.InitializerString("temperament", 2, ""),
                    new DspParams.InitializerString("temperament", 3, ""),
            };
    /**
     * The 2048-element array is created once at class load and starts zero-filled; as a static
     * field it is one shared instance for every reader.
     */
    public static final DspParams.InitializerIntArray[] intArrayParams =
            {
                    new DspParams.InitializerIntArray("serialization", 0, new int[2048])
            };
    // Returns the given id, followed by all sample rates, terminated by 0.
    public static int[] withSampleRates(int otherId)
    {
        // Two extra slots: one at the front for otherId and one at the end for the 0 terminator.
        // With the five rates shown and otherId 5 the result is {5, 44100, 48000, 8000, 11025,
        // 16000, 0}.
        int[] retIds = new int[2+sampleRates.length];

        retIds[0] = otherId;
        for (int i=0;i<sampleRates.length;i++)
        {
            // The cast truncates toward zero, so 11025.0 becomes 11025.
            retIds[1+i] = (int) sampleRates[i];
        }
        retIds[1+sampleRates.length] = 0;

        return retIds;
    } // end function "withSampleRates"
}
