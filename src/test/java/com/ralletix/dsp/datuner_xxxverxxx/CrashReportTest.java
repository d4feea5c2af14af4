/*
 * Checks the crash report flow. An uncaught exception on a new thread leaves a .stacktrace file in
 * the app's files directory, and the next pause and resume shows a dialog whose buttons send the
 * report, drop it or stop asking. crash, reports and resume are shared by both tests. resume
 * clears the recorded dialogs first, so a null result means no dialog was shown.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** A crash leaves a report; the next resume asks, and OK sends it by e-mail. */
    @Test
    public void crashIsReportedOnNextResumeAndSent() throws Exception {
        TunerDriver d = new TunerDriver().start();
        crash(d, "tuner fell over");
        File[] reports = reports(d);
        assertEquals(1, reports.length);
        // The report file must hold the exception's message.
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("tuner fell over"));

        AlertDialog ask = resume(d);
        assertEquals(d.tuner.getString(R.string.crash_report_query), shadowOf(ask).getMessage().toString());
        StartTest.click(ask, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(d.tuner).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("tuner fell over"));
        // Sending the report also removes its file.
        assertEquals(0, reports(d).length);
        d.stop();
    }

    /** "Not now" drops the report; "Never" drops it and every later one without asking. */
    @Test
    public void notNowAndNeverDropReports() throws Exception {
        TunerDriver d = new TunerDriver().start();
        crash(d, "first");
        StartTest.click(resume(d), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, reports(d).length);
        // The neutral button drops the report without starting any activity.
        assertNull(shadowOf(d.tuner).getNextStartedActivity());

        crash(d, "second");
        StartTest.click(resume(d), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, reports(d).length);

        crash(d, "third");
        // After Never, a crash still writes a file, but the next resume shows no dialog and
        // deletes the file.
        assertEquals(1, reports(d).length);
        assertNull(resume(d));
        assertEquals(0, reports(d).length);
        assertNull(shadowOf(d.tuner).getNextStartedActivity());
        d.stop();
    }

    /** An exception nobody catches, on a thread of the app. */
    static void crash(TunerDriver d, String message) throws InterruptedException {
        // The exception is left uncaught so the app's default handler sees it. join returns only
        // after that handler has run on the dying thread, so the file exists before it is listed.
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }

    static File[] reports(TunerDriver d) {
        return d.tuner.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
    }

    /** Leaves the tuner and comes back; returns the dialog this shows, if any. */
    static AlertDialog resume(TunerDriver d) {
        ShadowAlertDialog.reset();
        d.controller.pause().resume();
        // The tuner is advanced briefly after resuming, before the latest dialog is read.
        d.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
