package com.ralletix.dsp.libdatuner_xxxverxxx;

public class TableSignalGen {

    private long phase;
    private long phaseIncrement;
    private float amplitude;
    private float[] table;

    /**
     * Fixed-point phase: a 2^43 span with 2^30 per table entry gives indices 0 to 8191, so the
     * table needs 8192 entries.
     */
    private static final long phaseIntOverflowMask = 1L << 43;
    private static final int partsPerSegment = 1 << 30;

    /**
     * A sine of the given frequency at full amplitude: one cycle over the 8192 entries, and a
     * phase step of frequency / sampleRate of the whole span per sample.
     */
    public TableSignalGen(double frequency, int sampleRate) {
        table = new float[8192];
        for (int i = 0; i < table.length; i++) {
            table[i] = (float) Math.sin(2 * Math.PI * i / table.length);
        }
        amplitude = 1.0f;
        phaseIncrement = (long) (frequency / sampleRate * phaseIntOverflowMask);
    }

    private int nextIndex() {
        phase += phaseIncrement;
        while (phase >= phaseIntOverflowMask) {
            phase -= phaseIntOverflowMask;
        }

        return (int) (phase / partsPerSegment);
    }

    public void fillSamples(short[] destination, int startOffset, int bufSize) {
        // Writes at most bufSize samples and never past the end of destination.
        int maxDest = Math.min(destination.length - startOffset, bufSize);

        // Amplitude 1.0 with table values in -1..1 spans the full 16-bit range.
        final float scale = amplitude * 32767.0f;
        for (int i = 0; i < maxDest; i++) {
            int index = nextIndex();
            destination[startOffset+i] = (short)(table[index]*scale);
        }
    }

} // -- TableSignalGen
