package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;

/**
 * Basic strobe-type indicator.
 *
 * @see CoordsManager
 * @see SignalInterpreter
 */
public class StrobeView implements DspParams.NotificationReceiver {

    /**
     * Brightness for one strobe, 0 to 0xFF, used to scale the strobe's colour.
     */
    private static class Level {
        public int value;
    }

    private static class Dot    // Dot in the circular strobe pattern
    {
        int brightness;
        float x, y;
    }

    private static class Ring   // Circular strobe ring with an array of dots. Rings are concentric.
    {
        Dot[] dots;
    }

    /**
     * Each array holds five entries, one per possible strobe, and is indexed by the strobe number,
     * below strobeCount.
     */
    private Level[] levels;
    private Ring[] rings;
    private SquareStrobe[] strobes;

    /**
     * sampleCount is always a power of two, so sampleMask (sampleCount - 1) wraps any dot index
     * into the ring.
     */
    private int sampleCount, sampleMask, strobeCount, phaseShift;
    /**
     * phase counts one full strobe cycle as 1 << 30; phaseStep is added per elapsed unit.
     */
    private long phase, phaseStep;
    private int head; // Last lit dot index of the first ring
    private float lastInput;
    private int fullScale;
    private float baseRadius;
    private float ringScale;
    private float dotRadius;        // Radius of each dot
    private boolean needsRebuild;

    private CoordsManager.Coord center; // Center of the strobe view
    private boolean enabled; // Whether the strobe is visible or should be updated
    private boolean changed; // Whether the configuration has changed
    private int mode; // Number of strobes; 0 selects the single linear-phase strobe
    private boolean circular; // Strobe type (square vs. circular)
    private int[] leftColor; // Indicator color when the balance is below -threshold
    private int[] rightColor; // Indicator color when the balance is above threshold
    private int[] centerColor; // Indicator color when the balance is within the threshold
    private int[] currentColor; // Current color being used to indicate playing pitch
    private double threshold; // Balance magnitude up to which the centerColor is used
    private final Paint paint;

    public StrobeView() {
        leftColor = new int[3];
        rightColor = new int[3];
        centerColor = new int[3];
        currentColor = new int[3];
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        final int rcount = 5;
        levels = new Level[rcount];
        rings = new Ring[rcount];
        strobes = new SquareStrobe[rcount];
        for (int i = 0; i < rings.length; i++) {
            rings[i] = new Ring();
            levels[i] = new Level();

            strobes[i] = new SquareStrobe();
        }
    }

    /**
     * Single-ring circular strobe for mode 0. It fades every dot by the elapsed time, sweeps head
     * to the dot picked by the phase and lights each dot it passes, then lights a quarter of the
     * ring.
     */
    private void advanceRing(SignalInterpreter.StateInformation info, int elapsedNSec) {
        // Dots exist only after a circular rebuild; until then there is nothing to advance.
        if (rings == null || rings[0].dots == null)
            return;

        // Extract `sampleCount` bits right below 2^30
        final int index = ((int) phase >> phaseShift) & sampleMask;

        // Fade the entire ring
        for (int i = 0; i < sampleCount; i++) {
            // Brightness stops at zero rather than going negative; draw() skips dots at zero.
            if (rings[0].dots[i].brightness > elapsedNSec)
                rings[0].dots[i].brightness -= elapsedNSec;
            else
                rings[0].dots[i].brightness = 0;
        }

        // Light up the ring when the phase is moving
        if (phaseStep > 0.1 || phaseStep < -0.1) {
            // Light up points between the previous phase and the latest one
            if (phaseStep < 0) {
                // Steps head backwards one dot at a time, wrapping from 0 to sampleMask, so no dot
                // between the old and new index stays dark.
                for (; head != index; ) {
                    head = (head - 1) & sampleMask;
                    rings[0].dots[head].brightness = 0xFF;
                }
            } else {
                for (; head != index; ) {
                    head = (head + 1) & sampleMask;
                    rings[0].dots[head].brightness = 0xFF;
                }
            }
        }

        // Always light up a quarter of the ring starting at the current index
        for (int i = 0; i < (sampleCount / 4); i++) {
            // With sampleCount 16, dots index to index+3 are lit, wrapping past the end of the
            // ring.
            rings[0].dots[(index + i) & sampleMask].brightness = 0xFF;
        }
    }




