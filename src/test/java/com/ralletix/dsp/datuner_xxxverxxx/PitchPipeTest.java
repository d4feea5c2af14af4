/*
 * Listens to the loudspeaker while the pitch pipe runs. A Robolectric audio-data listener copies
 * each buffer written to an AudioTrack into one shared byte stream. listen clears that stream,
 * lets the tuner run and reads it back as 16-bit samples, which frequency and peak then judge. The
 * test turns the pipe on with a tap near the top of the right-hand bar after the tuner has heard
 * 330 Hz, and taps again to stop it.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@RunWith(RobolectricTestRunner.class)
public class PitchPipeTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        // The listener can be called from the thread that writes the track, so it and listen lock
        // the same stream.
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Test
    public void pipeButtonPlaysTheSungNoteUntilPressedAgain() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speaker);
        TunerDriver d = new TunerDriver().start();
        d.contextMenu("Show pitch pipe and lock");
        TunerDriver.toneHz = 330;
        d.run(2000);
        RightHandBarView bar = (RightHandBarView) d.surface.getView(3);
        assertEquals(330, bar.currentFreq, 1);
        RectF area = bar.bounds;
        float pipeY = area.top + 0.09f * area.height();

        d.tap(area.centerX(), pipeY);
        // The 330 Hz heard is placed on the nearest note, E4 at 329.63 Hz.
        assertEquals("Pitch pipe at 329.6Hz", d.message());
        d.run(1000);
        short[] sound = listen(d, 600);
        d.screenshot("pitch-pipe-on");
        assertEquals(329.63, frequency(sound, 44100), 0.5);

        d.tap(area.centerX(), pipeY);
        d.run(300);
        sound = listen(d, 300);
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // A peak of zero means every sample written after the second tap was silent, not merely
        // quiet.
        assertEquals(0, peak(sound));
        d.stop();
    }

    /** What the loudspeaker plays during the given time. */
    private short[] listen(TunerDriver d, long ms) {
        synchronized (played) {
            played.reset();
        }
        d.run(ms);
        byte[] bytes;
        synchronized (played) {
            bytes = played.toByteArray();
        }
        // The bytes are little-endian 16-bit PCM, two bytes per sample; the short view drops an
        // odd trailing byte.
        ShortBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] sound = new short[samples.remaining()];
        samples.get(sound);
        return sound;
    }

    /** Frequency from the upward zero crossings, placed between samples by linear interpolation. */
    private static double frequency(short[] s, int fs) {
        double first = -1, last = 0;
        int crossings = 0;
        for (int i = 1; i < s.length; i++) {
            if (s[i - 1] < 0 && s[i] >= 0) {
                // Linear interpolation places the crossing: samples -100 then 300 give a fraction
                // of 0.25, so the crossing lies at i - 0.75.
                last = i - 1 + s[i - 1] / (double) (s[i - 1] - s[i]);
                first = first < 0 ? last : first;
                crossings++;
            }
        }
        // Counts whole cycles between the first and last crossing: 11 crossings spanning 1338
        // samples at 44100 Hz give 10 * 44100 / 1338, about 329.6 Hz.
        return (crossings - 1) * fs / (last - first);
    }

    private static int peak(short[] s) {
        int peak = 0;
        for (short v : s) {
            peak = Math.max(peak, Math.abs(v));
        }
        return peak;
    }
}
