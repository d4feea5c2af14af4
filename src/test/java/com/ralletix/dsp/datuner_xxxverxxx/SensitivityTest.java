package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensitivityTest {
    @Test
    public void autoIconSwitchesToManualAndATapOnTheBarSetsTheThreshold() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        TunerDriver.toneAmplitude = amplitude(76);
        d.run(2000);
        assertTrue(d.state().active);
        RectF bar = d.surface.getView(2).bounds;
        float x = bar.centerX(), autoIconY = bar.bottom - 0.05f * bar.height();

        // Manual, at the stored level of 100 dB: the tone is ignored.
        d.tap(x, autoIconY);
        assertEquals("Manual sensitivity", d.message());
        d.run(1500);
        assertFalse(d.state().active);

        // A tap low on the bar sets the threshold: tones above it count, tones below do not.
        d.tap(x, bar.top + 0.75f * bar.height());
        int threshold = decibels(d.message(), "Manual sensitivity at ");
        TunerDriver.toneAmplitude = amplitude(threshold + 6);
        d.run(1500);
        assertTrue(d.state().active);
        TunerDriver.toneAmplitude = amplitude(threshold - 6);
        d.run(1500);
        assertFalse(d.state().active);

        // Back to auto: the threshold follows the background again.
        d.tap(x, autoIconY);
        assertEquals("Auto sensitivity", d.message());
        d.run(1500);
        assertTrue(d.state().active);
        TunerDriver.toneAmplitude = 0.5;
        d.stop();
    }

    /** In auto mode a tap on the bar sets how far above the background the threshold lies. */
    @Test
    public void tapInAutoModeSetsTheMarginOverTheBackground() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        d.run(2000);
        RectF bar = d.surface.getView(2).bounds;
        d.tap(bar.centerX(), bar.top + 0.2f * bar.height());
        int margin = decibels(d.message(), "Auto sensitivity: background + ");
        assertTrue(margin > 16);
        d.run(1000);
        assertEquals(d.state().dbRms + margin, d.state().dbAverage, 1.5);
        d.stop();
    }

    /** The number of "PREFIX&lt;n&gt; dB". */
    private static int decibels(String message, String prefix) {
        assertTrue(message, message.startsWith(prefix) && message.endsWith(" dB"));
        return Integer.parseInt(message.substring(prefix.length(), message.length() - 3));
    }

    /** Amplitude of a sine at the given level on the signal bar (dB above the 16-bit floor). */
    private static double amplitude(double db) {
        return Math.pow(10, (db - SignalInterpreter.FULL_SCALE_DB) / 20);
    }
}
