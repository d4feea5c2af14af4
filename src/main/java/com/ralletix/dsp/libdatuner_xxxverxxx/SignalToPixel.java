/*
 * Turns sample levels into pixel offsets through a gain that follows recent levels, where the
 * samples are in dB when logScale is set. update moves the gain, scaleValue applies gain and
 * scale, and toDecibels inverts scaleValue.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

public class SignalToPixel {

    public static boolean logScale = true;

    private float inverseGain;
    private float gain;

    private float scale;

    private float gainDb;

    public float level;

    private long nextUpdate;

    public float getGainDb() {
        return this.gainDb;
    }

    public float scaleValue(float sample) {
        // In log mode a dB sample becomes 10^(dB/20) divided by the gain, times the scale. For
        // example, 20 dB with gainDb 20 maps to exactly the scale.
        return (logScale ? ((float) (Math.pow(10.0, 0.05f * sample)) * inverseGain * scale) : (inverseGain * sample * scale));
    }

    public void markUpdate(long time) {
        nextUpdate = time + 100;
    }

    public void update(long time, float newLevel) {
        int delta = (int) (nextUpdate - time);

        final float alpha1 = 0.333333f;

        // This runs at most about every 100 ms. Each step moves level a third of the way toward
        // newLevel, and gainDb a third toward level plus 9 (log) or 36 (linear), capped at 101.
        if (delta <= 0) {
            float error1 = (level - newLevel);
            level -= error1*alpha1;

            final float maxLevelSupported = 101.0f;
            float curLevel = (logScale ? Math.min(level+9, maxLevelSupported) : Math.min(level+36,maxLevelSupported));

            float error2 = (this.gainDb - curLevel);
            this.gainDb -= error2*alpha1;

            if (logScale) {
                gain = (float)Math.pow(10.0, this.gainDb / 20.0f);
                inverseGain = 1.0f / gain;
            } else {
                gain = this.gainDb;
                inverseGain = 1.0f / gain;
            }

            // carry over lateness, but by no more than 50ms
            nextUpdate = Math.max(-50, delta) + (time + 100);
        }
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    // Convert a signal back to dB
    public float toDecibels(float sample) {
        sample = gain * (sample / scale);
        return (logScale ? ((float) Math.log10(sample) * 20.0f) : sample);
    }

} // -- class SignalToPixel
