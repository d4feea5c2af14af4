/*
 * Sets transpose and octave offset through the settings screens, the way a user does, then checks
 * that a 440 Hz tone gets the renamed note with zero cents. Afterwards the two DspParams slots are
 * written back so later tests start from the defaults.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransposeTest {
    /** transpose 2 semitones and octave offset 3: the A at 440 Hz is named G3, in tune. */
    @Test
    public void transposeAndOctaveOffsetRenameNotes() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), "GKEY_TRANSPOSE");
        // Picks item 2 of the transpose list dialog that the tap opened.
        TunerDriver.pickItem(2);
        TunerDriver.tapPreference(settings.get(), "GKEY_OCTAVE_OFFSET");
        EditTextPreference octave = (EditTextPreference) settings.get().findPreference("GKEY_OCTAVE_OFFSET");
        // The edit field starts at 4, the value restored at the end.
        assertEquals("4", octave.getEditText().getText().toString());
        octave.getEditText().setText("3");
        // The preference keeps the typed text only when OK is pressed; idling delivers that click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        d.closeSettings(settings);
        d.run(2500);
        d.screenshot("transpose");
        assertEquals("G3", d.note());
        assertEquals(0, d.state().cents, 1);
        d.tuner.getDspParams().setInt(new DspParams.KeySpec("ref_freq", 1), 0); // as found
        d.tuner.getDspParams().setInt(new DspParams.KeySpec("app_config", 2), 4);
        d.stop();
    }
}
