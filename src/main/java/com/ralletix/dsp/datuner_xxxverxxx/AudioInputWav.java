/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

public class AudioInputWav {
}
