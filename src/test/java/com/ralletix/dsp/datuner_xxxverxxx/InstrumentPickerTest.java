/*
 * Checks the instrument picker opened from the tuner's context menu. The chromatic tuner names a
 * 125 Hz tone B2; after picking Guitar, 6-string, Standard, the same tone is named after the
 * nearest string with its true cents offset. The choice must survive a fresh TunerDriver, and
 * picking None restores the chromatic title and note.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstrumentPickerTest {
    /**
     * guitar, 6-string, standard: 125 Hz (a B2 for the chromatic tuner) reads as the
     * nearer string A2, sharp; the choice is back after a restart; "None" returns to chromatic.
     */
    @Test
    public void guitarStandardNamesOnlyItsStrings() throws Exception {
        TunerDriver d = new TunerDriver().start();
        assertEquals("Pro: Chromatic", d.tuner.getActionBar().getTitle());
        TunerDriver.toneHz = 125;
        d.run(2500);
        assertEquals("B2", d.note());

        d.tuner.openContextMenu(d.surface);
        // Item 2 of the context menu opens the instrument list, whose first entry is None.
        TunerDriver.pickItem(2);
        AlertDialog instruments = ShadowAlertDialog.getLatestAlertDialog();
        TunerDriver.render(instruments.getWindow().getDecorView(), "instrument-list");
        assertEquals("None", shadowOf(instruments).getItems()[0].toString());
        assertEquals("Guitar", shadowOf(instruments).getItems()[1].toString());
        TunerDriver.pickItem(1);
        assertArrayEquals(new CharSequence[] {"6-string"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        TunerDriver.pickItem(0);
        assertEquals("Standard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        TunerDriver.pickItem(0);
        d.run(2500);
        d.screenshot("instrument-guitar");
        assertEquals("Pro: Guitar 6-string Standard", d.tuner.getActionBar().getTitle());
        assertEquals("A2", d.note());
        // Cents are measured from A2 at 110 Hz: 1200 * log2(125 / 110) is about 221, checked
        // within 2.
        assertEquals(1200 * Math.log(125 / 110.0) / Math.log(2), d.state().cents, 2);
        // The active mapping holds one entry per string, 6 in all.
        assertEquals(6, FreqToNoteMapping.getActiveMapping().size());
        TunerDriver.toneHz = 100; // the string is far off: the true cents, not -50
        d.run(2500);
        assertEquals("A2", d.note());
        // 1200 * log2(100 / 110) is about -165, far beyond the -50 a chromatic note could reach.
        assertEquals(-165, d.state().cents, 2);

        d.stop();
        // A new driver starts the tuner again, so the title and note must come from the saved
        // choice.
        d = new TunerDriver().start();
        TunerDriver.toneHz = 125;
        d.run(2500);
        assertEquals("Pro: Guitar 6-string Standard", d.tuner.getActionBar().getTitle());
        assertEquals("A2", d.note());

        // contextItem(2) reaches the same instrument list, where item 0 is None.
        d.contextItem(2);
        TunerDriver.pickItem(0);
        d.run(2500);
        assertEquals("Pro: Chromatic", d.tuner.getActionBar().getTitle());
        assertEquals("B2", d.note());
        d.stop();
    }
}
