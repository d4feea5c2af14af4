package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteTimingTest {
    /** a short averaging time follows a +-10 cent vibrato, a long one reads its centre. */
    @Test
    public void averagingTimeSteadiesTheReading() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        TunerDriver.wobbleCents = 10;
        assertEquals(250, setKnob(d, "GKEY_AVERAGING_TIME", -360), 0);
        d.run(2500);
        double[] span = centsSpan(d);
        assertTrue(span[0] + " .. " + span[1], span[1] - span[0] > 12);

        assertTrue(setKnob(d, "GKEY_AVERAGING_TIME", 4 * 360) > 2000);
        d.run(3000);
        span = centsSpan(d);
        assertTrue(span[0] + " .. " + span[1], span[0] > -3 && span[1] < 3);
        d.stop();
    }

    /** with a long min. note time, a new note shows only once it has lasted that long. */
    @Test
    public void minNoteTimeHoldsBackANewNote() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        assertEquals(600, setKnob(d, "GKEY_SIGINTERP_MIN_AVERAGED_NOTE_MS", 720), 0);
        d.run(2500);
        assertEquals("A4", d.note());
        TunerDriver.toneHz = 494;
        d.run(450);
        assertEquals("A4", d.note());
        d.run(1000);
        assertEquals("B4", d.note());
        d.stop();
    }

    /** Turns the knob of a setting on the settings screen, sets it and goes back; returns the value stored. */
    static double setKnob(TunerDriver d, String key, int degrees) throws Exception {
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), key);
        KnobActivity knob = (KnobActivity) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        TunerDriver.render(knob.getWindow().getDecorView(), "knob-" + key); // on screen before the finger comes
        KnobDialogTest.turn(knob, degrees);
        knob.findViewById(R.id.set).performClick();
        double stored = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(settings.get()).getString(key, ""));
        d.closeSettings(settings);
        return stored;
    }

    /** Lowest and highest cents read over two seconds. */
    static double[] centsSpan(TunerDriver d) {
        double[] span = {Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 40; i++) {
            d.run(50);
            span[0] = Math.min(span[0], d.state().cents);
            span[1] = Math.max(span[1], d.state().cents);
        }
        return span;
    }
}
