/*
 * Copies DspParams values to and from one private preferences file, doing nothing when that file
 * cannot be opened.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

/**
 * Utility class for interfacing with standard android
 * {@link SharedPreferences} to {@link DspParams} objects.
 */
public class SharedPreferencesIF {
    public static void load(Context context, DspParams params) {
        SharedPreferences prefs = null;
        try {
            prefs = context.getSharedPreferences("datuner_donate_prefs", Context.MODE_PRIVATE);

        } catch (Exception e) {
        }
        if (null != prefs) {
            params.load(prefs);
        }
    }

    /**
     * Uses the same file name as load, so values saved here are what load reads back.
     */
    public static void save(Context context, DspParams params) {
        SharedPreferences prefs = null;
        try {
            prefs = context.getSharedPreferences("datuner_donate_prefs", Context.MODE_PRIVATE);
        } catch (Exception e) {
        }
        if (null != prefs) params.save(prefs);
    }

}
