package com.ralletix.dsp.datuner_xxxverxxx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Test helper: starts the app as the device does and feeds the microphone in real time. */
public class TunerDriver {
    /** Microphone sound: a sine of this frequency and amplitude (0 = silence). */
    public static volatile double toneHz = 0, toneAmplitude = 0.5;
    /** A second sine added to the first, e.g. another instrument (0 = none). */
    public static volatile double tone2Hz = 0, tone2Amplitude = 0;
    /** Vibrato: the first sine's pitch swings this many cents either way, once a second. */
    public static volatile double wobbleCents = 0;
    private static long samplesRead, feedStart;

    public ActivityController<DaTunaTuner> controller;
    public DaTunaTuner tuner;
    public DaTunaViewSurface surface;

    /** Launcher start: splash with every permission granted, then the tuner it starts. */
    public TunerDriver start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        samplesRead = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                double fs = 44100;
                if (samplesRead == 0) {
                    feedStart = System.currentTimeMillis();
                }
                for (int i = 0; i < size; i++) {
                    double t = samplesRead++ / fs;
                    double wobble = toneHz * wobbleCents * Math.log(2) / 1200 * Math.cos(2 * Math.PI * t);
                    data[offset + i] = (float) (toneAmplitude * Math.sin(2 * Math.PI * toneHz * t - wobble)
                            + tone2Amplitude * Math.sin(2 * Math.PI * tone2Hz * t));
                }
                // Blocks like a microphone: samples come at the real rate.
                sleep(feedStart + (long) (samplesRead * 1000 / fs) - System.currentTimeMillis());
                return size;
            }
        });
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(DaTunaTuner.class, next).setup();
        tuner = controller.get();
        surface = (DaTunaViewSurface) tuner.findViewById(R.id.datuna);
        return this;
    }

    /**
     * First launch as on a device: the launcher activity named in the manifest starts; the user
     * answers the app's explanation with OK and the permission request with allow; the tuner it
     * starts comes up. The microphone plays the given mono sound (fs samples a second) in real
     * time at the rate the app opened, then silence.
     */
    public TunerDriver launch(float[] sound, int fs) throws Exception {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            double played; // seconds of sound given to the app so far
            long begin;

            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                        if (played == 0) {
                            begin = System.currentTimeMillis();
                        }
                        int channels = record.getChannelCount();
                        for (int i = 0; i < size; i += channels, played += 1.0 / record.getSampleRate()) {
                            double pos = played * fs;
                            int j = (int) pos;
                            float v = j + 1 < sound.length ? (float) (sound[j] + (pos - j) * (sound[j + 1] - sound[j])) : 0;
                            Arrays.fill(data, offset + i, Math.min(offset + i + channels, offset + size), v);
                        }
                        sleep(begin + (long) (played * 1000) - System.currentTimeMillis());
                        return size;
                    }
                };
            }
        });
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        if (why != null && why.isShowing()) {
            why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] allowed = new int[request.requestedPermissions.length];
            Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
            splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
        }
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("the launcher activity started nothing");
        }
        splash.pause();
        controller = Robolectric.buildActivity(DaTunaTuner.class, next).setup();
        splash.stop();
        tuner = controller.get();
        surface = (DaTunaViewSurface) tuner.findViewById(R.id.datuna);
        return this;
    }

    /**
     * Lets the app run for the given time: the clock advances with real time, what the app's
     * threads post to the UI thread runs, and the screen draws a frame as a device's display does.
     */
    public void run(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            frame();
        }
    }

    /** Draws one frame of the tuner screen. */
    public Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Note name with octave that the display shows for the current note. */
    public String note() {
        FreqToNoteDataTypes.FreqToNoteDataShell shell = new FreqToNoteDataTypes.FreqToNoteDataShell();
        FreqToNoteMapping.getActiveMapping().fillShell(surface.stateInfo.noteIndex, shell, true);
        return shell.getNoteName() + shell.getSymbol() + shell.getOctaveText();
    }

    public SignalInterpreter.StateInformation state() {
        return surface.stateInfo;
    }

    /** Renders the tuner screen to target/NAME.png. */
    public File screenshot(String name) throws Exception {
        render(surface, name);
        return new File("target", name + ".png");
    }

    /**
     * Leaves the tuner as a user does. The recording thread ends once paused; the app's
     * three-minute exit timer, started when the screen stops, is cancelled so that it cannot end
     * the test run.
     */
    public void stop() {
        toneHz = 0;
        wobbleCents = 0;
        controller.pause();
        run(500);
        controller.stop().destroy();
        MainApplication.getInstance().beginUse();
        ShadowAudioRecord.clearSource();
    }

    /** Long press on the tuner screen, then a tap on item i of the context menu. */
    public void contextItem(int i) {
        tuner.openContextMenu(surface);
        pickItem(i);
        run(100);
    }

    /** Taps item i of the list dialog on screen. */
    public static void pickItem(int i) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Context item 0: the settings screen the tuner starts comes up over the tuner. */
    public ActivityController<MyPreferencesActivity> openSettings() {
        contextItem(0);
        Intent intent = shadowOf(tuner).getNextStartedActivityForResult().intent;
        controller.pause();
        ActivityController<MyPreferencesActivity> settings =
                Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup();
        controller.stop();
        return settings;
    }

    /** Leaves the settings screen with Back (or after it finished itself); the tuner gets its result and resumes. */
    public void closeSettings(ActivityController<MyPreferencesActivity> settings) {
        MyPreferencesActivity activity = settings.get();
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        settings.pause();
        controller.restart();
        shadowOf(tuner).receiveResult(new Intent(tuner, MyPreferencesActivity.class),
                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.resume();
        settings.stop().destroy();
        run(300);
    }

    /** Taps the row of the preference with this key on a preference screen. */
    public static void tapPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Renders any view (an activity's or a dialog's window) to target/NAME.png. */
    public static Bitmap render(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Long-presses the middle of the display and picks the item of the context menu that pops up. */
    public void contextMenu(String title) {
        ListView list = longPress();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && item.toString().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                run(100);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Long-presses the middle of the display; returns the list of the context menu that pops up. */
    private ListView longPress() {
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(ViewConfiguration.getLongPressTimeout() + 200);
        touch(MotionEvent.ACTION_UP, x, y);
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A finger on the display: down at the first point, moving through the others, up at the last. */
    public void drag(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            run(100);
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        run(100);
    }

    public void tap(float x, float y) {
        drag(x, y);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The message shown over the note (null when none). */
    public String message() {
        return (String) field(surface.getView(1), "message");
    }

    /** The frequency text (left) and cents text (right) under the note. */
    public String[] texts() {
        SimpleNativeView status = surface.getView(6);
        return new String[] {(String) field(status, "leftText"), (String) field(status, "rightText")};
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
