/*
 * Keeps a small bit-field mode that combines pitch-pipe and lock states. After each change it
 * shows a timed message on the tuner view describing the new state, with the pitch formatted to a
 * precision that gets coarser as the value grows. setPitchPipe owns the bit worth 8 and
 * setLockState owns the two low bits, so each clears only its own bits before setting them.
 * updateDisplay then picks the message from the combined value.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;

class PitchDisplayUpdater {

    /**
     * The bit worth 8 marks the pitch pipe as on; the low two bits hold 0 for unlocked, 1 for a
     * single-click lock and 2 for a double-click lock.
     */
    private int mode;

    PitchDisplayUpdater() {
        this.mode = 0;
    }

    private void updateDisplay(double pitch) {
        DaTunaViewSurface surface = DaTunaViewSurface.getInstance();
        // If the surface or view 1 is missing, nothing is shown, but the new mode is still kept.
        DaTunaView dtv = surface != null ? (DaTunaView)surface.getView(1) : null;
        if (dtv != null) {
            String freq;
            // Each band rounds to a step that keeps about four digits, e.g. 440.0 uses step 0.1;
            // at 10000 and above, 12500 becomes 12.5 rounded to 0.01 with "kHz".
            if (pitch < 10)
                freq = HelperMath.formatRoundedToStep(pitch, 0.001) + "Hz";
            else if (pitch < 100)
                freq = HelperMath.formatRoundedToStep(pitch, 0.01) + "Hz";
            else if (pitch < 1000)
                freq = HelperMath.formatRoundedToStep(pitch, 0.1) + "Hz";
            else if (pitch < 10000)
                freq = HelperMath.formatRoundedToStep(pitch, 1.0) + "Hz";
            else
                freq = HelperMath.formatRoundedToStep(pitch/1000, 0.01) + "kHz";

            // Only the values 0, 1, 2, 8, 9 and 10 have messages; with the pipe on, both lock
            // kinds (9 and 10) share one text.
            switch (this.mode) {
                default:
                    break;
                case 0:
                    dtv.showMessage(MainApplication.getInstance().getString(R.string.auto_tuner_chromatic), 1200);
                    break;
                case 1:
                    dtv.showMessage(MainApplication.getInstance().getString(R.string.screen_locked_at) + freq, 1200);
                    break;
                case 2:
                    dtv.showMessage(MainApplication.getInstance().getString(R.string.filter_locked_at) + freq, 1200);
                    break;
                case 8:
                    dtv.showMessage(MainApplication.getInstance().getString(R.string.auto_tuner_plus_pitch_pipe), 1200);
                    break;
                case 9:
                case 10:
                    dtv.showMessage(MainApplication.getInstance().getString(R.string.pitch_pipe_locked_at) + freq, 1200);
                    break;
            }
        }
    }

    void setPitchPipe(boolean isOn, double pitch) {
        // Clearing only the pipe bit leaves the lock bits untouched.
        this.mode &= ~8;
        if (isOn)
            this.mode |= 8;
        else
            this.mode |= 0;

        updateDisplay(pitch);
    }

    void setLockState(boolean locked, boolean isDoubleClick, double pitch) {
        // Clearing both low bits first keeps a switch between lock kinds from leaving the value 3.
        this.mode &= ~3;
        if (locked) {
            if (!isDoubleClick)
                this.mode |= 1;
            else
                this.mode |= 2;
        }
        else
            this.mode |= 0;

        updateDisplay(pitch);
    }
}
