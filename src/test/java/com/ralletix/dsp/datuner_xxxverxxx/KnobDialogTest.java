/*
 * Drives the reference-frequency knob dialog from the settings screen through the shared
 * TunerDriver. It checks where the dot is drawn, that a dragged value is stored only on Set, and
 * that the tuner then reads against the new reference. Each test opens the dialog by tapping the
 * preference, takes the newest dialog and idles the main looper before using it. turn builds its
 * drag from the centre and radius that knobCentre returns.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KnobDialogTest {
    /** the reference's knob dialog; a quarter turn and Set store it, Cancel keeps it; the tuner uses it. */
    @Test
    public void knobSetStoresCancelKeeps() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), "GKEY_REFERENCE_FREQ");
        KnobActivity knob = (KnobActivity) ShadowDialog.getLatestDialog();
        // Lets queued layout run, so the knob has its size and place in the window before pixels
        // and touch points are taken from it.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap png = TunerDriver.render(knob.getWindow().getDecorView(), "knob-dialog");
        // 440 Hz is a third of a turn into the knob's range: the dot sits at 120 degrees on the face.
        int[] c = knobCentre(knob);
        // Screen y grows downward, so 120 degrees lands below and left of the centre, at -0.5 and
        // 0.87 of the orbit radius.
        int dot = png.getPixel(c[0] + (int) (c[2] * Math.cos(2 * Math.PI / 3)), c[1] + (int) (c[2] * Math.sin(2 * Math.PI / 3)));
        assertTrue(Integer.toHexString(dot), Color.red(dot) > 200 && Color.blue(dot) < 100);
        assertEquals(0xff505050, png.getPixel(c[0], c[1]));

        turn(knob, 90);
        knob.findViewById(R.id.set).performClick();
        String stored = PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("GKEY_REFERENCE_FREQ", "");
        // A quarter turn clockwise from 440 raised the stored value by about 0.68 Hz.
        assertEquals(440.68, Double.parseDouble(stored), 0.01);

        TunerDriver.tapPreference(settings.get(), "GKEY_REFERENCE_FREQ");
        knob = (KnobActivity) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        turn(knob, 90);
        knob.findViewById(R.id.cancel).performClick();
        // The same quarter turn followed by Cancel must leave the stored string exactly as Set
        // wrote it.
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("GKEY_REFERENCE_FREQ", ""));

        d.closeSettings(settings);
        d.run(2500);
        assertEquals("A4", d.note());
        // A 440 Hz tone against a 440.68 reference reads flat: 1200 times log2 of 440/440.68 is
        // about -2.7 cents.
        assertEquals(1200 * Math.log(440 / 440.68) / Math.log(2), d.state().cents, 0.5);
        // The DSP parameter is put back directly, since other tests expect a 440 Hz reference.
        d.tuner.getDspParams().setDouble(new DspParams.KeySpec("ref_freq", 0), 440); // as found
        d.stop();
    }

    /** A step key turns the knob with the value, so a touch after it keeps the stepped value. */
    @Test
    public void stepKeyTurnsTheKnob() throws Exception {
        TunerDriver d = new TunerDriver().start();
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), "GKEY_REFERENCE_FREQ");
        KnobActivity knob = (KnobActivity) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        TunerDriver.render(knob.getWindow().getDecorView(), "knob-step");
        knob.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // With 0 degrees the drag loop never runs, so only a finger-down at the knob's right side
        // is sent; the test checks that this touch does not undo the key step.
        turn(knob, 0);
        knob.findViewById(R.id.set).performClick();
        String stored = PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("GKEY_REFERENCE_FREQ", "");
        assertTrue(stored, Double.parseDouble(stored) > 440.05);
        d.closeSettings(settings);
        d.tuner.getDspParams().setDouble(new DspParams.KeySpec("ref_freq", 0), 440); // as found
        d.stop();
    }

    /** Centre of the knob in the dialog window and the radius of the dot's orbit. */
    static int[] knobCentre(KnobActivity knob) {
        View view = knob.findViewById(R.id.bigknob);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The dot orbits at 0.57 of half the smaller side, so a 400 by 300 view gives a centre
        // 200, 150 from its corner and a radius of 85.
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2,
                (int) (0.57 * Math.min(view.getWidth(), view.getHeight()) / 2)};
    }

    /** A finger on the knob's right side drags it round by this many degrees (a multiple of 10; + = clockwise). */
    static void turn(KnobActivity knob, int degrees) {
        int[] c = knobCentre(knob);
        View window = knob.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The finger always goes down one radius right of the centre, at angle 0, whatever the
        // knob currently shows.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0] + c[2], c[1], 0));
        // Steps of 10 degrees: a turn of 90 sends moves at 10 through 80 and the release at 90,
        // straight below the centre.
        for (int a = 10; a <= Math.abs(degrees); a += 10) {
            double r = Math.toRadians(Math.signum(degrees) * a);
            // Event times advance 5 ms per degree, so a quarter turn ends 450 ms after the
            // finger-down.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * a, a < Math.abs(degrees) ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    c[0] + (float) (c[2] * Math.cos(r)), c[1] + (float) (c[2] * Math.sin(r)), 0));
        }
    }
}
