package com.ralletix.dsp.libdatuner_xxxverxxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreqToNoteMappingTest {
    /** The nearest note by log distance: A4 up to 452.9 Hz, then A#4; off the table's ends, its first or last note. */
    @Test
    public void nearestNoteByLogDistance() {
        FreqToNoteMapping table = FreqToNoteMapping.getDefaultMapping();
        FreqToNoteDataTypes.FreqToNoteData note = new FreqToNoteDataTypes.FreqToNoteData();
        int a4 = table.findEntry(440, note);
        assertEquals(440, note.frequency, 1e-9);
        assertEquals(a4, table.findEntry(452.8, null));
        assertEquals(a4 + 1, table.findEntry(453.0, note));
        assertEquals(466.16, note.frequency, 0.01);
        assertEquals(0, table.findEntry(5, null));
        assertEquals(table.getMaxIndex(), table.findEntry(100000, null));
    }

    /** A synth on a 1 kHz sine at 8 kHz: a full-scale tone, peaks of 32767 a quarter cycle in. */
    @Test
    public void synthGeneratesSineTone() {
        short[] out = new short[8];
        assertEquals(8, new FmSynth(new TableSignalGen(1000, 8000)).read(out, 0, 8));
        assertEquals(32767, out[1]);
        assertEquals(-32767, out[5]);
    }

    /** A log segment at full gain halving on each step: the samples halve, they do not turn negative. */
    @Test
    public void logEnvelopeHalvesFullGain() {
        EnvelopeGen envelope = new EnvelopeGen();
        envelope.enabled = true;
        envelope.totalLength = 100;
        envelope.nodeCount = 2;
        envelope.nodeTimes = new int[] {0, 100};
        envelope.levels = new int[] {65536, 0};
        envelope.logScaleFlags = new boolean[] {true, false};
        envelope.nodeSlopes = new int[] {32768, 0};
        envelope.stepInterval = 2;
        envelope.nextUpdate = 2;
        envelope.currentLevel = 65536;
        short[] out = {1000, 1000, 1000, 1000, 1000};
        envelope.render(out, 0, out.length);
        assertArrayEquals(new short[] {1000, 1000, 500, 500, 250}, out);
    }
}
