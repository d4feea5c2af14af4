/*
 * Checks the settings screen against the running tuner. It reads the preference summaries and the
 * strobe checkbox, switches the note-name table through its list dialog, and confirms that the
 * tuner then names the tone in solfege. It also checks that the reset entry brings back the
 * English names. A second test sends the screen through pause, stop, restart and resume and
 * compares the list's row count before and after. renderRows draws every preference row into one
 * PNG.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** the settings screen shows the values, a change shows on the tuner, reset brings the defaults back. */
    @Test
    public void settingsShowChangeAndReset() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        MyPreferencesActivity screen = settings.get();
        // The image is written before any change, so it shows the default values.
        renderRows(screen.getListView(), "settings");
        ListPreference names = (ListPreference) screen.findPreference("GKEY_DEFAULT_NOTE_TBL");
        assertEquals("English, sharps (C, C#, D)", names.getSummary());
        assertEquals("0", ((ListPreference) screen.findPreference("GKEY_TRANSPOSE")).getSummary());
        assertTrue(((CheckBoxPreference) screen.findPreference("GKEY_SHOW_STROBE_TUNER")).isChecked());

        TunerDriver.tapPreference(screen, "GKEY_DEFAULT_NOTE_TBL");
        TunerDriver.pickItem(1);
        // The summary follows the picked item at once, before the screen is closed.
        assertEquals("Solfege, sharps (Do, Do#, Ti)", names.getSummary());
        d.closeSettings(settings);
        d.run(2500);
        // The 440 Hz tone now appears as La4 instead of A4.
        assertEquals("La4", d.note());
        d.screenshot("settings-solfege");

        settings = d.openSettings();
        screen = settings.get();
        // Reopening the screen shows the choice was stored, not only held by the first screen
        // instance.
        assertEquals("Solfege, sharps (Do, Do#, Ti)", screen.findPreference("GKEY_DEFAULT_NOTE_TBL").getSummary());
        TunerDriver.tapPreference(screen, "GKEY_RESET_TO_DEFAULTS");
        d.closeSettings(settings);
        d.run(2500);
        assertEquals("A4", d.note());
        settings = d.openSettings();
        screen = settings.get();
        assertEquals("English, sharps (C, C#, D)", screen.findPreference("GKEY_DEFAULT_NOTE_TBL").getSummary());
        assertFalse(((CheckBoxPreference) screen.findPreference("GKEY_RESET_TO_DEFAULTS")).isChecked());
        d.closeSettings(settings);
        d.stop();
    }

    /** Leaving the settings screen and coming back shows each entry once. */
    @Test
    public void comingBackDoesNotRepeatEntries() {
        TunerDriver d = new TunerDriver().start();
        ActivityController<MyPreferencesActivity> settings = d.openSettings();
        int rows = settings.get().getListView().getAdapter().getCount();
        // A full leave-and-return cycle; an equal row count shows that returning did not add the
        // preferences a second time.
        settings.pause().stop().restart().resume();
        d.run(100);
        assertEquals(rows, settings.get().getListView().getAdapter().getCount());
        d.closeSettings(settings);
        d.stop();
    }

    /** All rows of a preference list, one under the other, in one PNG. */
    static void renderRows(ListView list, String name) throws Exception {
        ListAdapter adapter = list.getAdapter();
        int width = 480, height = 0;
        View[] rows = new View[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // With no view to recycle the adapter gives each row a view of its own, so all rows
            // can be kept until drawing.
            rows[i] = adapter.getView(i, null, list);
            // Exactly 480 px wide with unspecified height, so each row takes its natural height;
            // the layout call then gives it that size before it is drawn.
            rows[i].measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rows[i].layout(0, 0, width, rows[i].getMeasuredHeight());
            height += rows[i].getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Dark background beneath any row that does not paint its own.
        canvas.drawColor(0xff202020);
        for (View row : rows) {
            row.draw(canvas);
            // Translations add up, so each row is drawn under the previous one: rows of 72, 72 and
            // 96 px start at 0, 72 and 144 in a 480 by 240 image.
            canvas.translate(0, row.getHeight());
        }
        // The file goes into the target directory, which must already exist for the stream to
        // open.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
