package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void grantedStartOpensTuner() {
        TunerDriver d = new TunerDriver().start();
        assertSame(d.tuner, DaTunaTuner.getInstance());
        assertNotNull(d.surface);
        d.stop();
    }
}
