/*
 * Tests the first steps of the app: the splash activity's explanation dialog, its request for four
 * permissions, and what follows each answer. When the microphone is allowed the tuner opens, when
 * it is refused a quit dialog shows, and a refused storage request is not asked again on the next
 * launch. Each test follows the same order: build the splash, press a dialog button with click,
 * read the request Robolectric recorded, hand back answers through onRequestPermissionsResult,
 * then pop the intents the splash started. Dialog lookups use ShadowAlertDialog's latest dialog,
 * which stays from one launch to the next unless reset.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The permissions in the order the splash requests them; assertArrayEquals compares order too,
     * and ALL[0] and ALL[1] are the two audio permissions the storage test grants alone.
     */
    private static final String[] ALL = {Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** First launch: the explanation dialog, the system request, all allowed, the tuner opens. */
    @Test
    public void firstStartExplainsAsksAndOpensTuner() throws Exception {
        // setup() runs the activity through create, start and resume, so the explanation dialog is
        // already showing when the next line reads it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explain.isShowing());
        assertEquals("Microphone and file access", shadowOf(explain).getTitle().toString());
        assertTrue(shadowOf(explain).getMessage().toString().contains("microphone"));
        // Writes target/splash_permissions.png; a non-zero length shows the bitmap was encoded and
        // written.
        File png = render(splash, explain, "splash_permissions");
        assertTrue(png.length() > 0);

        click(explain, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(ALL, request.requestedPermissions);
        // The result array only tells the splash what was answered; granting in the shadow
        // application also makes later permission checks by the tuner see them allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        // 0 is PackageManager.PERMISSION_GRANTED, one entry for each of the four requested
        // permissions.
        splash.onRequestPermissionsResult(request.requestCode, ALL, new int[] {0, 0, 0, 0});

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DaTunaTuner.class.getName(), next.getComponent().getClassName());
        TunerDriver d = new TunerDriver();
        // The tuner is built from the splash's own intent, so it gets whatever the splash put in
        // it.
        d.controller = Robolectric.buildActivity(DaTunaTuner.class, next).setup();
        d.tuner = d.controller.get();
        d.surface = (DaTunaViewSurface) d.tuner.findViewById(R.id.datuna);
        assertSame(d.tuner, DaTunaTuner.getInstance());
        assertTrue(d.surface.isShown());
        // Stops the tuner so its recording thread and exit timer do not outlive this test.
        d.stop();
    }

    /** Microphone refused: no tuner, the quit dialog, and OK closes the app. */
    @Test
    public void refusedMicrophoneShowsQuitDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Index 1 answers the second requested permission, which the first test shows is
        // RECORD_AUDIO.
        int denied = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {0, denied, 0, 0});

        // Pops every started intent until none is left; an intent without a component still
        // counts, as null, and none may name the tuner.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertNotEquals(DaTunaTuner.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
        }
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, DaTuner needs the microphone", shadowOf(quit).getTitle().toString());
        click(quit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    /** "Don't ask again" still asks this once; the next launch asks nothing when the microphone is allowed. */
    @Test
    public void dontAskAgainSkipsStorageRequestNextTime() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The negative button still leads to the system request, as the next assert shows.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertArrayEquals(ALL, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[0], ALL[1]);
        int denied = PackageManager.PERMISSION_DENIED;
        // Audio allowed and both storage permissions refused is still enough for the tuner to
        // start.
        first.onRequestPermissionsResult(request.requestCode, ALL, new int[] {0, 0, denied, denied});
        assertEquals(DaTunaTuner.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Clears the first launch's dialog so the assertNull below only sees dialogs from the
        // second launch.
        ShadowAlertDialog.reset();
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Storage is still not granted here, so no request at all shows the splash remembers the
        // earlier refusal instead of asking again.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(DaTunaTuner.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /** A later launch with everything allowed goes straight to the tuner. */
    @Test
    public void grantedStartOpensTuner() {
        TunerDriver d = new TunerDriver().start();
        assertSame(d.tuner, DaTunaTuner.getInstance());
        assertNotNull(d.surface);
        d.stop();
    }

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    static void click(AlertDialog dialog, int button) {
        // Without idling the main looper the button's listener would not have run, and the request
        // or finish checks would find nothing.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window with the dialog's window over it, as the screen shows them. */
    static File render(Activity activity, Dialog dialog, String name) throws Exception {
        View back = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        back.draw(canvas);
        View front = dialog.getWindow().getDecorView();
        // The dialog is measured at exactly 90 % of the activity's width and at most its full
        // height; a 1080 by 1920 window gives a dialog 972 wide.
        front.measure(View.MeasureSpec.makeMeasureSpec(back.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(back.getHeight(), View.MeasureSpec.AT_MOST));
        front.layout(0, 0, front.getMeasuredWidth(), front.getMeasuredHeight());
        // Centres the dialog: for that window the canvas moves (1080 - 972) / 2 = 54 pixels right,
        // and vertically by half the leftover height.
        canvas.translate((back.getWidth() - front.getWidth()) / 2f, (back.getHeight() - front.getHeight()) / 2f);
        front.draw(canvas);
        // The path is relative to the working directory; createBitmap above throws if the
        // activity's window has not been laid out and has zero size.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
