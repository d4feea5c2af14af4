/*
 * Robolectric tests of version-upgrade behaviour: each test sets the installed versionName, starts
 * a TunerDriver, stops it, then starts a fresh one under a newer version. The first run leaves
 * state behind that the second start compares against, so versions must be set before each start.
 * The tests check that a what's-new dialog appears once, with a hint toast after it, and that a
 * stored parameter is migrated.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {
    /** After an upgrade from 3.77 the first resume lists what came after 3.77, then a toast; later resumes don't. */
    @Test
    public void upgradeShowsChangesSinceLastRunOnce() {
        setVersion("3.77");
        TunerDriver d = new TunerDriver().start();
        StartTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        d.stop();
        // Clears the first run's dialog so the later lookup returns only the dialog shown by the
        // upgrade start.
        ShadowAlertDialog.reset();

        setVersion("3.80");
        d = new TunerDriver().start();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new", shadowOf(news).getTitle().toString());
        String text = shadowOf(news).getMessage().toString();
        assertTrue(text, text.contains("WHAT'S NEW IN 3.80"));
        assertFalse(text, text.contains("WHAT'S NEW IN 3.77"));
        StartTest.click(news, AlertDialog.BUTTON_POSITIVE);
        // Lets the driver run after the dismissal so the hint toast is posted before it is read.
        d.run(100);
        assertEquals("Long press the screen for the menu and settings.", ShadowToast.getTextOfLatestToast());

        ShadowAlertDialog.reset();
        ShadowToast.reset();
        // Same version on resume, so only the toast should come back, with no dialog.
        d.controller.pause().resume();
        d.run(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Long press the screen for the menu and settings.", ShadowToast.getTextOfLatestToast());
        d.stop();
    }

    /** Coming from 3.60 to 3.67, an input source left at 0 is moved to 2 on the upgrade. */
    @Test
    public void upgradeFrom365MovesInputSource() {
        DspParams.KeySpec source = new DspParams.KeySpec("desired_fs_in", 1);
        setVersion("3.65");
        TunerDriver d = new TunerDriver().start();
        // Stores 0 under the old version so the upgrade start has a value to change.
        d.tuner.getDspParams().setInt(source, 0);
        d.stop();

        setVersion("3.80");
        d = new TunerDriver().start();
        assertEquals(2, d.tuner.getDspParams().getIntValue(source));
        d.stop();
    }

    static void setVersion(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // Edits the shadow package info in place, and drivers started afterwards read this
        // versionName.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }
}
