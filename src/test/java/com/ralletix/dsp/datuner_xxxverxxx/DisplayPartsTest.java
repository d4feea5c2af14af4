/*
 * Checks that the display parts can be hidden and shown through context menu items and horizontal
 * swipes, and that the choice survives a pause and resume. It also checks that the signal bar
 * refuses to hide while manual sensitivity is on. Surface views are addressed by index; width
 * reads a view's bounds, where below 5 counts as hidden and above 40 as shown.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayPartsTest {
    /**
     * Each name completes a context menu title after "Hide " or "Show ".
     */
    private static final String[] PARTS = {"frequency in Hz", "signal strength", "error in cents", "strobe tuner"};

    @Test
    public void contextItemsHideAndShowPartsAndTheChoiceIsKept() throws Exception {
        TunerDriver d = new TunerDriver().start();
        TunerDriver.toneHz = 440;
        d.run(1500);
        for (String part : PARTS) {
            d.contextMenu("Hide " + part);
        }
        // With the other parts hidden, this item shows up below as view 2 narrow and view 3 wide.
        d.contextMenu("Show pitch pipe and lock");
        // Pausing and resuming checks that the choice is kept, not only applied.
        d.controller.pause().resume();
        d.run(1500);
        d.screenshot("parts-hidden");
        // Both texts are empty once frequency and cents are hidden.
        assertArrayEquals(new String[] {"", ""}, d.texts());
        assertTrue(width(d, 2) < 5);
        assertTrue(width(d, 3) > 40);
        // With the strobe hidden, strobeDots finds no dots at all.
        assertEquals(0, StrobeTest.strobeDots(d, 0.9f).size());

        for (String part : PARTS) {
            d.contextMenu("Show " + part);
        }
        d.contextMenu("Hide pitch pipe and lock");
        d.run(500);
        assertEquals("440.0 Hz", d.texts()[0]);
        assertTrue(d.texts()[1].endsWith(" C"));
        assertTrue(width(d, 2) > 40);
        assertTrue(width(d, 3) < 5);
        assertTrue(StrobeTest.strobeDots(d, 0.9f).size() > 100);
        d.stop();
    }

    /**
     * A swipe that starts on the left half shows the signal bar when it goes right and hides it
     * when it goes left; on the right half a swipe to the left shows the right-hand bar.
     */
    @Test
    public void swipesShowAndHideTheSideBarsAndTheChoiceIsKept() throws Exception {
        TunerDriver d = new TunerDriver().start();
        d.run(500);
        float w = d.surface.getWidth(), y = d.surface.getHeight() / 2f;
        // The drag from 0.45 to 0.1 starts on the left half and goes left, hiding the signal bar.
        // The drag from 0.9 to 0.55 starts on the right half and goes left, showing the right-hand
        // bar.
        d.drag(0.45f * w, y, 0.1f * w, y);
        d.drag(0.9f * w, y, 0.55f * w, y);
        d.controller.pause().resume();
        d.run(500);
        assertTrue(width(d, 2) < 5);
        assertTrue(width(d, 3) > 40);

        // The reverse drags undo both: the left half going right shows the signal bar, and the
        // right half going right hides view 3.
        d.drag(0.1f * w, y, 0.45f * w, y);
        d.drag(0.55f * w, y, 0.9f * w, y);
        d.run(500);
        assertTrue(width(d, 2) > 40);
        assertTrue(width(d, 3) < 5);
        d.stop();
    }

    @Test
    public void signalBarStaysWhileManualSensitivityIsOn() throws Exception {
        TunerDriver d = new TunerDriver().start();
        d.run(500);
        RectF bar = d.surface.getView(2).bounds;
        // A tap near the bottom of the signal bar, 5% of its height up, is what turns manual
        // sensitivity on for this test.
        d.tap(bar.centerX(), bar.bottom - 0.05f * bar.height());
        d.contextMenu("Hide signal strength");
        d.run(500);
        assertEquals("The signal bar cannot be hidden while manual sensitivity is on.", ShadowToast.getTextOfLatestToast());
        assertTrue(width(d, 2) > 40);
        d.stop();
    }

    private static float width(TunerDriver d, int view) {
        return d.surface.getView(view).bounds.width();
    }
}