    /**
     * Multi-strobe circular rings. Ring r shows r+1 lit spots, evenly spaced and placed by
     * info.partialPhases[r]. Nothing changes while |info.cents| exceeds 40.
     */
    private void updateRings(SignalInterpreter.StateInformation info, int elapsedNSec, double amplitudePeak) {
        if (!(Math.abs(info.cents) > 40)) // Only update while the cents stay within +/-40
        {
            // Decay all lights
            for (int r = 0; r < strobeCount; r++) {
                for (int i = 0; i < sampleCount; i++) {
                    if (rings[r].dots[i].brightness > elapsedNSec)
                        rings[r].dots[i].brightness -= elapsedNSec;
                    else
                        rings[r].dots[i].brightness = 0;
                }
            }

            // Light up the rings whose amplitude is above the peak threshold
            for (int ring = 0; ring < strobeCount; ring++) {
                // Ring 0 lights whenever its amplitude is positive. Other rings light only when
                // their amplitude exceeds amplitudePeak, the scaled threshold passed in.
                if (info.partialAmplitudes[ring] > 0 && (ring == 0 || amplitudePeak < info.partialAmplitudes[ring])) {
                    // Spot spacing, rounded to whole dots: sampleCount 64 on ring 2 gives 64/3 =
                    // 21.3, so 21.
                    float pointDistance = (int) (0.5 + (1.0F / (ring + 1)) * sampleCount);

                    float phaseIndex = info.partialPhases[ring] * pointDistance;
                    for (int b = 0; b <= ring; b++) {
                        // Rounds to the nearest dot and wraps, so spots past the end continue from
                        // dot 0.
                        int index = sampleMask & (int) (0.5 + phaseIndex);
                        phaseIndex += pointDistance;
                        rings[ring].dots[index].brightness = levels[ring].value;
                        // Lights four consecutive dots starting at index; i = 0 repeats the dot
                        // set just above.
                        for (int i = 0; i < 4; i++) {
                            rings[ring].dots[(index + i) & sampleMask].brightness = levels[ring].value;
                        }
                    }
                }
            }
        }
    }


    /**
     * Picks the left, right or center colour from the ring's balance, then scales it by
     * levels[ring].value / 256, so 0xFF turns 255 into 254. A balance exactly at +/-threshold
     * keeps the center colour.
     */
    private void computeColor(SignalInterpreter.StateInformation info, int ring) {
        // Select color based on balance
        if (info.partialCents[ring] < -threshold) {
            System.arraycopy(leftColor, 0, currentColor, 0, currentColor.length);
        } else if (info.partialCents[ring] > threshold) {
            System.arraycopy(rightColor, 0, currentColor, 0, currentColor.length);
        } else {
            System.arraycopy(centerColor, 0, currentColor, 0, currentColor.length);
        }
        for (int i=0; i<currentColor.length; i++) {
            // Apply brightness to the selected color
            currentColor[i] = (currentColor[i] * levels[ring].value) / 256;
        }
    }


