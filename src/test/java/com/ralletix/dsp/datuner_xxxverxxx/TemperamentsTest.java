/*
 * Tests the temperament table: a CSV named datuner_temperaments.csv in the DaTuner folder of
 * external storage, which feeds both the settings list and the tuner's cents. A 523.25 Hz tone, C5
 * in equal temperament at A4 = 440 Hz, is measured before and after a just temperament is chosen,
 * once through the settings dialog and once by writing the DspParams "temperament" key directly.
 * Two more tests start the app over a hand-edited file and over a plain file blocking the folder.
 * Tests that change the temperament set it back to index 0 before stopping.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TemperamentsTest {
    /** the list comes from the file written on first start; Barbour's just C reads an equal C 15.6 cents flat. */
    @Test
    public void chosenTemperamentChangesCentsOfSameTone() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 523.25;
        // About 2.5 s of real-time microphone feed lets the detected note settle before its cents
        // are read.
        d.run(2500);
        assertEquals("C5", d.note());
        assertEquals(0, d.state().cents, 1);

        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        TunerDriver.tapPreference(settings.get(), "GKEY_TEMPERAMENT");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Idling runs the dialog's pending layout, so its window has a size to render.
        shadowOf(Looper.getMainLooper()).idle();
        TunerDriver.render(list.getWindow().getDecorView(), "temperament-list");
        CharSequence[] names = shadowOf(list).getItems();
        int barbour = 0;
        while (!names[barbour].toString().startsWith("Just Tempered (Barbour)")) barbour++;
        TunerDriver.pickItem(barbour);
        // Closing hands the settings result back to the tuner and resumes it, so the new
        // temperament is in force for the next run.
        d.closeSettings(settings);
        d.run(2500);
        d.screenshot("temperament-barbour");
        assertEquals("C5", d.note());
        assertEquals(-15.64, d.state().cents, 1);

        File csv = new File(Environment.getExternalStorageDirectory(), "DaTuner/datuner_temperaments.csv");
        try (BufferedReader in = new BufferedReader(new FileReader(csv))) {
            // The header names the temperament column, then twelve offset columns starting at A.
            assertEquals("Temperament;A;Bb;B;C;C#;D;Eb;E;F;F#;G;G#", in.readLine());
        }
        // The dialog's item count matching the loaded count shows the list comes from the same
        // table.
        assertEquals(names.length, Temperaments.getInstance().getCount());
        d.tuner.getDspParams().setInt(new DspParams.KeySpec("temperament", 0), 0); // as found
        d.stop();
    }

    /** A temperament chosen while the tuner runs changes the cents of the tone sounding. */
    @Test
    public void temperamentChosenWhileTuningTakesEffect() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 523.25;
        d.run(2500);
        assertEquals(0, d.state().cents, 1);
        int barbour = 0;
        // Looks the index up through the Temperaments singleton instead of the dialog, then writes
        // it straight into DspParams while the tuner keeps running.
        while (barbour < Temperaments.getInstance().getCount()
                && !Temperaments.getInstance().getName(barbour).startsWith("Just Tempered (Barbour)")) barbour++;
        d.tuner.getDspParams().setInt(new DspParams.KeySpec("temperament", 0), barbour);
        d.run(2500);
        assertEquals("C5", d.note());
        assertEquals(-15.64, d.state().cents, 1);
        d.tuner.getDspParams().setInt(new DspParams.KeySpec("temperament", 0), 0); // as found
        d.stop();
    }

    /** A file edited by hand is read as it is and kept: a row short of 12 offsets is left out, quotes are dropped. */
    @Test
    public void editedFileIsReadAndKept() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DaTuner");
        dir.mkdirs();
        // Three data rows: the "Broken" row has only three offsets and is dropped, so the quoted
        // row becomes index 1; its offset index 3 is the C column (A, Bb, B, C), which holds -20.
        String text = "Temperament;A;Bb;B;C;C#;D;Eb;E;F;F#;G;G#\n"
                + "Equal;0;0;0;0;0;0;0;0;0;0;0;0\n"
                + "Broken;0;1;2\n"
                + "\"My C\";0;0;0;-20;0;0;0;0;0;0;0;0\n";
        File csv = new File(dir, "datuner_temperaments.csv");
        try (FileWriter out = new FileWriter(csv)) {
            out.write(text);
        }
        // The file is written before the tuner starts, so the app finds it already there and reads
        // it.
        TunerDriver d = new TunerDriver().start();
        Temperaments t = Temperaments.getInstance();
        assertEquals(2, t.getCount());
        assertEquals("My C", t.getName(1));
        assertEquals(-20, t.getOffsets(1)[3], 0);
        // Comparing the text byte for byte shows the app left the hand-edited file untouched.
        assertEquals(text, new String(Files.readAllBytes(csv.toPath())));
        d.stop();
        csv.delete();
    }

    /** Where the file cannot be written the built-in table is read from memory. */
    @Test
    public void unwritableStorageFallsBackToBuiltInTable() throws Exception {
        File blocker = new File(Environment.getExternalStorageDirectory(), "DaTuner");
        File[] earlier = blocker.listFiles();
        // Only the folder's direct entries are deleted before the folder itself, which is enough
        // for it to become empty.
        for (int i = 0; earlier != null && i < earlier.length; i++) earlier[i].delete();
        blocker.delete();
        blocker.getParentFile().mkdirs();
        // A plain file where the folder belongs means the CSV cannot be created inside it.
        assertTrue(blocker.createNewFile()); // a plain file where the folder should be
        TunerDriver d = new TunerDriver().start();
        Temperaments t = Temperaments.getInstance();
        // More than 100 entries shows the full built-in table was used.
        assertTrue(t.getCount() > 100);
        assertEquals("Just Tempered (Barbour)", t.getName(35));
        d.stop();
        blocker.delete();
    }
}
