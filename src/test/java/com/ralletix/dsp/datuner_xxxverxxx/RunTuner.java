package com.ralletix.dsp.datuner_xxxverxxx;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app on Robolectric as a device does, with the microphone playing a WAV file:
 * {@code RunTuner sound.wav}. Prints what the tuner shows about twice a second and at the end
 * writes a PNG of the tuner screen. Not a test: surefire does not pick it up by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTuner {
    public static void main(String[] args) {
        if (args.length != 1 || !new File(args[0]).isFile()) {
            System.err.println("usage: RunTuner SOUND.wav");
            System.exit(2);
        }
        System.setProperty("wav", args[0]);
        Result result = new JUnitCore().run(Request.method(RunTuner.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's threads (exit timer, audio) would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File wav = new File(System.getProperty("wav"));
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        AudioFormat pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
        byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
        int channels = pcm.getChannels();
        float[] sound = new float[bytes.length / 2 / channels];
        for (int i = 0; i < sound.length; i++) {
            for (int c = 0; c < channels; c++) {
                int k = 2 * (i * channels + c);
                sound[i] += (short) ((bytes[k] & 0xff) | (bytes[k + 1] << 8)) / 32768f / channels;
            }
        }
        int fs = (int) pcm.getSampleRate();
        long length = sound.length * 1000L / fs;

        TunerDriver d = new TunerDriver().launch(sound, fs);
        long start = System.currentTimeMillis();
        for (long t = 0; t < length; t = System.currentTimeMillis() - start) {
            d.run(Math.min(500, length - t));
            SignalInterpreter.StateInformation s = d.state();
            System.out.printf(Locale.ROOT, "t=%.1fs  %-4s %7.1f Hz  %+5.1f cents  %s%n",
                    (System.currentTimeMillis() - start) / 1000.0, d.note(), s.frequency, s.cents,
                    s.active ? "active" : "inactive");
        }
        String name = wav.getName().replaceFirst("\\.[^.]*$", "");
        System.out.println("screenshot: " + d.screenshot("tuner-" + name).getAbsolutePath());
        d.stop();
    }
}
