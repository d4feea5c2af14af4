package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    @Test
    public void lockButtonLocksScreenThenFilterThenUnlocksAndDragPicksAnotherNote() throws Exception {
        TunerDriver d = new TunerDriver().start();
        d.contextMenu("Show pitch pipe and lock");
        TunerDriver.toneHz = 392;
        d.run(2000);
        int g4 = d.state().noteIndex;
        RectF bar = d.surface.getView(3).bounds;
        float x = bar.centerX(), lockY = bar.bottom - 0.09f * bar.height();

        // Screen lock: the display keeps G4 and measures a louder A4 (over a soft G4) against it.
        d.tap(x, lockY);
        assertEquals("Screen locked at 392.0Hz", d.message());
        TunerDriver.toneHz = 440;
        TunerDriver.tone2Hz = 392;
        TunerDriver.tone2Amplitude = 0.2;
        d.run(2000);
        assertEquals(g4, d.surface.noteIndex);
        assertEquals("+200.0 C", d.texts()[1]);

        // Filter lock: only the sound near G4 is analysed.
        d.tap(x, lockY);
        assertEquals("Filter locked at 392.0Hz", d.message());
        d.run(2000);
        assertEquals("392.0 Hz", d.texts()[0]);
        d.screenshot("lock-filter");

        // Dragging the bar up by about one note moves the lock to G#4.
        float y = bar.centerY();
        d.drag(x, y, x, y - 20, x, y - 40, x, y - 60, x, y - 80, x, y - 80);
        assertEquals("Filter locked at 415.3Hz", d.message());
        assertEquals(g4 + 1, d.surface.noteIndex);

        // Unlocked, the display follows the sound again.
        d.tap(x, lockY);
        TunerDriver.tone2Hz = 0;
        d.run(2000);
        assertFalse(d.surface.locked);
        assertEquals("A4", d.note());
        assertEquals("440.0 Hz", d.texts()[0]);
        d.stop();
    }
}
