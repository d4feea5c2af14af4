package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.cyrolin.dsp.dspnative.PollingThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LiveTuningTest {
    private static final int IN_TUNE = DaTunaViewSurface.IN_TUNE_COLOR, SHARP = 0xFFFF8C1E, FLAT = 0xFFFFE812;

    @Test
    public void toneShowsNoteFrequencyAndCents() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        d.run(3000);
        assertTrue(d.state().active);
        assertEquals("A4", d.note());
        assertEquals(440, d.state().frequency, 0.5);
        assertEquals(0, d.state().cents, 1);
        assertEquals("440.0 Hz", d.texts()[0]);
        Bitmap screen = d.frame();
        assertTrue(pixels(d, screen, IN_TUNE) > 1000);
        assertTrue(levelBar(d, screen) > 0.9);

        // Silence: the last reading stays, dimmed to 65 % within a second, and the level bar falls.
        TunerDriver.toneHz = 0;
        d.run(1500);
        screen = d.frame();
        assertFalse(d.state().active);
        assertEquals("A4", d.note());
        assertTrue(pixels(d, screen, Color.rgb(0, 165, 32)) > 1000);
        assertTrue(levelBar(d, screen) < 0.1);
        d.stop();
    }

    /**
     * From the low E of a bass to 2 kHz a note reads 0 cents within one cent and 10 cents off
     * reads 9 to 11, shown in the sharp or flat colour.
     */
    @Test
    public void readsWithinOneCentFromLowEToTwoKilohertz() throws Exception {
        TunerDriver d = new TunerDriver().start();
        double e1 = 41.2034, b6 = 1975.533;
        assertReading(d, e1, "E1", 0, IN_TUNE);
        assertReading(d, e1 * Math.pow(2, 10 / 1200.0), "E1", 10, SHARP);
        assertReading(d, b6, "B6", 0, IN_TUNE);
        assertReading(d, b6 * Math.pow(2, -10 / 1200.0), "B6", -10, FLAT);
        d.stop();
    }

    /**
     * Audio goes on in whole frames (here of 2): a sample held back from one block leads the next
     * block, also when that block is longer than half the buffer, so no frame is left half.
     */
    @Test
    public void heldBackSampleLeadsLongerBlock() throws Exception {
        PollingThread polling = new PollingThread(new PollingThread.ResultsReporter() {
            public void onResults(double[] results) {}
            public void onBeforePoll() {}
            public void onAfterPoll() {}
            public long getPosition() { return 0; }
            public void onAudioStart() {}
            public void onAudioEnd() {}
        });
        polling.startPolling(44100, 2, 50, 1);
        polling.stopPolling();
        polling.processAudio(new float[3], 3);
        polling.processAudio(new float[2001], 2001);
        Field held = PollingThread.class.getDeclaredField("bufferFill");
        held.setAccessible(true);
        assertEquals(0, held.getInt(polling));
    }

    private static void assertReading(TunerDriver d, double hz, String note, double cents, int colour) {
        TunerDriver.toneHz = hz;
        d.run(2500);
        assertEquals(note, d.note());
        assertEquals(hz, d.state().frequency, hz * 0.0006);
        assertEquals(cents, d.state().cents, 1);
        assertTrue(pixels(d, d.frame(), colour) > 1000);
    }

    /** Pixels of the given colour in the note area. */
    private static int pixels(TunerDriver d, Bitmap screen, int colour) {
        RectF area = d.surface.getView(1).bounds;
        int count = 0;
        for (int x = (int) area.left; x <= area.right; x++) {
            for (int y = (int) area.top; y <= area.bottom; y++) {
                count += screen.getPixel(x, y) == colour ? 1 : 0;
            }
        }
        return count;
    }

    /** Lit part of the middle of the level bar's column. */
    private static double levelBar(TunerDriver d, Bitmap screen) {
        RectF bar = d.surface.getView(2).bounds;
        int x = (int) (bar.left + 0.225f * bar.width()), top = (int) (bar.top + 0.15f * bar.height());
        int bottom = (int) (bar.top + 0.8f * bar.height()), lit = 0;
        for (int y = top; y < bottom; y++) {
            lit += screen.getPixel(x, y) == Color.BLACK ? 0 : 1;
        }
        return lit / (double) (bottom - top);
    }
}
