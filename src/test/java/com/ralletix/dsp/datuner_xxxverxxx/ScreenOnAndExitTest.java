package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenOnAndExitTest {
    private static final String TIMER = "DaTuner Timeout Thread";

    /** The screen stays on while tuning; leaving starts the exit timer, coming back cancels it. */
    @Test
    public void screenKeptOnWhileTuningAndExitTimerFollowsUse() throws Exception {
        TunerDriver d = new TunerDriver().start();
        d.run(100);
        assertTrue(d.surface.getKeepScreenOn());
        assertNull(timer());

        d.controller.pause();
        assertFalse(d.surface.getKeepScreenOn());
        d.run(500);
        d.controller.stop();
        Thread timer = timer();
        assertTrue(timer != null && timer.isAlive());

        d.controller.restart().resume();
        timer.join(5000);
        assertFalse(timer.isAlive());
        assertNull(timer());
        assertTrue(d.surface.getKeepScreenOn());
        d.stop();
    }

    /** Each end of use replaces the pending timer, so only the latest one runs; a new use ends it. */
    @Test
    public void laterEndOfUseReplacesTimer() throws Exception {
        MainApplication app = MainApplication.getInstance();
        app.beginUse();
        app.beginUse();
        app.endUse();
        Thread first = timer();
        app.endUse();
        first.join(5000);
        assertFalse(first.isAlive());
        Thread second = timer();
        assertNotSame(first, second);
        app.beginUse();
        second.join(5000);
        assertFalse(second.isAlive());
    }

    /** The live exit-timer thread, waiting up to a second for it to name itself. */
    static Thread timer() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (TIMER.equals(t.getName()) && t.isAlive()) {
                    return t;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }
}
