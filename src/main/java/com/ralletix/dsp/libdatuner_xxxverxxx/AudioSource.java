package com.ralletix.dsp.libdatuner_xxxverxxx;

/**
 * A source that can be asked for PCM 16 bit samples in a pull fashion.
 */
public interface AudioSource {

   /** Read audio samples.
    * @param readBuffer where to put the samples
    * @param sampleOffset start offset
    * @param maxSamples max samples to read
    * @return Number of samples read.
    */
   public int read(short[] readBuffer, int sampleOffset, int maxSamples);

}
