package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTuningTest {
    @Test
    public void toneShowsNoteFrequencyAndCents() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        d.run(3000);
        assertTrue(d.state().active);
        assertEquals("A4", d.note());
        assertEquals(440, d.state().frequency, 0.5);
        assertEquals(0, d.state().cents, 1);
        d.stop();
    }
}
