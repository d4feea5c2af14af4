/*
 * Drives the flat-colour preference from picking to display. It opens settings and taps the picker
 * dialog at positions scaled from its design size, then checks the stored preference. It then
 * plays a flat tone and counts pixels of the picked colour in the tuner frame. tap sends a down
 * and up pair and idles the main looper, so the touch handlers have run before the next step.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColourPickerTest {
    /** a blue picked for "flat" is stored and a flat tone's note is drawn in it. */
    @Test
    public void pickedFlatColourIsStoredAndShown() throws Exception {
        TunerDriver d = new TunerDriver().start();
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), "GKEY_COLOUR_FLAT");
        Dialog picker = ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out, so the palette has a real size and position before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        View window = picker.getWindow().getDecorView();
        View palette = ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2];
        palette.getLocationInWindow(at);
        // These factors map the 276 by 366 design units onto the palette's laid-out size in
        // pixels.
        float sx = palette.getWidth() / 276f, sy = palette.getHeight() / 366f;
        // Design units of the picker: hue row at y 0..40 (x 95 is blue), shades at y 50..306, OK at y 316..356.
        TunerDriver.render(window, "colour-picker"); // on screen before the finger comes
        tap(window, at[0] + 95 * sx, at[1] + 20 * sy);
        tap(window, at[0] + 250 * sx, at[1] + 53 * sy); // the shades' top rows can be picked too
        Bitmap png = TunerDriver.render(window, "colour-picker");
        // The pixel in the OK area is taken as the picked shade, and it is sampled before the tap
        // that confirms it.
        int shown = png.getPixel((int) (at[0] + 40 * sx), (int) (at[1] + 336 * sy));
        tap(window, at[0] + 40 * sx, at[1] + 336 * sy);
        assertTrue(Color.blue(shown) > 150 && Color.red(shown) < 80 && Color.green(shown) < 80);
        // The preference holds the colour as the decimal string of its int value.
        assertEquals(Integer.toString(shown),
                PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("GKEY_COLOUR_FLAT", ""));

        d.closeSettings(settings);
        // 430 Hz is below A4 at 440 Hz: 1200 * log2(430 / 440) is about -40 cents, so the note
        // reads flat.
        TunerDriver.toneHz = 430;
        d.run(2500);
        assertEquals("A4", d.note());
        assertTrue(d.state().cents < -30);
        Bitmap frame = d.frame();
        d.screenshot("colour-flat");
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getPixel(x, y) == shown) count++;
        // More than 1000 exact matches shows the note itself is drawn in the picked colour, not
        // just a stray pixel.
        assertTrue(count > 1000);
        d.stop();
    }

    /**
     * Both events share the down time t, and the up is stamped 50 ms later. Idling afterwards runs
     * whatever the click posted to the main thread.
     */
    static void tap(View window, float x, float y) {
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
