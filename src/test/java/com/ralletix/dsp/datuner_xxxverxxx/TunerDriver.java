package com.ralletix.dsp.datuner_xxxverxxx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** Test helper: starts the app as the device does and feeds the microphone in real time. */
public class TunerDriver {
    /** Microphone sound: a sine of this frequency and amplitude (0 = silence). */
    public static volatile double toneHz = 0, toneAmplitude = 0.5;
    /** A second sine added to the first, e.g. another instrument (0 = none). */
    public static volatile double tone2Hz = 0, tone2Amplitude = 0;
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
                    data[offset + i] = (float) (toneAmplitude * Math.sin(2 * Math.PI * toneHz * t)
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

    /** Renders the tuner screen to a PNG file. */
    public File screenshot(String name) throws Exception {
        Bitmap bitmap = frame();
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Leaves the tuner as a user does. The recording thread ends once paused; the app's
     * three-minute exit timer, started when the screen stops, is cancelled so that it cannot end
     * the test run.
     */
    public void stop() {
        toneHz = 0;
        controller.pause();
        run(500);
        controller.stop().destroy();
        MainApplication.getInstance().beginUse();
        ShadowAudioRecord.clearSource();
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
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(ViewConfiguration.getLongPressTimeout() + 200);
        touch(MotionEvent.ACTION_UP, x, y);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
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
