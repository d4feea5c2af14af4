/*
 * Maps a frequency to the nearest equal-tempered semitone around a base frequency, taken from the
 * static referenceFrequency at construction. It records the note index (ordinals of notesT,
 * starting at A), an octave counted from the base A, the error in hertz and the offset in cents.
 * The constructor primes the state with the base note, then calls setFrequency.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

public class NoteConverter {

    private static final double inverseLog2 = 1.0/Math.log(2.0);
    
    public static enum notesT {
        A,
        Ash,    // sharp
        B,
        C,
        Csh,
        D,
        Dsh,
        E,
        F,
        Fsh,
        G,
        Gsh,
    }
    
    private double baseFrequency;
    private double frequency;
    private int noteIndex;
    private double frequencyError;
    private double centsOffset;
    private int octave;
    
    public int getNoteIndex() {
        return noteIndex;
    }
    
    /**
     * Read only in the constructor, so a change applies only to converters created afterwards.
     */
    public static double referenceFrequency = 440.0;
    
    public NoteConverter(double startingFrequency) {
        this.frequency = this.baseFrequency = referenceFrequency;
        this.noteIndex = notesT.A.ordinal();
        this.frequencyError = 0;
        this.centsOffset = 0;
        this.octave = 0;
        this.setFrequency(startingFrequency);
    }
    
    public synchronized void setFrequency(double frequency) {
        // A non-positive frequency is ignored and the previous note, octave and offsets remain.
        if (frequency > 0.0) {
            this.frequency = frequency;
            
            final double semitonesPerOctave = 12.0;
            
            // The semitone distance is 12 times log2(f / base), rounded to the nearest whole
            // semitone.
            double semitones = Math.log(frequency/baseFrequency) * semitonesPerOctave * inverseLog2;
            semitones = Math.round(semitones);
            
            octave = (int)semitones / (int)semitonesPerOctave;
            noteIndex = (int)semitones % (int)semitonesPerOctave;
            
            // Integer division truncates toward zero, so this fix moves a negative remainder into
            // 0..11. For example, 415.3 Hz gives -1 semitone, so octave 0 with remainder -1
            // becomes note 11 (Gsh) in octave -1.
            if (noteIndex < 0) {
                noteIndex += (int)semitonesPerOctave;
                octave--;
            }
            
            double expectedFrequency = baseFrequency * Math.pow(2.0, semitones/semitonesPerOctave);
            double frequencyRatio = this.frequency / expectedFrequency;
            frequencyError = this.frequency - expectedFrequency;
            if (frequencyRatio < 0) {
                this.centsOffset = 0;
            }
            else {
                // Cents are 1200 times log2 of the ratio to the nearest note's frequency, so they
                // fall within about ±50.
                this.centsOffset = Math.log(frequencyRatio) * (semitonesPerOctave*100) * inverseLog2;
            }
        }
    } // -- setFrequency (...)
    
    public int getOctave() {
        return octave;
    }
    
} // -- class NoteConverter
