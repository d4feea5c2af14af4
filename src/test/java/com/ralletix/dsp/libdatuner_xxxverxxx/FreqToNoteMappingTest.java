package com.ralletix.dsp.libdatuner_xxxverxxx;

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
}
