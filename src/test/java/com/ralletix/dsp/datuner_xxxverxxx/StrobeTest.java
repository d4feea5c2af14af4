package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrobeTest {
    @Test
    public void strobeTurnsClockwiseWhenSharpBackWhenFlatAndStandsInTune() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        d.contextMenu("Hide strobe tuner");
        d.run(1000);
        assertEquals(0, strobeDots(d, 0.9f).size());
        d.contextMenu("Show strobe tuner");
        d.run(2000);
        assertEquals(0, turns(d, 0.9f), 0.05);
        TunerDriver.toneHz = 440.5;
        d.run(1500);
        assertTrue(turns(d, 0.9f) > 0.3);
        d.screenshot("strobe-sharp");
        TunerDriver.toneHz = 439.5;
        d.run(1500);
        assertTrue(turns(d, 0.9f) < -0.3);
        d.stop();
    }

    /** The single strobe (strobe count 0) runs from the frequencies alone; it turns the same way. */
    @Test
    public void singleStrobeTurnsTheSameWay() throws Exception {
        TunerDriver d = new TunerDriver().start();
        DspParams.KeySpec strobeCount = new DspParams.KeySpec("app_config", 6);
        d.tuner.getDspParams().setInt(strobeCount, 0);
        TunerDriver.toneHz = 440.5;
        d.run(2500);
        assertTrue(turns(d, 1) > 0.3);
        d.tuner.getDspParams().setInt(strobeCount, 3);
        d.stop();
    }

    /** Turns (clockwise on the screen) of the strobe square at the given size during about 1.5 s. */
    private double turns(TunerDriver d, float size) {
        double total = 0, last = angle(d, size);
        for (int i = 0; i < 12; i++) {
            d.run(100);
            double step = angle(d, size) - last;
            total += step - 2 * Math.PI * Math.round(step / (2 * Math.PI));
            last += step;
        }
        return total / (2 * Math.PI);
    }

    /** Direction of the lit window of the strobe square, seen from the middle of the note. */
    private double angle(TunerDriver d, float size) {
        double x = 0, y = 0;
        for (float[] dot : strobeDots(d, size)) {
            x += dot[0];
            y += dot[1];
        }
        return Math.atan2(y, x);
    }

    /**
     * Bright pixels, as (x, y) from the middle of the note area, on the strobe square whose half
     * side is the given part of the strobes' radius (40 % of the area's smaller side).
     */
    static List<float[]> strobeDots(TunerDriver d, float size) {
        Bitmap screen = d.frame();
        RectF area = d.surface.getView(1).bounds;
        float r = 0.4f * Math.min(area.width(), area.height());
        List<float[]> dots = new ArrayList<>();
        for (int px = (int) area.left; px <= area.right; px++) {
            for (int py = (int) area.top; py <= area.bottom; py++) {
                float x = px - area.centerX(), y = py - area.centerY();
                float distance = Math.max(Math.abs(x), Math.abs(y)) / r;
                int c = screen.getPixel(px, py);
                if (Math.abs(distance - size) < 0.08f
                        && Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))) > 150) {
                    dots.add(new float[] {x, y});
                }
            }
        }
        return dots;
    }
}
