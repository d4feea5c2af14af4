package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReferenceListenTest {
    /** context item 1 while a steady A at 442 Hz sounds: 442 becomes the reference, so that A reads in tune. */
    @Test
    public void listeningToSteadyASetsReference() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 442;
        d.run(2500);
        assertEquals(7.85, d.state().cents, 1);
        d.contextItem(1);
        d.run(7000);
        d.screenshot("listen-done");
        assertEquals(442, d.tuner.getDspParams().getDoubleValue(new DspParams.KeySpec("ref_freq", 0)), 0.5);
        d.run(1500);
        assertEquals("A4", d.note());
        assertEquals(0, d.state().cents, 1);
        d.tuner.getDspParams().setDouble(new DspParams.KeySpec("ref_freq", 0), 440); // as found
        d.stop();
    }

    /** The settings' listen entry with nothing to hear: after 20 s the time-out message on the right edge; the reference stays. */
    @Test
    public void listenEntryTimesOutInSilence() throws Exception {
        TunerDriver d = new TunerDriver().start();
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), "GKEY_REFERENCE_FREQ_LISTEN");
        d.closeSettings(settings);
        d.run(1500);
        assertEquals(0, messagePixels(d.frame()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        d.run(500);
        d.screenshot("listen-timeout");
        assertTrue(messagePixels(d.frame()) > 100);
        assertEquals(440, d.tuner.getDspParams().getDoubleValue(new DspParams.KeySpec("ref_freq", 0)), 0);
        d.stop();
    }

    /** Listening asked for twice in a row: the second listening still sets the reference. */
    @Test
    public void listeningAskedTwiceSetsReference() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 442;
        d.run(2500);
        d.contextItem(1);
        d.contextItem(1);
        d.run(7000);
        assertEquals(442, d.tuner.getDspParams().getDoubleValue(new DspParams.KeySpec("ref_freq", 0)), 0.5);
        d.tuner.getDspParams().setDouble(new DspParams.KeySpec("ref_freq", 0), 440); // as found
        d.stop();
    }

    /** With the reference at 415 Hz, the note found for 415 Hz is an A of 415 Hz, not 440. */
    @Test
    public void noteFoundAtOtherReferenceHasItsFrequency() throws Exception {
        TunerDriver d = new TunerDriver().start();
        d.tuner.getDspParams().setDouble(new DspParams.KeySpec("ref_freq", 0), 415);
        d.run(500);
        FreqToNoteDataTypes.FreqToNoteData note = new FreqToNoteDataTypes.FreqToNoteData();
        FreqToNoteMapping.getActiveMapping().findEntry(415, note);
        assertEquals(415, note.getFrequency(), 0.01);
        d.tuner.getDspParams().setDouble(new DspParams.KeySpec("ref_freq", 0), 440); // as found
        d.stop();
    }

    /** Light grey pixels along the right edge, where the tuner writes its messages. */
    static int messagePixels(android.graphics.Bitmap frame) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = frame.getWidth() * 9 / 10; x < frame.getWidth(); x++) {
                int p = frame.getPixel(x, y);
                if ((p & 0xff) > 180 && (p & 0xff) == ((p >> 8) & 0xff) && (p & 0xff) == ((p >> 16) & 0xff)) n++;
            }
        return n;
    }
}
