package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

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
        ShadowAlertDialog.reset();

        setVersion("3.80");
        d = new TunerDriver().start();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new", shadowOf(news).getTitle().toString());
        String text = shadowOf(news).getMessage().toString();
        assertTrue(text, text.contains("WHAT'S NEW IN 3.80"));
        assertFalse(text, text.contains("WHAT'S NEW IN 3.77"));
        StartTest.click(news, AlertDialog.BUTTON_POSITIVE);
        d.run(100);
        assertEquals("Long press the screen for the menu and settings.", ShadowToast.getTextOfLatestToast());

        ShadowAlertDialog.reset();
        ShadowToast.reset();
        d.controller.pause().resume();
        d.run(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Long press the screen for the menu and settings.", ShadowToast.getTextOfLatestToast());
        d.stop();
    }

    static void setVersion(String name) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }
}