    // NO OPERATION if the rebuild flag is not set
    private void rebuild() {
        // Only runs when the flag is set; callers set it whenever geometry, mode or strobe type
        // changes.
        if (needsRebuild) {
            float sRadius = 1;
            if (mode == 0) {
                strobeCount = 1;
                sRadius = (baseRadius * ringScale);
                dotRadius = sRadius * 0.9f;
            } else {
                strobeCount = mode;
                // Dividing by at least 2 leaves room for the rings side by side, even when mode is
                // 1.
                sRadius = (baseRadius * ringScale) / Math.max(2, strobeCount);
                dotRadius = sRadius * 0.9f;
            }

            int powerOfTwo = 0;
            // More strobes need finer rings: 1 strobe uses 16 dots, 2 or 3 use 32, 4 or more use
            // 64.
            switch (strobeCount) {
                case 0:
                case 1: powerOfTwo = 4; break;
                case 2:
                case 3: powerOfTwo = 5; break;
                default: powerOfTwo = 6; break;
            }
            sampleCount = 1 << powerOfTwo;
            sampleMask = sampleCount - 1;
            // The top powerOfTwo bits of the 30-bit phase pick the dot. With 64 dots the shift is
            // 24.
            phaseShift = 30 - powerOfTwo;
            fullScale = 1 << 30;

            float radiusStep = sRadius * 2;
            if (circular) {
                // Rings sit around baseRadius. For 3 strobes first = -1, giving radii base - 2s,
                // base and base + 2s, where s is sRadius.
                int first = 0 - (strobeCount / 2);
                // The negative step, with canvas y pointing down, places successive dots
                // counterclockwise on screen.
                double deltaA = -2 * Math.PI / sampleCount;
                for (int r = 0; r < strobeCount; r++) {
                    float sz = baseRadius + ((first + r) * radiusStep);
                    // Fresh dot arrays on every rebuild, so all brightness starts at zero.
                    rings[r].dots = new Dot[sampleCount];
                    double a = 0.0;
                    for (int i = 0; i < sampleCount; i++) {
                        rings[r].dots[i] = new Dot();

                        // Transform the strobe from local to canvas coordinates
                        rings[r].dots[i].x = (float) (sz * Math.cos(a)) + center.absoluteX;
                        rings[r].dots[i].y = (float) (sz * Math.sin(a)) + center.absoluteY;
                        a += deltaA;
                    }
                }
            } else {
                int first = 0 - (strobeCount / 2);
                for (int r = 0; r < strobeCount; r++) {
                    float sz = baseRadius + ((first + r) * radiusStep);
                    // center must already be set by setGeometry() before a rebuild reaches this.
                    strobes[r].setGeometry(sz * 2, sz * 2, center.absoluteX, center.absoluteY, dotRadius * 2);
                    // Narrower window for each further strobe
                    strobes[r].setWindowWidth(0.55f / (r + 1));
                }
            }
        }
        // The flag is cleared even when nothing was rebuilt.
        needsRebuild = false;
    }

    public void update(long now, SignalInterpreter.StateInformation info, int elapsedNSec)
    {
        // Disabled, or with |info.cents| above 40, the strobe state and phase stay frozen.
        if (enabled) {
            if (!(Math.abs(info.cents) > 40)) // Only update while the cents stay within +/-40
            {
                // Rebuild strobe if dirty
                if (needsRebuild) {
                    rebuild();
                }

                double amplitudePeak = 0;
                if (mode == 0) {
                    // Linear phase extrapolation: the phase advances by phaseStep per elapsed unit,
                    // phaseStep being recomputed whenever the frequency changes
                    if (lastInput != info.frequency) {
                        lastInput = info.frequency;
                        // Step = round((noteFrequency - frequency) / 1000 * 2^30); a difference of 1.0
                        // gives 1073742.
                        phaseStep = (int) (Math.round(((info.noteFrequency - lastInput) / 1000.0) * fullScale));
                    }
                    phase += elapsedNSec * phaseStep;

                    if (circular) {
                        advanceRing(info, elapsedNSec);
                    } else {
                        // Square strobe: phase within [0, 1)
                        info.partialPhases[0] = (phase & ((1 << 30) - 1)) / (float) (1 << 30);
                        // The single square strobe always runs at full brightness.
                        levels[0].value = 0xff;
                    }
                } else {
                    // Multi-strobe mode: find the amplitude peak over all strobes
                    amplitudePeak = 0;
                    for (int i = 0; i < strobeCount; i++) {
                        amplitudePeak = Math.max(amplitudePeak, info.partialAmplitudes[i]);
                    }

                    // Skips normalising when every amplitude is about zero, so there is no
                    // division by a near-zero peak.
                    if (amplitudePeak > 0.0001) {
                        float ampInv = 1.0f / (float) amplitudePeak; // Normalizing factor

                        // Scaled peak used as the lighting threshold for the rings
                        float ampDecay = (float) amplitudePeak * decayScale;

                        // Repurpose this var
                        amplitudePeak = ampDecay;

                        // Compute appropriate value (levels) for Ring brightness
                        for (int i = 0; i < strobeCount; i++) {
                            // Strongest strobe maps to 255. Weaker ones have a floor of 0.35,
                            // which gives 89, so they stay visible.
                            int brightness = (int) (0.5 + (Math.max(0.35F, info.partialAmplitudes[i] * ampInv)) * 0xFF);
                            brightness = Math.min(0xFF, brightness);
                            brightness = Math.max(0x0, brightness);
                            levels[i].value = brightness;
                        }

                        if (circular) {
                            // Square strobes keep no per-dot state; draw() uses info.partialPhases and
                            // levels directly.
                            updateRings(info, elapsedNSec, amplitudePeak);
                        }
                    }
                }
            }
        }
    }

    /*
     * Scale applied to the amplitude peak (10^-1.4).
     */
    private final static float decayScale = (float) Math.pow(10.0, -1.4F);

    /**
     * Any exception during drawing is swallowed, so one bad frame only skips drawing.
     */
    public void draw(Canvas canvas, long now, SignalInterpreter.StateInformation info) {
        try {
            if (enabled) {
                if (!info.active) return;
                if (! circular) {

                    /*
                     * SQUARE MODE
                     */
                    if (this.strobes == null || this.strobes[0].segmentBounds == null) return;

                    // Draw each square strobe
                    for (int i = 0; i < strobeCount; i++) {
                        // Pick color based on balance
                        if (mode != 0) {
                            computeColor(info, i);
                        } else {
                            // Mode 0 draws in white.
                            currentColor[0] = 0xff;
                            currentColor[1] = 0xff;
                            currentColor[2] = 0xff;
                        }
                        for (int j = 0; j < currentColor.length; j++) {
                            // Apply brightness to the white of mode 0; computeColor already applied
                            // it to the selected color
                            if (mode == 0) currentColor[j] = (currentColor[j] * levels[i].value) / 256;

                            // Clamp final result
                            currentColor[j] = Math.max(DaTunaViewSurface.BLACK_RED, currentColor[j]);
                        }

                        // Pick color
                        int color = Color.argb(0xff, currentColor[0], currentColor[1], currentColor[2]);

                        // Draw individual windows
                        float start = 1 - info.partialPhases[i];
                        // Strobe i draws i+1 windows spaced 1/(i+1) apart. With i = 1 and phase
                        // 0.25, start is 0.75, so windows sit at 0.375 and 0.875.
                        float diff = 1.0f / (i + 1);
                        float pos = start * diff;

                        for (int s = 0; s <= i; s++) {

                            // Draw a segment on the strobe at `pos` with `color`
                            strobes[i].draw(canvas, pos, color);
                            pos += diff;
                        }
                    }
                } else {

                    /*
                     * CIRCLE MODE
                     */
                    if (this.rings == null || this.rings[0].dots == null || this.rings[0].dots[0] == null) return;
                    // Draw dot by dot (not strobe by strobe)
                    for (int r = 0; r < strobeCount; r++) {
                        for (int i = 0; i < sampleCount; i++) {

                            // NO OPERATION on zero-brightness dots.
                            if (this.rings[r].dots[i].brightness <= 0) continue;
                            int brightness = this.rings[r].dots[i].brightness;
                            if (brightness <= 0) continue;

                            // Pick color
                            if (mode != 0) {
                                // Pick color based on balance
                                computeColor(info, r);

                                // Apply brightness to the selected color
                                for (int j = 0; j < currentColor.length; j++) {
                                    currentColor[j] = (currentColor[j] * brightness) / 256;

                                    // Clamp final result
                                    currentColor[j] = Math.max(DaTunaViewSurface.BLACK_RED, currentColor[j]);
                                }
                            } else {
                                // In mode 0 a dot's grey level equals its brightness, floored at
                                // DaTunaViewSurface.BLACK_RED.
                                int useBrightness = Math.max(DaTunaViewSurface.BLACK_RED, brightness);
                                currentColor[0] = useBrightness;
                                currentColor[1] = useBrightness;
                                currentColor[2] = useBrightness;
                            }
                            int color = Color.argb(0xff, currentColor[0], currentColor[1], currentColor[2]);
                            float dotX = this.rings[r].dots[i].x;
                            float dotY = this.rings[r].dots[i].y;

                            // Draw a dot at [x,y] with `color`
                            paint.setColor(color);
                            canvas.drawCircle(dotX, dotY, dotRadius, paint);
                        }
                    }
                }
            } else {
                // Tracks the frequency while disabled, so once enabled, update() recomputes phaseStep
                // only when the frequency changes.
                lastInput = info.frequency;
            }
        } catch (Exception ignored) {}
    }

    /*
     * Sets the geometry for the strobe view.
     */
    public void setGeometry(CoordsManager.Coord baseCoords, float r, float scale) {
        ringScale = scale;
        baseRadius = r;
        center = baseCoords;

        // Enforce a rebuild
        needsRebuild = true;
        // Geometry changes take effect at once instead of waiting for the next update().
        rebuild();
    }

    /**
     * Loads configuration from param map
     */
    public void loadConfig(DspParams paramMap, Context context) {
        // Reads every setting from the "app_config" group and forces a rebuild. Passing this
        // registers the view for later changes.
        DspParams.KeySpec ks = new DspParams.KeySpec("app_config", 0);
        ks.index = 5;
        enabled = paramMap.register(ks, this).value.getIntValue() != 0;
        ks.index = 6;
        mode = paramMap.register(ks, this).value.getIntValue();
        ks.index = 17;
        // A value of 0 for key 17 selects the circular strobe.
        circular = paramMap.register(ks, this).value.getIntValue() == 0;
        needsRebuild = true;
        changed = true; // Changes on load-config

        // Load colors
        ks.index = 4;
        int color = paramMap.register(ks, this).value.getIntValue();
        leftColor[0] = Color.red(color);
        leftColor[1] = Color.green(color);
        leftColor[2] = Color.blue(color);

        ks.index = 16;
        color = paramMap.register(ks, this).value.getIntValue();
        centerColor[0] = Color.red(color);
        centerColor[1] = Color.green(color);
        centerColor[2] = Color.blue(color);

        ks.index = 3;
        color = paramMap.register(ks, this).value.getIntValue();
        rightColor[0] = Color.red(color);
        rightColor[1] = Color.green(color);
        rightColor[2] = Color.blue(color);

        // Load threshold
        ks.index = 1;
        threshold = paramMap.register(ks, this).value.getValue();
    }

    /**
     * Only mode (6) and strobe type (17) need a rebuild. Colours and threshold apply on the next
     * draw.
     */
    @Override
    public void onParamChanged(DspParams pm, DspParams.DspParam dspParam) {
        if (dspParam.getKey().equals("app_config")) {
            int value;
            boolean old;
            switch (dspParam.index) {
                case 5:
                    old = enabled;
                    enabled = dspParam.value.getIntValue() != 0;
                    // changed accumulates with |=, so it is never cleared here.
                    changed |= (old != enabled);
                    break;

                case 6:
                    value = dspParam.value.getIntValue();
                    changed |= value != mode;
                    needsRebuild |= (value != mode);
                    mode = value;
                    break;

                case 17:
                    boolean newVal = dspParam.value.getIntValue() == 0;
                    changed |= newVal != circular;
                    needsRebuild |= newVal != circular;
                    circular = newVal;
                    break;

                case 4:
                case 16:
                case 3:
                    value = dspParam.value.getIntValue();
                    if (dspParam.index == 4) {
                        leftColor[0] = Color.red(value);
                        leftColor[1] = Color.green(value);
                        leftColor[2] = Color.blue(value);
                    } else if (dspParam.index == 3) {
                        rightColor[0] = Color.red(value);
                        rightColor[1] = Color.green(value);
                        rightColor[2] = Color.blue(value);
                    } else if (dspParam.index == 16) {
                        centerColor[0] = Color.red(value);
                        centerColor[1] = Color.green(value);
                        centerColor[2] = Color.blue(value);
                    }
                    break;

                case 1:
                    threshold = dspParam.value.getValue();
                    break;
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChanged() {
        return changed;
    }
}
